// Stand-in for Forge's Mod: only what this mod calls.
package net.minecraftforge.fml.common;

public @interface Mod {
}
