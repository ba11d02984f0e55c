// Stand-in for Minecraft's HorseModel: only what this mod calls.
package net.minecraft.client.model;

public class HorseModel {
}
