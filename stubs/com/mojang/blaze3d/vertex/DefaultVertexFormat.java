// Stand-in for Minecraft (Blaze3D)'s DefaultVertexFormat: only what this mod calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
