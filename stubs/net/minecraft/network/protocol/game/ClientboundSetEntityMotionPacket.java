// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityMotionPacket {
}
