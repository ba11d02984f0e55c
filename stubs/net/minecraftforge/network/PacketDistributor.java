// Stand-in for Forge's PacketDistributor: only what this mod calls.
package net.minecraftforge.network;

public class PacketDistributor {
}
