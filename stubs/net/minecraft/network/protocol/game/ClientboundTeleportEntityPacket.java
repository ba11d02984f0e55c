// Stand-in for Minecraft's ClientboundTeleportEntityPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundTeleportEntityPacket {
}
