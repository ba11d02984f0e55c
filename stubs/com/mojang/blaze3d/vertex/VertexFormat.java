// Stand-in for Minecraft (Blaze3D)'s VertexFormat: only what this mod calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode {
        LINES, TRIANGLES, QUADS
    }
}
