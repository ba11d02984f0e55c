// Stand-in for Minecraft (Blaze3D)'s InputConstants: only what this mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
}
