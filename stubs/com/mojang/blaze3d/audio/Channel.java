// Stand-in for Minecraft (Blaze3D)'s Channel: only what this mod calls.
package com.mojang.blaze3d.audio;

public class Channel {
}
