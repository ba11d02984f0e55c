// Stand-in for Minecraft's ServerGamePacketListener: the listener type of the serverbound packets.
package net.minecraft.network.protocol.game;

public interface ServerGamePacketListener {
}
