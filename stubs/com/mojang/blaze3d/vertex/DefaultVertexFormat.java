// Stand-in for Minecraft (Blaze3D)'s DefaultVertexFormat: only what this mod calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /**
     * These carry no elements, unlike the real formats.
     */
    public static final VertexFormat f_85812_ = new VertexFormat();
    public static final VertexFormat f_85815_ = new VertexFormat();
    public static final VertexFormat f_85819_ = new VertexFormat();
}
