// Stand-in for Minecraft's ClientboundTeleportEntityPacket: only what this mod calls. It carries nothing: the client's
// copies take their place from the server's entities each tick, and the local player ignores it, as in the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
    public ClientboundTeleportEntityPacket(Entity entity) {
    }
}
