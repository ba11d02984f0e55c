// Stand-in for Minecraft's Packet: only what this mod calls.
package net.minecraft.network.protocol;

/**
 * No write or handle methods here, unlike Minecraft's Packet.
 */
public interface Packet<T> {
}
