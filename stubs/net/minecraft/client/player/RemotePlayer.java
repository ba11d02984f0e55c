// Stand-in for Minecraft's RemotePlayer: another player as the client sees him, a copy moved by what the server sends.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }
}
