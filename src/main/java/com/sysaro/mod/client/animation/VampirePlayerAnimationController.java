/*
 * Drives the local player's vampire stance animation once per client tick. It first yields to the
 * stone mask and arrow sequences, owned stands, Tusk and Spin playback. While vampire combat mode
 * is on, it maps the held movement keys to one of six animation names, plays the name and
 * publishes it under the VAMPIRE sync source. The two static fields form a cache shared by the
 * tick handler, the clear routine and forceRefreshStateAnimation. Emptying lastStateAnimation is
 * how each path makes the next chosen name be played and published again.
 */
package com.sysaro.mod.client.animation;

import com.sysaro.mod.client.sequence.StandArrowUseSequence;
import com.sysaro.mod.client.sequence.StoneMaskUseSequence;
import com.sysaro.mod.client.spin.SpinClientData;
import com.sysaro.mod.client.stand.StandClientState;
import com.sysaro.mod.client.stand.TuskClientData;
import com.sysaro.mod.client.vampire.VampireClientData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 模块职责：吸血鬼本地玩家第三人称待机/走路/跑步状态动画控制器。
 * 执行流程：每客户端 Tick 结束时检查是否处于吸血鬼战斗模式；是则根据移动输入选择 idle/walk/run 动画并同步，
 * 否则清理本地吸血鬼动画。石头面具/箭使用过程、持有替身或 Tusk、Spin 动画播放期间不介入。
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VampirePlayerAnimationController {
    /** 上一次播放到本地第三人称模型的状态动画，避免每 Tick 重复触发同一动画。 */
    private static String lastStateAnimation = "";
    /** 记录上一 tick 是否处于状态动画锁定中，用于在解锁瞬间强制重新播放状态动画。 */
    private static boolean wasStateAnimationLocked = false;

    private VampirePlayerAnimationController() {
    }

    /**
     * Forge 客户端 Tick 回调。
     * 逻辑：
     * <ol>
     *     <li>世界或本地玩家为空时清理状态；</li>
     *     <li>石头面具/箭使用过程、持有替身或 Tusk、Spin 动画播放时清理状态并跳过；</li>
     *     <li>不是吸血鬼或未进入战斗模式时清理吸血鬼动画；</li>
     *     <li>状态动画被锁定时不播放新动画；</li>
     *     <li>否则根据移动输入选择 idle、walk 或 run 并播放、同步。</li>
     * </ol>
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // START-phase calls return here, so the state machine advances once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // With no player or world there is nothing to stop an animation on, so only the cache is
        // reset, and the first tick after joining cannot match a stale name.
        if (player == null || minecraft.f_91073_ == null) {
            lastStateAnimation = "";
            wasStateAnimationLocked = false;
            return;
        }

        // While another system owns the player's animation, the vampire animation is not stopped,
        // only forgotten, so that system's playback is left untouched and the stance is replayed
        // on the first tick after it ends.
        if (StoneMaskUseSequence.isActive()
                || StandArrowUseSequence.isActive()
                || StandClientState.hasLocalStand()
                || TuskClientData.isOwned()
                || SpinClientData.isPlayerAnimationActive()) {
            lastStateAnimation = "";
            wasStateAnimationLocked = false;
            return;
        }

        // This runs on every tick spent outside combat mode, each time stopping the animation and
        // clearing the VAMPIRE sync source.
        if (!VampireClientData.isVampire() || !VampireClientData.isCombatMode()) {
            clearLocalVampireAnimation(player);
            wasStateAnimationLocked = false;
            return;
        }

        if (VampireClientData.isStateAnimationLocked()) {
            // 锁定期间不发起新的播放，只记下锁定状态。
            wasStateAnimationLocked = true;
            return;
        }
        if (wasStateAnimationLocked) {
            // 刚从锁定中恢复：清空缓存，使下面选出的动画一定重新播放一次。
            lastStateAnimation = "";
            wasStateAnimationLocked = false;
        }

        String nextAnimation = selectStateAnimation(player, minecraft.f_91066_);
        // Example: when forward is held across ticks, each tick selects walk_w. After the first
        // successful play the cache matches, so later ticks stop here without calling the handler
        // or publishing.
        if (nextAnimation.equals(lastStateAnimation)) {
            return;
        }
        // The cache is updated and the name published only when the handler reports a play. On
        // false the cache is unchanged, so the same name is tried again next tick.
        if (ClientPlayerAnimationHandler.playAnimationIfChanged(player, nextAnimation)) {
            lastStateAnimation = nextAnimation;
            ClientPlayerAnimationStateSync.publish(
                    ClientPlayerAnimationStateSync.Source.VAMPIRE,
                    nextAnimation
            );
        }
    }

    /**
     * 根据当前移动输入选择状态动画。
     * 逻辑：W 且疾跑时 run_w，W 时 walk_w，S 时 walk_s，A 时 walk_a，D 时 walk_d，其他情况 idle。
     */
    private static String selectStateAnimation(LocalPlayer player, Options options) {
        // Keys are read as held state on each call, so the choice follows current input rather
        // than press events.
        boolean moveForward = options.f_92085_.m_90857_();
        boolean moveBack = options.f_92087_.m_90857_();
        boolean strafeLeft = options.f_92086_.m_90857_();
        boolean strafeRight = options.f_92088_.m_90857_();
        // Opposite keys cancel out. W+S skips both the forward and back checks and falls to
        // strafing, so W+S+A gives walk_a and W+S alone gives idle. Forward beats strafing, so W+A
        // gives walk_w.
        if (moveForward && !moveBack && player.m_20142_()) {
            return "run_w";
        }
        if (moveForward && !moveBack) {
            return "walk_w";
        }
        if (moveBack && !moveForward) {
            return "walk_s";
        }
        if (strafeLeft && !strafeRight) {
            return "walk_a";
        }
        if (strafeRight && !strafeLeft) {
            return "walk_d";
        }
        return "idle";
    }

    /**
     * The cache is reset after the stop, so re-entering combat mode always plays the selected
     * animation from scratch.
     */
    private static void clearLocalVampireAnimation(LocalPlayer player) {
        ClientPlayerAnimationHandler.stopJojoAnimation(player);
        ClientPlayerAnimationStateSync.clear(ClientPlayerAnimationStateSync.Source.VAMPIRE);
        lastStateAnimation = "";
        wasStateAnimationLocked = false;
    }

    /** 强制下一 Tick 重新选择并播放状态动画。 */
    public static void forceRefreshStateAnimation() {
        // Only the cache is cleared, and selectStateAnimation never returns an empty name. The
        // next eligible tick therefore always reaches the handler.
        lastStateAnimation = "";
        wasStateAnimationLocked = false;
    }
}
