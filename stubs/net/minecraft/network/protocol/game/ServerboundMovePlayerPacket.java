// Stand-in for Minecraft's ServerboundMovePlayerPacket: what a mixin names, and the client's move it carries
// (position and rotation).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * No onGround flag, unlike Minecraft's.
 */
public record ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot)
        implements Packet<ServerGamePacketListener> {
}
