// Stand-in for Forge's NetworkEvent: only what this mod calls.
package net.minecraftforge.network;

public class NetworkEvent {
}
