// Stand-in for Minecraft's ServerboundMoveVehiclePacket: only what this mod calls.
package net.minecraft.network.protocol.game;

public class ServerboundMoveVehiclePacket {
}
