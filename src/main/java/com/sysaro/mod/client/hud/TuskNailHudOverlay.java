/*
 * After the GUI renders, draws Tusk's nail counts next to the local player's head while the stand
 * is deployed in a third-person view. It projects a point just above the head, places a small box
 * to its left clamped inside the screen, and draws the total as "n/10" with one pip row per arm
 * underneath, the active arm in gold and the other in grey. Nothing is drawn during the act 4
 * cinematic view.
 */
package com.sysaro.mod.client.hud;

import com.sysaro.mod.client.effect.TuskAct4VHitClientState;
import com.sysaro.mod.client.stand.StandClientState;
import com.sysaro.mod.client.stand.TuskClientData;
import com.sysaro.mod.stand.entity.TuskStandEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TuskNailHudOverlay {
    private TuskNailHudOverlay() {
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Any single failed condition skips drawing for this frame.
        if (TuskAct4VHitClientState.getLocalCinematicView(event.getPartialTick()) != null
                || !ThirdPersonHudProjection.isAvailable(minecraft)
                || !TuskClientData.isOwned()
                || !(StandClientState.getLocalStand() instanceof TuskStandEntity)
                || !StandClientState.isLocalStandDeployed()) {
            return;
        }

        // Anchors 0.14 blocks above the top of the player's bounding box.
        ThirdPersonHudProjection.ScreenPoint head = ThirdPersonHudProjection.projectEntity(
                minecraft,
                minecraft.f_91074_,
                minecraft.f_91074_.m_20206_() + 0.14D,
                event.getPartialTick()
        );
        if (head == null) {
            return;
        }

        String total = TuskClientData.getTotalNails() + "/10";
        int textWidth = minecraft.f_91062_.m_92895_(total);
        // Five pips at 4-pixel spacing end 19 pixels from x, so the box is never narrower than a
        // full pip row.
        int contentWidth = Math.max(textWidth, 19);
        // The box sits 18 pixels left of the head point and is clamped to keep 5 pixels of margin
        // on each side.
        int x = Mth.m_14045_(head.x() - contentWidth - 18, 5, minecraft.m_91268_().m_85445_() - contentWidth - 5);
        int y = Mth.m_14045_(head.y() - 14, 5, minecraft.m_91268_().m_85446_() - 24);

        GuiGraphics graphics = event.getGuiGraphics();
        // Centers the text inside the content width, 3 pixels below the box top.
        graphics.m_280056_(minecraft.f_91062_, total, x + (contentWidth - textWidth) / 2, y + 3, 0xFFFFEFF8, true);

        boolean rightActive = TuskClientData.isActiveRightArm();
        // Right-arm pips go at y+13 and left-arm pips at y+16; only the active arm gets the gold
        // colour.
        drawArmPips(graphics, x, y + 13, TuskClientData.getRightNails(), rightActive ? 0xFFFFD85C : 0xFF8A778E);
        drawArmPips(graphics, x, y + 16, TuskClientData.getLeftNails(), rightActive ? 0xFF8A778E : 0xFFFFD85C);
    }

    private static void drawArmPips(GuiGraphics graphics, int x, int y, int count, int color) {
        for (int i = 0; i < count; i++) {
            // Each pip is a 3x2 rectangle on a 4-pixel pitch, leaving a 1-pixel gap.
            graphics.m_280509_(x + i * 4, y, x + i * 4 + 3, y + 2, color);
        }
    }
}
