// Stand-in for Minecraft (Blaze3D)'s RenderSystem: only what this mod calls; accepts the calls and draws nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * Every method here is empty, so no render state changes, unlike Minecraft's RenderSystem, which
 * applies each setting.
 */
public class RenderSystem {
    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) { }
    public static void defaultBlendFunc() { }
    public static void depthMask(boolean flag) { }
    public static void enableBlend() { }
    public static void disableBlend() { }
    public static void enableCull() { }
    public static void disableCull() { }
    public static void enableDepthTest() { }
    public static void disableDepthTest() { }
    public static void setShader(Supplier<ShaderInstance> shader) { }
    public static void setShaderColor(float red, float green, float blue, float alpha) { }
    public static void setShaderTexture(int unit, ResourceLocation texture) { }
}
