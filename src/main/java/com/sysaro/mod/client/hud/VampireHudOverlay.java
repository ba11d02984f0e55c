/*
 * Draws a column of slanted skill slots along the right edge of the screen after the in-game GUI,
 * for whichever combat panel the client state reports: stand, spin or vampire. Each slot slides
 * in, shrinks while its key is pressed or held, and shows cooldown progress. onRenderGuiPost
 * checks the client, sets the blend and depth state and calls renderSkillPanel. renderSkillPanel
 * lays out the slots and calls renderSkillSlot for each one, which applies the press transform
 * around renderSkillSlotContents. Slot data comes from the client data class that matches the
 * panel, and for the stand panel from whether the local stand is Tusk, which also adds an act
 * indicator below the slots. The class keeps no mutable state, so every value is read again each
 * frame.
 */
package com.sysaro.mod.client.hud;

import com.sysaro.mod.client.spin.SpinClientData;
import com.sysaro.mod.client.stand.StandClientState;
import com.sysaro.mod.client.stand.TheWorldClientData;
import com.sysaro.mod.client.stand.TuskClientData;
import com.sysaro.mod.client.vampire.VampireClientData;
import com.sysaro.mod.stand.entity.TuskStandEntity;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribes on the Forge bus for the client dist only, so the static handler below is found
 * without manual registration.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VampireHudOverlay {
    /**
     * Slot geometry in GUI pixels; SLOT_SLANT is how far the top row of a slot sits to the right
     * of its bottom row.
     */
    private static final int SLOT_WIDTH = 104;
    private static final int SLOT_HEIGHT = 17;
    private static final int SLOT_GAP = 4;
    private static final int SLOT_SLANT = 10;
    /**
     * RIGHT_MARGIN is the gap between the slot's unslanted left-edge position plus SLOT_WIDTH and
     * the screen edge; KEY_COLUMN_WIDTH is the space reserved for the key label before the
     * divider.
     */
    private static final int RIGHT_MARGIN = 18;
    private static final int KEY_COLUMN_WIDTH = 23;
    private static final int ICON_SIZE = 9;
    /**
     * Base alphas on a 0 to 255 scale; each one goes through scaleAlpha with the slot's fade value
     * before use, so they are maximums.
     */
    private static final int SLOT_BACKGROUND_ALPHA = 108;
    private static final int SLOT_BORDER_ALPHA = 156;
    private static final int SLOT_GLOW_ALPHA = 48;
    private static final int TEXT_ALPHA = 238;
    private static final int MUTED_ALPHA = 112;
    private static final int COOLDOWN_DARK_ALPHA = 126;
    private static final int COOLDOWN_PROGRESS_ALPHA = 62;
    private static final int COOLDOWN_EDGE_ALPHA = 188;
    /**
     * Press deformation at full strength: width shrinks by 4.5%, height by 15.5%, and the slot
     * moves 2.2 pixels right.
     */
    private static final float PRESS_SCALE_X = 0.045f;
    private static final float PRESS_SCALE_Y = 0.155f;
    private static final float PRESS_SHIFT_X = 2.2f;
    private static final int PRESS_FLASH_ALPHA = 112;
    private static final int KEY_HOLD_WHITE_ALPHA = 148;
    private static final int KEY_HOLD_BORDER_ALPHA = 236;

    private VampireHudOverlay() {
    }

    /**
     * LOWEST priority makes Forge call this after other Post handlers, so the panel is drawn over
     * their output.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is drawn when any of these three client checks fails.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_) {
            return;
        }
        float partialTick = event.getPartialTick();
        // The frame snapshot decides which panel to show and how far its slide and handoff have
        // progressed; it is fetched once and passed down so every slot uses the same values.
        CombatHudClientState.Frame frame = CombatHudClientState.getFrame(partialTick);
        if (!frame.shouldRender()) {
            return;
        }
        // A second fade factor; it multiplies slot alpha and moves slots toward offscreenX as it
        // drops, independently of panel progress.
        float cutsceneProgress = VampireClientData.getCutsceneSkillHudProgress(partialTick);
        GuiGraphics graphics = event.getGuiGraphics();
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        // Blending is enabled and depth testing disabled only around the panel draw, and the
        // shader colour is reset on both sides so a tint cannot leak into or out of it.
        minecraft.m_91385_().m_83947_(true);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        renderSkillPanel(minecraft, graphics, width, height, frame, cutsceneProgress, partialTick);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    private static void renderSkillPanel(Minecraft minecraft,
                                         GuiGraphics graphics,
                                         int width,
                                         int height,
                                         CombatHudClientState.Frame frame,
                                         float cutsceneProgress,
                                         float partialTick) {
        CombatHudSlot[] panelSlots;
        // The stand panel shows Tusk slots in their own order when the local stand is a Tusk
        // entity; an unknown panel gets no slots, so nothing is laid out.
        switch (frame.panel()) {
            case STAND:
                panelSlots = isLocalTusk()
                        ? TuskHudSlot.orderedValues()
                        : StandHudSlot.values();
                break;
            case SPIN:
                panelSlots = SpinHudSlot.values();
                break;
            case VAMPIRE:
                panelSlots = VampireHudSlot.values();
                break;
            default:
                panelSlots = new CombatHudSlot[0];
                break;
        }
        CombatHudSlot[] slots = panelSlots;
        float progress = frame.panelProgress();
        // Column height, e.g. 4 slots give 4*17 + 3*4 = 80; with no slots it is -4, but the loop
        // below then does nothing.
        int totalSlotHeight = slots.length * SLOT_HEIGHT + (slots.length - 1) * SLOT_GAP;
        // Centres the column 28 pixels below mid-screen and keeps it at least 12 pixels from the
        // top and bottom edges; for a height of 240 and 80 pixels of slots this gives 120 - 40 +
        // 28 = 108, inside 12..148.
        int startY = Mth.m_14045_(height / 2 - totalSlotHeight / 2 + 28, 12, Math.max(12, height - totalSlotHeight - 12));
        int baseX = width - RIGHT_MARGIN - SLOT_WIDTH;
        // Start position far enough right that a slot, slant and margin included, is fully off
        // screen, e.g. width 427 gives baseX 305 and offscreenX 559.
        int offscreenX = width + SLOT_WIDTH + SLOT_SLANT + RIGHT_MARGIN;
        float handoffMaxShiftX = 70.0f;
        // The handoff offset moves the whole column right by up to 70 pixels as the frame's
        // horizontal offset grows, e.g. 0.5 moves it 35 pixels.
        int handoffOffsetX = Math.round(handoffMaxShiftX * frame.horizontalOffset());
        int alphaScale = Math.round(progress * 255.0f);
        for (int i = 0; i < slots.length; i++) {
            int baseY = startY + i * (SLOT_HEIGHT + SLOT_GAP);
            // Slots slide in with a stagger, bottom first; a slot still almost at zero progress is
            // skipped entirely.
            float slotProgress = getRightSlideSlotProgress(progress, i, slots.length);
            if (slotProgress <= 0.01f) {
                continue;
            }
            int normalX = Math.round(Mth.m_14179_(slotProgress, offscreenX, baseX));
            int x = Math.round(Mth.m_14179_(cutsceneProgress, offscreenX, normalX + handoffOffsetX));
            // Final fade for this slot, e.g. panel progress 1 (255), slot progress 0.5 and
            // cutscene progress 1 give round(127.5) = 128.
            int slotAlphaScale = Math.round(alphaScale * slotProgress * cutsceneProgress);
            // A fully faded slot is still drawn while the cutscene factor is above 0.01, because
            // it may still be moving.
            if (slotAlphaScale > 1 || cutsceneProgress > 0.01f) {
                renderSkillSlot(minecraft, graphics, slots[i], i, x, baseY, slotAlphaScale, partialTick, frame.panel());
            }
        }
        // The act indicator uses only panel and cutscene fade, not the per-slot stagger, and sits
        // 7 pixels below the last slot.
        if (frame.panel() == CombatHudClientState.Panel.STAND && isLocalTusk()) {
            int indicatorNormalX = baseX + handoffOffsetX + 7;
            int indicatorOffscreenX = offscreenX + 7;
            int indicatorX = Math.round(Mth.m_14179_(cutsceneProgress, indicatorOffscreenX, indicatorNormalX));
            int indicatorY = startY + totalSlotHeight + 7;
            int indicatorAlphaScale = Math.round(alphaScale * cutsceneProgress);
            if (indicatorAlphaScale > 1 || cutsceneProgress > 0.01f) {
                renderTuskActIndicator(graphics, minecraft, indicatorX, indicatorY, indicatorAlphaScale);
            }
        }
    }

    /**
     * Each slot's start is delayed by 0.055 per position above the bottom slot, and the remaining
     * range is stretched to 0..1 and eased. With 4 slots, index 0 has delay 0.165; at panel
     * progress 0.5 the raw value is 0.335 / 0.835 ≈ 0.401, which eases to about 0.785.
     */
    private static float getRightSlideSlotProgress(float panelProgress, int index, int slotCount) {
        int bottomOrder = slotCount - 1 - index;
        float delay = bottomOrder * 0.055f;
        // The 0.001 floor avoids division by zero when the delay reaches 1, which happens only
        // with about 19 or more slots.
        float available = Math.max(0.001f, 1.0f - delay);
        float raw = Mth.m_14036_((panelProgress - delay) / available, 0.0f, 1.0f);
        return easeOutCubic(raw);
    }

    /**
     * Cubic ease-out: fast at first and slowing near 1, e.g. 0.5 maps to 1 - 0.125 = 0.875.
     */
    private static float easeOutCubic(float value) {
        float inverted = 1.0f - Mth.m_14036_(value, 0.0f, 1.0f);
        return 1.0f - inverted * inverted * inverted;
    }

    private static void renderSkillSlot(Minecraft minecraft,
                                        GuiGraphics graphics,
                                        CombatHudSlot slot,
                                        int index,
                                        int x,
                                        int y,
                                        int alphaScale,
                                        float partialTick,
                                        CombatHudClientState.Panel panel) {
        // The press phase comes from the client data class for the active panel; a negative phase,
        // including the unknown-panel default, means no press animation.
        int slotIndex = slot.slotIndex();
        float pressPhase;
        switch (panel) {
            case STAND:
                pressPhase = isLocalTusk()
                        ? TuskClientData.getPressPhase(slotIndex, partialTick)
                        : TheWorldClientData.getPressPhase(slotIndex, partialTick);
                break;
            case SPIN:
                pressPhase = SpinClientData.getPressPhase(slotIndex, partialTick);
                break;
            case VAMPIRE:
                pressPhase = VampireClientData.getSkillPressPhase(slotIndex, partialTick);
                break;
            default:
                pressPhase = -1.0f;
                break;
        }
        // Deformation follows a sine arch, zero at phase 0 and 1 and strongest at 0.5, so the slot
        // squeezes and then springs back.
        float pressStrength = pressPhase < 0.0f
                ? 0.0f
                : (float) Math.sin(Math.PI * Mth.m_14036_(pressPhase, 0.0f, 1.0f));
        // The flash is brightest when the press starts and fades quadratically, e.g. phase 0.5
        // gives 0.25.
        float pressFlash = pressPhase < 0.0f
                ? 0.0f
                : square(1.0f - Mth.m_14036_(pressPhase, 0.0f, 1.0f));
        boolean keyHeld = slot.isKeyDown();
        // Holding the key keeps the slot fully squeezed whatever the animation phase.
        float visualPressStrength = keyHeld ? 1.0f : pressStrength;
        float centerX = x + SLOT_WIDTH * 0.5f;
        float centerY = y + SLOT_HEIGHT * 0.5f;
        float scaleX = 1.0f - PRESS_SCALE_X * visualPressStrength;
        float scaleY = 1.0f - PRESS_SCALE_Y * visualPressStrength;
        float shiftX = PRESS_SHIFT_X * visualPressStrength;
        // Translate to the centre plus shift, scale, then translate back, so the slot shrinks
        // about its own centre instead of toward the origin; the pop after the contents keeps the
        // transform off other slots.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX + shiftX, centerY, 0.0f);
        graphics.m_280168_().m_85841_(scaleX, scaleY, 1.0f);
        graphics.m_280168_().m_252880_(-centerX, -centerY, 0.0f);
        renderSkillSlotContents(minecraft, graphics, slot, index, x, y, alphaScale, partialTick, pressFlash, keyHeld, panel);
        graphics.m_280168_().m_85849_();
    }

    private static void renderSkillSlotContents(Minecraft minecraft,
                                                GuiGraphics graphics,
                                                CombatHudSlot slot,
                                                int index,
                                                int x,
                                                int y,
                                                int alphaScale,
                                                float partialTick,
                                                float pressFlash,
                                                boolean keyHeld,
                                                CombatHudClientState.Panel panel) {
        // Cooldown time and progress are read from the same panel-specific source as the press
        // phase; an unknown panel counts as ready, with 0 ticks left and progress 1.
        int slotIndex = slot.slotIndex();
        float remainingTicks;
        switch (panel) {
            case STAND:
                remainingTicks = isLocalTusk()
                        ? TuskClientData.getCooldownRemainingTicks(slotIndex, partialTick)
                        : TheWorldClientData.getCooldownRemainingTicks(slotIndex, partialTick);
                break;
            case SPIN:
                remainingTicks = SpinClientData.getCooldownRemainingTicks(slotIndex, partialTick);
                break;
            case VAMPIRE:
                remainingTicks = VampireClientData.getSkillCooldownRemainingTicks(slotIndex, partialTick);
                break;
            default:
                remainingTicks = 0.0f;
                break;
        }
        // Remaining time up to 0.01 ticks counts as ready, so no overlay or text is shown.
        boolean coolingDown = remainingTicks > 0.01f;
        float cooldownProgress;
        switch (panel) {
            case STAND:
                cooldownProgress = isLocalTusk()
                        ? TuskClientData.getCooldownProgress(slotIndex, partialTick)
                        : TheWorldClientData.getCooldownProgress(slotIndex, partialTick);
                break;
            case SPIN:
                cooldownProgress = SpinClientData.getCooldownProgress(slotIndex, partialTick);
                break;
            case VAMPIRE:
                cooldownProgress = VampireClientData.getSkillCooldownProgress(slotIndex, partialTick);
                break;
            default:
                cooldownProgress = 1.0f;
                break;
        }
        String cooldownText = coolingDown ? formatCooldown(remainingTicks) : "";
        // The cooldown text width is measured before the name is drawn so the name can be cut
        // short to leave room for it.
        int cooldownTextWidth = coolingDown ? minecraft.f_91062_.m_92895_(cooldownText) : 0;
        int bgAlpha = scaleAlpha(SLOT_BACKGROUND_ALPHA, alphaScale);
        // The first slot in the list gets a stronger border and glow than the others.
        int borderAlpha = scaleAlpha(index == 0 ? 214 : SLOT_BORDER_ALPHA, alphaScale);
        int glowAlpha = scaleAlpha(index == 0 ? 96 : SLOT_GLOW_ALPHA, alphaScale);
        int bg = argb(bgAlpha, 10, 10, 13);
        int border = argb(borderAlpha, 224, 224, 236);
        int innerBorder = argb(scaleAlpha(58, alphaScale), 255, 255, 255);
        int keyColor = argb(scaleAlpha(TEXT_ALPHA, alphaScale), 238, 238, 244);
        int nameColor = argb(scaleAlpha(TEXT_ALPHA, alphaScale), 238, 238, 238);
        int mutedColor = argb(scaleAlpha(MUTED_ALPHA, alphaScale), 186, 186, 194);
        int glow = argb(glowAlpha, 235, 235, 244);
        // Draw order matters, since later rectangles cover earlier ones: glow behind, then fill,
        // outer outline and inner outline, then text, then the cooldown, hold and flash overlays
        // on top.
        drawSlantedRect(graphics, x - 3, y - 2, SLOT_WIDTH + 5, SLOT_HEIGHT + 3, SLOT_SLANT, glow, true);
        drawSlantedRect(graphics, x, y, SLOT_WIDTH, SLOT_HEIGHT, SLOT_SLANT, bg, true);
        drawSlantedRect(graphics, x, y, SLOT_WIDTH, SLOT_HEIGHT, SLOT_SLANT, border, false);
        drawSlantedRect(graphics, x + 2, y + 2, SLOT_WIDTH - 4, SLOT_HEIGHT - 4, SLOT_SLANT - 3, innerBorder, false);
        // The key label starts past the slant of the top row so it stays inside the slanted shape.
        int keyStartX = x + slantOffset(0, SLOT_HEIGHT, SLOT_SLANT) + 2;
        renderKeyText(minecraft, graphics, slot.keyLabel(), keyStartX, y + 2, KEY_COLUMN_WIDTH, keyColor);
        int dividerX = x + KEY_COLUMN_WIDTH + 4;
        graphics.m_280509_(dividerX, y + 3, dividerX + 1, y + SLOT_HEIGHT - 3, argb(scaleAlpha(64, alphaScale), 255, 255, 255));
        // When no icon resource is found, the name moves left into the icon's space.
        boolean iconDrawn = renderIconIfPresent(minecraft, graphics, slot.icon(), dividerX + 5, y + 4, alphaScale);
        String name = slot.displayName().getString();
        int nameX = iconDrawn ? dividerX + 5 + ICON_SIZE + 4 : dividerX + 5;
        int nameY = y + SLOT_HEIGHT / 2 - 4;
        // With a cooldown showing, the name must stop before the right-aligned cooldown text and
        // the slant; otherwise it may run to 6 pixels before the slot's right end.
        int nameMaxX = coolingDown ? x + SLOT_WIDTH - SLOT_SLANT - cooldownTextWidth - 4 : x + SLOT_WIDTH - 6;
        drawTrimmedString(minecraft, graphics, name, nameX, nameY, nameMaxX, nameColor, mutedColor);
        if (coolingDown) {
            renderCooldown(minecraft, graphics, x, y, alphaScale, cooldownProgress, cooldownText, cooldownTextWidth);
        }
        if (keyHeld) {
            // While the key is held, a translucent white fill and a bright outline mark the slot
            // as active.
            drawSlantedRect(graphics, x + 1, y + 1, SLOT_WIDTH - 2, SLOT_HEIGHT - 2, SLOT_SLANT - 1,
                    argb(scaleAlpha(KEY_HOLD_WHITE_ALPHA, alphaScale), 255, 255, 255), true);
            drawSlantedRect(graphics, x, y, SLOT_WIDTH, SLOT_HEIGHT, SLOT_SLANT,
                    argb(scaleAlpha(KEY_HOLD_BORDER_ALPHA, alphaScale), 255, 255, 255), false);
        }
        // The press flash adds a white fill and outline whose alpha shrinks with pressFlash, e.g.
        // a flash of 0.25 gives fill alpha 28 before fading.
        if (pressFlash > 0.001f) {
            int flashAlpha = scaleAlpha(Math.round(PRESS_FLASH_ALPHA * pressFlash), alphaScale);
            drawSlantedRect(graphics, x + 1, y + 1, SLOT_WIDTH - 2, SLOT_HEIGHT - 2, SLOT_SLANT - 1,
                    argb(flashAlpha, 255, 255, 255), true);
            drawSlantedRect(graphics, x, y, SLOT_WIDTH, SLOT_HEIGHT, SLOT_SLANT,
                    argb(scaleAlpha(Math.round(220.0f * pressFlash), alphaScale), 255, 255, 255), false);
        }
    }

    private static void renderCooldown(Minecraft minecraft,
                                       GuiGraphics graphics,
                                       int x,
                                       int y,
                                       int alphaScale,
                                       float progress,
                                       String cooldownText,
                                       int cooldownTextWidth) {
        // The overlay is drawn in the same inset shape as the inner border, so the outer outline
        // stays visible.
        int innerX = x + 2;
        int innerY = y + 2;
        int innerWidth = SLOT_WIDTH - 4;
        int innerHeight = SLOT_HEIGHT - 4;
        int innerSlant = SLOT_SLANT - 3;
        drawSlantedRect(graphics, innerX, innerY, innerWidth, innerHeight, innerSlant,
                argb(scaleAlpha(COOLDOWN_DARK_ALPHA, alphaScale), 0, 0, 0), true);
        // The light fill grows from the left in proportion to progress, and a brighter one-pixel
        // edge marks where it ends.
        drawSlantedProgressFill(graphics, innerX, innerY, innerWidth, innerHeight, innerSlant,
                progress, argb(scaleAlpha(COOLDOWN_PROGRESS_ALPHA, alphaScale), 225, 228, 238));
        drawSlantedProgressEdge(graphics, innerX, innerY, innerWidth, innerHeight, innerSlant,
                progress, argb(scaleAlpha(COOLDOWN_EDGE_ALPHA, alphaScale), 245, 246, 255));
        // The text is right-aligned 7 pixels inside the slot's right end, matching the space
        // reserved through nameMaxX.
        int textX = x + SLOT_WIDTH - 7 - cooldownTextWidth;
        int textY = y + SLOT_HEIGHT / 2 - 4;
        graphics.m_280056_(minecraft.f_91062_, cooldownText, textX, textY,
                argb(scaleAlpha(246, alphaScale), 255, 255, 255), true);
    }

    /**
     * Turns ticks into seconds at 20 ticks per second, rounding up so a nonzero remainder never
     * shows as zero. At 10 s or more it gives whole seconds (250 ticks give 12.5, shown as "13s");
     * below that, tenths (45 ticks give 2.25, shown as "2.3s"). Locale.ROOT keeps the decimal
     * point a dot.
     */
    private static String formatCooldown(float ticks) {
        float seconds = Math.max(0.0f, ticks / 20.0f);
        if (seconds >= 10.0f) {
            return (int) Math.ceil(seconds) + "s";
        }
        float roundedUp = (float) Math.ceil(seconds * 10.0f) / 10.0f;
        return String.format(Locale.ROOT, "%.1fs", roundedUp);
    }

    private static float square(float value) {
        return value * value;
    }

    private static boolean renderIconIfPresent(Minecraft minecraft,
                                               GuiGraphics graphics,
                                               ResourceLocation icon,
                                               int x,
                                               int y,
                                               int alphaScale) {
        // The icon is drawn only when the resource lookup finds it; false tells the caller to move
        // the name into the icon's space.
        if (minecraft.m_91098_().m_213713_(icon).isEmpty()) {
            return false;
        }
        // Icon alpha is applied through the shader colour, which is reset right after so later
        // fills are not faded a second time.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, alphaScale / 255.0f);
        graphics.m_280163_(icon, x, y, 0.0f, 0.0f, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        return true;
    }

    private static void renderKeyText(Minecraft minecraft,
                                      GuiGraphics graphics,
                                      String key,
                                      int x,
                                      int y,
                                      int maxWidth,
                                      int color) {
        String normalized = normalizeKeyLabel(key);
        int textWidth = minecraft.f_91062_.m_92895_(normalized);
        // Labels wider than the column are scaled down, but never below 0.62, e.g. width 30 in a
        // column of 23 gives about 0.767; on top of this everything is enlarged by 1.22.
        float scale = textWidth > maxWidth ? Math.max(0.62f, (float) maxWidth / (float) textWidth) : 1.0f;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0f);
        graphics.m_280168_().m_85841_(1.22f * scale, 1.22f * scale, 1.0f);
        graphics.m_280056_(minecraft.f_91062_, normalized, 0, 0, color, true);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Null or blank labels show "?". Mouse button names are shortened and key-name prefixes
     * removed before upper-casing, so a label like "key.keyboard.r" becomes "R".
     */
    private static String normalizeKeyLabel(String key) {
        if (key == null || key.isBlank()) {
            return "?";
        }
        return key.replace("Left Button", "LMB")
                .replace("Right Button", "RMB")
                .replace("Middle Button", "MMB")
                .replace("key.keyboard.", "")
                .replace("key.mouse.", "")
                .toUpperCase();
    }

    private static void drawTrimmedString(Minecraft minecraft,
                                          GuiGraphics graphics,
                                          String text,
                                          int x,
                                          int y,
                                          int maxX,
                                          int color,
                                          int fallbackColor) {
        // A missing or blank name is shown as "-" in the muted colour so the slot is never empty.
        if (text == null || text.isBlank()) {
            graphics.m_280056_(minecraft.f_91062_, "-", x, y, fallbackColor, true);
            return;
        }
        // The space is at least 5 pixels; if it is not wider than "..." the name is left out
        // rather than drawn as a bare ellipsis.
        int maxWidth = Math.max(5, maxX - x);
        if (maxWidth <= minecraft.f_91062_.m_92895_("...")) {
            return;
        }
        String output = minecraft.f_91062_.m_92834_(text, maxWidth);
        // If trimming to the full width cut the text, it is trimmed again to leave room for "..."
        // and the ellipsis is added; a result of a single character is kept as it is.
        if (!output.equals(text) && output.length() > 1) {
            output = minecraft.f_91062_.m_92834_(text, maxWidth - minecraft.f_91062_.m_92895_("...")) + "...";
        }
        graphics.m_280056_(minecraft.f_91062_, output, x, y, color, true);
    }

    /**
     * Draws a parallelogram as one-pixel rows, each moved right by slantOffset, so the top row
     * sits a full slant to the right of the bottom row. An outline fills the top and bottom rows
     * and draws only a one-pixel column at each side of the rows between.
     */
    private static void drawSlantedRect(GuiGraphics graphics,
                                        int x,
                                        int y,
                                        int width,
                                        int height,
                                        int slant,
                                        int color,
                                        boolean filled) {
        if (filled) {
            for (int row = 0; row < height; row++) {
                int offset = slantOffset(row, height, slant);
                graphics.m_280509_(x + offset, y + row, x + offset + width, y + row + 1, color);
            }
            return;
        }
        int thickness = 1;
        for (int row = 0; row < height; row++) {
            int offset = slantOffset(row, height, slant);
            if (row < thickness || row >= height - thickness) {
                graphics.m_280509_(x + offset, y + row, x + offset + width, y + row + 1, color);
            } else {
                graphics.m_280509_(x + offset, y + row, x + offset + thickness, y + row + 1, color);
                graphics.m_280509_(x + offset + width - thickness, y + row, x + offset + width, y + row + 1, color);
            }
        }
    }

    private static void drawSlantedProgressFill(GuiGraphics graphics,
                                                int x,
                                                int y,
                                                int width,
                                                int height,
                                                int slant,
                                                float progress,
                                                int color) {
        // The filled width is the progress share of the row width, e.g. width 100 at progress 0.3
        // fills 30 pixels on every row, following the slant.
        int fillWidth = Mth.m_14045_(Math.round(width * Mth.m_14036_(progress, 0.0f, 1.0f)), 0, width);
        if (fillWidth <= 0) {
            return;
        }
        for (int row = 0; row < height; row++) {
            int offset = slantOffset(row, height, slant);
            graphics.m_280509_(x + offset, y + row, x + offset + fillWidth, y + row + 1, color);
        }
    }

    private static void drawSlantedProgressEdge(GuiGraphics graphics,
                                                int x,
                                                int y,
                                                int width,
                                                int height,
                                                int slant,
                                                float progress,
                                                int color) {
        int edge = Mth.m_14045_(Math.round(width * Mth.m_14036_(progress, 0.0f, 1.0f)), 0, width);
        // The edge line is skipped when the fill is empty or fills the whole width, since there is
        // no boundary to mark then.
        if (edge <= 0 || edge >= width) {
            return;
        }
        for (int row = 0; row < height; row++) {
            int offset = slantOffset(row, height, slant);
            graphics.m_280509_(x + offset + edge - 1, y + row, x + offset + edge, y + row + 1, color);
        }
    }

    /**
     * Row 0 gets the full slant and the last row gets 0, linear in between; for height 17 and
     * slant 10, row 8 gets round(5.0) = 5. A height of 1 or less returns the full slant to avoid
     * dividing by zero.
     */
    private static int slantOffset(int row, int height, int slant) {
        if (height <= 1) {
            return slant;
        }
        return Math.round(slant * (1.0f - (float) row / (float) (height - 1)));
    }

    /**
     * Scales a base alpha by a 0 to 255 fade value with integer division, e.g. 108 at a fade of
     * 128 gives 13824 / 255 = 54.
     */
    private static int scaleAlpha(int alpha, int alphaScale) {
        return Mth.m_14045_(alpha * alphaScale / 255, 0, 255);
    }

    /**
     * Packs the four channels into one 0xAARRGGBB int, masking each to 8 bits so values over 255
     * wrap instead of spilling into the next channel.
     */
    private static int argb(int alpha, int red, int green, int blue) {
        return ((alpha & 255) << 24)
                | ((red & 255) << 16)
                | ((green & 255) << 8)
                | (blue & 255);
    }

    // ── Tusk Act indicator ────────────────────────────────────────────────────
    private static boolean isLocalTusk() {
        // Tusk is detected from the local stand entity's class, checked again on every call.
        return StandClientState.getLocalStand() instanceof TuskStandEntity;
    }

    /**
     * Draws four 15-pixel boxes, 19 pixels apart, for acts 1 to 4. The current act has a pink fill
     * and yellow border; acts up to the unlocked count have a brighter border and white number,
     * and the rest are dimmed.
     */
    private static void renderTuskActIndicator(GuiGraphics graphics, Minecraft minecraft, int x, int y, int alphaScale) {
        int unlocked = TuskClientData.getUnlockedAct();
        int current  = TuskClientData.getCurrentAct();
        for (int act = 1; act <= 4; act++) {
            int boxX = x + (act - 1) * 19;
            boolean available = act <= unlocked;
            boolean selected  = act == current;
            int background = selected
                    ? argb(scaleAlpha(210, alphaScale), 244, 151, 210)
                    : argb(scaleAlpha(130, alphaScale), 16, 13, 22);
            int border = selected
                    ? argb(scaleAlpha(245, alphaScale), 255, 234, 125)
                    : argb(scaleAlpha(available ? 175 : 70, alphaScale), 225, 220, 235);
            graphics.m_280509_(boxX, y, boxX + 15, y + 15, background);
            graphics.m_280509_(boxX, y, boxX + 15, y + 1, border);
            graphics.m_280509_(boxX, y + 14, boxX + 15, y + 15, border);
            graphics.m_280509_(boxX, y, boxX + 1, y + 15, border);
            graphics.m_280509_(boxX + 14, y, boxX + 15, y + 15, border);
            graphics.m_280137_(minecraft.f_91062_, Integer.toString(act), boxX + 7, y + 3,
                    available
                            ? argb(scaleAlpha(245, alphaScale), 255, 255, 255)
                            : argb(scaleAlpha(85, alphaScale), 170, 170, 178));
        }
    }
}
