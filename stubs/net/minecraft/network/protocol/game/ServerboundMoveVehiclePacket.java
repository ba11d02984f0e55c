// Stand-in for Minecraft's ServerboundMoveVehiclePacket: only what this mod calls (named by a mixin).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundMoveVehiclePacket implements Packet<ServerGamePacketListener> {
}
