// Stand-in for Minecraft's ClientboundPlayerPositionPacket: a teleport of the player it is sent to.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot)
        implements Packet<ClientGamePacketListener> {
}
