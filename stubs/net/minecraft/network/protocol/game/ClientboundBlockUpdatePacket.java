// Stand-in for Minecraft's ClientboundBlockUpdatePacket: only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundBlockUpdatePacket {
}
