/*
 * Hides a player's four arm and sleeve model parts while the road-roller rush age is in range, and
 * restores them after the player is drawn. The HIGHEST-priority Pre handler saves the parts'
 * current flags under the entity id and then clears them. The LOWEST-priority Post handler removes
 * that entry and writes the flags back, so the two handlers work as a pair for each render.
 * Players outside the rush window get no entry and are left untouched.
 */
package com.sysaro.mod.client.renderer;

import com.sysaro.mod.client.renderer.layer.RoadRollerMudaRushPlayerArmLayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class RoadRollerMudaRushRealArmHideHandler {

    /**
     * Holds at most one entry per entity id, and only between a Pre that hid the parts and the
     * Post that restores them.
     */
    private static final Map<Integer, SavedVisibility> SAVED = new HashMap<>();

    private RoadRollerMudaRushRealArmHideHandler() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) return;
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
        // An entry still present here means no Post consumed it; restoring it first keeps the
        // parts from staying hidden and lets the capture below record the real flags.
        SavedVisibility stale = SAVED.remove(player.m_19879_());
        if (stale != null) stale.restore(model);

        float age = RoadRollerMudaRushPlayerArmLayer.getRoadRollerSequenceAge(player, event.getPartialTick());
        if (!RoadRollerMudaRushPlayerArmLayer.isMudaRushAge(age)) return;

        // Captured before the writes below; otherwise Post would restore false.
        SAVED.put(player.m_19879_(), SavedVisibility.capture(model));
        model.f_102811_.f_104207_ = false;
        model.f_102812_.f_104207_ = false;
        model.f_103375_.f_104207_ = false;
        model.f_103374_.f_104207_ = false;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) return;
        SavedVisibility saved = SAVED.remove(player.m_19879_());
        if (saved == null) return;
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
        saved.restore(model);
    }

    /**
     * Holds the four flags in the order capture reads them and restore writes them back.
     */
    private record SavedVisibility(boolean rightArm, boolean leftArm, boolean rightSleeve, boolean leftSleeve) {
        private static SavedVisibility capture(PlayerModel<AbstractClientPlayer> model) {
            return new SavedVisibility(
                    model.f_102811_.f_104207_,
                    model.f_102812_.f_104207_,
                    model.f_103375_.f_104207_,
                    model.f_103374_.f_104207_);
        }

        private void restore(PlayerModel<AbstractClientPlayer> model) {
            model.f_102811_.f_104207_ = this.rightArm;
            model.f_102812_.f_104207_ = this.leftArm;
            model.f_103375_.f_104207_ = this.rightSleeve;
            model.f_103374_.f_104207_ = this.leftSleeve;
        }
    }
}
