// Stand-in for Minecraft (Blaze3D)'s RenderTarget: only what this mod calls.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
