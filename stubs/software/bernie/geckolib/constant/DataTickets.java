// Stand-in for GeckoLib's DataTickets: only what this mod calls.
package software.bernie.geckolib.constant;

import software.bernie.geckolib.core.object.DataTicket;

public final class DataTickets {
    public static final DataTicket<Double> TICK = new DataTicket<>("tick", Double.class);

    private DataTickets() {
    }
}
