// Stand-in for Forge's IEventBus: only what this mod and the stand-in call.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/**
 * Forge's also has unregister and more addListener forms.
 */
public interface IEventBus {
    void register(Object target);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);

    boolean post(Event event);
}
