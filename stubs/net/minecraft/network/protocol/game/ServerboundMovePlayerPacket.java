// Stand-in for Minecraft's ServerboundMovePlayerPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

public class ServerboundMovePlayerPacket {
}
