// Stand-in for Minecraft's ClientboundBlockUpdatePacket: only what this mod calls (keeps the position and state).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientboundBlockUpdatePacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockState state;

    public ClientboundBlockUpdatePacket(Level level, BlockPos pos) {
        this.pos = pos.m_7949_();
        this.state = level.m_8055_(pos);
    }

    public BlockPos getPos() { return pos; }

    public BlockState getBlockState() { return state; }
}
