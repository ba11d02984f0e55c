// Stand-in for Minecraft's ServerboundMovePlayerPacket: only what this mod calls (named by a mixin).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundMovePlayerPacket implements Packet<ServerGamePacketListener> {
}
