// Stand-in for Forge's MinecraftForge: only what this mod calls.
package net.minecraftforge.common;

public class MinecraftForge {
}
