// Stand-in for Minecraft (Blaze3D)'s RenderSystem: only what this mod calls.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
