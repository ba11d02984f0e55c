// Stand-in for Minecraft (Blaze3D)'s BufferUploader: only what this mod calls.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
}
