// Stand-in for Minecraft's ClientboundBlockUpdatePacket: only what this mod calls. It carries nothing: the client's
// level reads its blocks from the server's.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.Level;

public class ClientboundBlockUpdatePacket implements Packet<ClientGamePacketListener> {
    public ClientboundBlockUpdatePacket(Level level, BlockPos pos) {
    }
}
