// Stand-in for Minecraft's GuiGraphics: only what this mod calls. Keeps a pose stack; every draw call is accepted and draws nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack m_280168_() {
        return pose;
    }

    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void m_280656_(int minX, int maxX, int y, int color) {
    }

    public void m_280315_(int x, int minY, int maxY, int color) {
    }

    /**
     * Scissor calls clip nothing here, unlike the game's, which push and pop a scissor area.
     */
    public void m_280588_(int minX, int minY, int maxX, int maxY) {
    }

    public void m_280618_() {
    }

    /**
     * These return 0, where the game's drawString gives the x at which the drawn text ends.
     */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return 0;
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return 0;
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return 0;
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
    }

    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
    }

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                          int textureWidth, int textureHeight) {
    }
}
