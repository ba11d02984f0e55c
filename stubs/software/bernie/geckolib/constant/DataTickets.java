// Stand-in for GeckoLib's DataTickets: only what this mod calls.
package software.bernie.geckolib.constant;

public class DataTickets {
}
