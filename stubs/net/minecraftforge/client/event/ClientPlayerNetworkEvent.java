// Stand-in for Forge's ClientPlayerNetworkEvent: only what this mod calls. LoggingOut is fired when the client leaves the game.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
