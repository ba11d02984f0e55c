// Stand-in for Minecraft's LocalPlayer: only what this mod calls. The client twin of the joined player, with its movement input.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public Input f_108618_ = new Input();

    public LocalPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    /** The local player moves himself; the server takes his position from his move packet. */
    @Override
    public boolean isControlledByLocalInstance() { return true; }
}
