// Stand-in for Minecraft's BakedModel: only what this mod calls.
package net.minecraft.client.resources.model;

public class BakedModel {
}
