// Stand-in for Minecraft's AbstractClientPlayer: only what this mod calls.
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
