/*
 * Locks the local player's rendered rotation to the view direction while the Act 4 time stop is
 * active past its intro. The pre-render handler saves eight rotation values, sets yRotO and xRotO
 * equal to the current yaw and pitch, and turns body and head to that yaw; the post-render handler
 * puts the saved values back. Saved poses sit in a static map keyed by entity id that both
 * handlers share.
 */
package com.sysaro.mod.client.animation;

import com.sysaro.mod.client.stand.TuskAct4VTimeStopClientData;
import com.sysaro.mod.stand.tusk.TuskCombatHandler;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TuskAct4VAimingRenderPose {
    private static final Map<Integer, SavedPose> SAVED = new HashMap<>();

    private TuskAct4VAimingRenderPose() {
    }

    /**
     * HIGHEST priority makes the altered pose visible to other Pre listeners and to the renderer;
     * the age test requires at least 1 tick even when the intro length is 0 or negative.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer local = minecraft.f_91074_;
        Player player = event.getEntity();
        if (local == null
                || player != local
                || !TuskAct4VTimeStopClientData.isLocalOwner()
                || TuskAct4VTimeStopClientData.getActiveAge(event.getPartialTick()) < Math.max(1, TuskCombatHandler.ACT4_V_INTRO_TICKS)) {
            return;
        }

        // Restore a pose left over from a frame whose post event never fired
        SavedPose stale = SAVED.remove(player.m_19879_());
        if (stale != null) {
            stale.restore(player);
        }
        // Capture runs after the stale restore, so the snapshot holds the player's own values
        // rather than a pose this handler already overwrote.
        SAVED.put(player.m_19879_(), SavedPose.capture(player));
        // The local player's own yaw and pitch are written back to the same entity; as a result
        // the O fields equal the current values, so the frame has nothing to interpolate, and body
        // and head yaw follow the view.
        applyFramePose(player, local.m_146908_(), local.m_146909_());
    }

    /**
     * LOWEST priority restores only after every other Post listener has run; no conditions are
     * checked, so any pose the pre handler saved is restored whenever this event fires for that
     * entity.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        Player player = event.getEntity();
        SavedPose saved = SAVED.remove(player.m_19879_());
        if (saved != null) {
            saved.restore(player);
        }
    }

    private static void applyFramePose(Player player, float yaw, float pitch) {
        player.m_146922_(yaw);
        player.f_19859_ = yaw;
        player.m_146926_(pitch);
        player.f_19860_ = pitch;
        player.m_5618_(yaw);
        player.f_20884_ = yaw;
        player.m_5616_(yaw);
        player.f_20886_ = yaw;
    }

    /**
     * Holds the eight rotation values that applyFramePose overwrites; restore writes them back
     * through the same setters and fields, in the same order.
     */
    private record SavedPose(float yRot, float yRotO, float xRot, float xRotO,
                             float yBodyRot, float yBodyRotO, float yHeadRot, float yHeadRotO) {
        private static SavedPose capture(Player player) {
            return new SavedPose(
                    player.m_146908_(), player.f_19859_,
                    player.m_146909_(), player.f_19860_,
                    player.f_20883_, player.f_20884_,
                    player.f_20885_, player.f_20886_
            );
        }

        private void restore(Player player) {
            player.m_146922_(yRot);
            player.f_19859_ = yRotO;
            player.m_146926_(xRot);
            player.f_19860_ = xRotO;
            player.m_5618_(yBodyRot);
            player.f_20884_ = yBodyRotO;
            player.m_5616_(yHeadRot);
            player.f_20886_ = yHeadRotO;
        }
    }
}
