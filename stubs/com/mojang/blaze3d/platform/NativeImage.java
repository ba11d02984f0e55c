// Stand-in for Minecraft (Blaze3D)'s NativeImage: only what this mod calls.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
