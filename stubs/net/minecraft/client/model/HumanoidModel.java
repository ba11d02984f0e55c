// Stand-in for Minecraft's HumanoidModel: only what this mod calls.
package net.minecraft.client.model;

public class HumanoidModel {
}
