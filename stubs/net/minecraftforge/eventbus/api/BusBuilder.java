// Stand-in for Forge's BusBuilder: makes a plain event bus.
package net.minecraftforge.eventbus.api;

import net.minecraftforge.eventbus.EventBus;

public class BusBuilder {
    public static BusBuilder builder() {
        return new BusBuilder();
    }

    /**
     * No marker type or exception handler can be set.
     */
    public IEventBus build() {
        return new EventBus();
    }
}
