// Stand-in for Minecraft (Blaze3D)'s VertexConsumer: only what this mod calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
