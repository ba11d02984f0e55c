// Stand-in for Minecraft's CameraType: only what this mod calls.
package net.minecraft.client;

public class CameraType {
}
