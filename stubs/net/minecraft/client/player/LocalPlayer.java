// Stand-in for Minecraft's LocalPlayer: only what this mod calls.
package net.minecraft.client.player;

public class LocalPlayer {
}
