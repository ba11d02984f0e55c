/*
 * Routes server-to-client packets for vampire state, player animations and visual effects into
 * client stores and effect classes. handlePlayPlayerAnimation is an ordered filter chain: each
 * control token or blocking condition returns early. Only names that pass every check reach
 * playAnimationIfChanged, and vampire action names first lock the local state animation for a set
 * number of ticks. Data syncs refresh the state animation and can stop the running jojo animation.
 */
package com.sysaro.mod.client.network;

import com.sysaro.mod.client.animation.ClientPlayerAnimationHandler;
import com.sysaro.mod.client.animation.VampirePlayerAnimationController;
import com.sysaro.mod.client.debug.VampireAttackHitboxDebugRenderer;
import com.sysaro.mod.client.effect.StandArrowAwakeningClientEffects;
import com.sysaro.mod.client.effect.VampireBloodsuckingClientEffects;
import com.sysaro.mod.client.effect.VampireCounterReadyClientEffects;
import com.sysaro.mod.client.effect.VampireFreezerHandClientEffects;
import com.sysaro.mod.client.effect.VampireFreezerPoseLockClientEffects;
import com.sysaro.mod.client.effect.VampireFrozenClientEffects;
import com.sysaro.mod.client.effect.VampireLaserClientEffects;
import com.sysaro.mod.client.effect.VampireWeakUltimateClientEffects;
import com.sysaro.mod.client.sequence.StandArrowUseSequence;
import com.sysaro.mod.client.sequence.StoneMaskUseSequence;
import com.sysaro.mod.client.spin.SpinClientData;
import com.sysaro.mod.client.vampire.VampireClientData;
import com.sysaro.mod.network.PlayerAnimationStateNames;
import com.sysaro.mod.network.S2CPlayPlayerAnimationPacket;
import com.sysaro.mod.network.S2CStandArrowAwakeningVfxPacket;
import com.sysaro.mod.network.S2CSyncVampireDataPacket;
import com.sysaro.mod.network.S2CVampireAttackHitboxDebugPacket;
import com.sysaro.mod.network.S2CVampireBloodsuckingEffectPacket;
import com.sysaro.mod.network.S2CVampireCounterReadyEffectPacket;
import com.sysaro.mod.network.S2CVampireFreezerHandEffectPacket;
import com.sysaro.mod.network.S2CVampireFreezerPoseLockPacket;
import com.sysaro.mod.network.S2CVampireFrozenVisualPacket;
import com.sysaro.mod.network.S2CVampireLaserAimPacket;
import com.sysaro.mod.network.S2CVampireLaserEffectPacket;
import com.sysaro.mod.network.S2CVampireStunPacket;
import com.sysaro.mod.network.S2CVampireWeakUltimatePacket;
import com.sysaro.mod.spin.SpinAnimationNames;
import com.sysaro.mod.stand.tusk.TuskAnimationNames;
import com.sysaro.mod.vampire.VampireBalance;
import com.sysaro.mod.vampire.animation.VampireAnimationNames;
import com.sysaro.mod.vampire.skill.impl.BloodsuckingSkill;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class VampireClientPacketHandlers {
    private VampireClientPacketHandlers() {
    }

    /**
     * Copies all seven synced fields into VampireClientData, then forces a state animation refresh
     * so a changed combat mode shows at once.
     */
    public static void handleSyncVampireData(S2CSyncVampireDataPacket packet) {
        VampireClientData.set(
                packet.vampire(),
                packet.combatMode(),
                packet.comboIndex(),
                packet.attackCooldown(),
                packet.attackMoveLockTicks(),
                packet.skillCooldownTicks(),
                packet.skillCooldownTotalTicks()
        );
        VampirePlayerAnimationController.forceRefreshStateAnimation();
        // Leaving vampire or combat mode stops the local jojo animation, except while a spin
        // animation, stone mask sequence or stand arrow sequence is running, so a sync arriving
        // mid-sequence does not cut those off.
        if (!packet.vampire() || !packet.combatMode()) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ != null
                    && !SpinClientData.isPlayerAnimationActive()
                    && !StoneMaskUseSequence.isActive()
                    && !StandArrowUseSequence.isActive()) {
                ClientPlayerAnimationHandler.stopJojoAnimation(minecraft.f_91074_);
            }
        }
    }

    /**
     * Resolves the entity id in the client level; packets are dropped if there is no level or the
     * entity is not a player. The checks below run in order, and their order decides which name
     * wins.
     */
    public static void handlePlayPlayerAnimation(S2CPlayPlayerAnimationPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }

        Entity entity = minecraft.f_91073_.m_6815_(packet.entityId());
        if (!(entity instanceof Player player)) {
            return;
        }

        String animationName = packet.animationName();
        // The road roller stop token ends the animation only if the road roller animation is the
        // one playing; otherwise it is ignored.
        if ("the_world_road_roller_stop".equals(animationName)) {
            if ("the_world_road_roller".equals(ClientPlayerAnimationHandler.getActiveAnimationName(player))) {
                ClientPlayerAnimationHandler.stopJojoAnimation(player);
            }
            return;
        }
        // While the road roller animation plays, every other name is dropped, including the stop
        // tokens checked further down, so only its own stop token or a repeat of its name gets
        // past here.
        if ("the_world_road_roller".equals(ClientPlayerAnimationHandler.getActiveAnimationName(player))
                && !"the_world_road_roller".equals(animationName)) {
            return;
        }
        // The state stop token ends only persistent state animations, so a one-shot action that is
        // playing is left to finish.
        if ("__jojo_state_stop__".equals(animationName)) {
            if (PlayerAnimationStateNames.isPersistentState(ClientPlayerAnimationHandler.getActiveAnimationName(player))) {
                ClientPlayerAnimationHandler.stopJojoAnimation(player);
            }
            return;
        }
        // When the active Tusk arm animation comes from spin, it is stopped only if it is the
        // steel ball charge or no longer active. A non-charge spin arm animation that is still
        // running is left alone. Any other case stops the whole jojo animation.
        if ("__jojo_stop_player_animation__".equals(animationName)) {
            String activeArmAnimation = ClientPlayerAnimationHandler.getActiveTuskArmAnimationName(player);
            boolean spinArmAnimationOwned = SpinAnimationNames.isTuskArmSource(activeArmAnimation);
            boolean spinArmAnimationActive = ClientPlayerAnimationHandler.hasActiveTuskArmAnimation(player) && spinArmAnimationOwned;
            if (spinArmAnimationOwned) {
                boolean charging = "spin_steel_ball_charge_right".equals(activeArmAnimation);
                if (charging || !spinArmAnimationActive) {
                    ClientPlayerAnimationHandler.stopTuskArmAnimation(player);
                }
            } else {
                ClientPlayerAnimationHandler.stopJojoAnimation(player);
            }
            // Only the local player's spin animation state is cleared, since SpinClientData holds
            // local data.
            if (minecraft.f_91074_ != null && player.m_19879_() == minecraft.f_91074_.m_19879_()) {
                SpinClientData.stopPlayerAnimation();
            }
            return;
        }
        // During the local player's stand arrow sequence, every name except stand_arrow_use is
        // ignored. The stop tokens above are handled before this check, so they still take effect.
        if (minecraft.f_91074_ != null
                && player.m_19879_() == minecraft.f_91074_.m_19879_()
                && StandArrowUseSequence.isActiveFor(player)
                && !"stand_arrow_use".equals(animationName)) {
            return;
        }
        // Tusk arm names play on the separate arm layer. tusk_arm_stop passes isArmAnimation, so
        // it has to be split off here before anything tries to play it.
        if (TuskAnimationNames.isArmAnimation(animationName)) {
            if ("tusk_arm_stop".equals(animationName)) {
                ClientPlayerAnimationHandler.stopTuskArmAnimation(player);
            } else {
                ClientPlayerAnimationHandler.playTuskArmAnimation(player, animationName, TuskAnimationNames.isArmFire(animationName));
            }
            return;
        }
        // Spin tokens are mapped to their source animation and played as arm rotation only. A
        // steel ball throw by the local player also marks the throw in SpinClientData.
        if (SpinAnimationNames.isTuskArmsToken(animationName)) {
            if (minecraft.f_91074_ != null
                    && player.m_19879_() == minecraft.f_91074_.m_19879_()
                    && SpinAnimationNames.isSteelBallThrow(animationName)) {
                SpinClientData.beginThrowAnimation();
            }
            ClientPlayerAnimationHandler.playArmRotationOnlyAnimation(player, SpinAnimationNames.sourceForTuskArms(animationName), false);
            return;
        }
        if ("tusk_act1_glide_stop".equals(animationName)) {
            ClientPlayerAnimationHandler.stopJojoAnimation(player);
            return;
        }
        if ("tusk_act_4_sequence_stop".equals(animationName)) {
            ClientPlayerAnimationHandler.stopJojoAnimation(player);
            return;
        }
        // Taken before playing so that a repeated packet for a vampire action already running does
        // not renew the state lock.
        boolean duplicateAnimationPacket = ClientPlayerAnimationHandler.isAnimationActive(player, animationName);
        // This covers throw names that are not spin tokens; token throws were already handled and
        // returned above.
        if (minecraft.f_91074_ != null
                && player.m_19879_() == minecraft.f_91074_.m_19879_()
                && SpinAnimationNames.isSteelBallThrow(animationName)) {
            SpinClientData.beginThrowAnimation();
        }
        if (!duplicateAnimationPacket && VampireAnimationNames.isVampireAction(animationName)) {
            lockLocalVampireStateAnimationIfNeeded(player, animationName);
        }
        ClientPlayerAnimationHandler.playAnimationIfChanged(player, animationName);
    }

    /**
     * Locks the local player's state animation for the tick count set for each vampire action,
     * then forces a refresh. For example, a basic punch at combo 2 locks for
     * punchAnimationLockTicks(2), and vampire_weak locks for 400 ticks. Other players and unlisted
     * names leave the lock untouched.
     */
    private static void lockLocalVampireStateAnimationIfNeeded(Player player,String animationName) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || player.m_19879_() != minecraft.f_91074_.m_19879_()) {
            return;
        }
        // A value above zero marks a basic punch and its combo index; any other name falls through
        // to the named actions below.
        int combo = VampireAnimationNames.comboFromBasicPunch(animationName);
        if (combo > 0) {
            VampireClientData.lockStateAnimation(VampireBalance.punchAnimationLockTicks(combo));
            VampirePlayerAnimationController.forceRefreshStateAnimation();
        } else if ("vampire_charge".equals(animationName)) {
            VampireClientData.lockStateAnimation(16);
            VampirePlayerAnimationController.forceRefreshStateAnimation();
        } else if ("vampire_laser".equals(animationName)) {
            VampireClientData.lockStateAnimation(60);
            VampirePlayerAnimationController.forceRefreshStateAnimation();
        } else if ("vampire_freezer_ready".equals(animationName)) {
            VampireClientData.lockStateAnimation(45);
            VampirePlayerAnimationController.forceRefreshStateAnimation();
        } else if ("vampire_freezer".equals(animationName)) {
            VampireClientData.lockStateAnimation(40);
            VampirePlayerAnimationController.forceRefreshStateAnimation();
        } else if ("vampire_bloodsucking_ready".equals(animationName)) {
            VampireClientData.lockStateAnimation(BloodsuckingSkill.READY_END_TICK);
            VampirePlayerAnimationController.forceRefreshStateAnimation();
        } else if ("vampire_bloodsucking".equals(animationName)) {
            VampireClientData.lockStateAnimation(170);
            VampirePlayerAnimationController.forceRefreshStateAnimation();
        } else if ("vampire_weak_ready".equals(animationName)) {
            VampireClientData.lockStateAnimation(62);
            VampirePlayerAnimationController.forceRefreshStateAnimation();
        } else if ("vampire_weak".equals(animationName)) {
            VampireClientData.lockStateAnimation(400);
            VampirePlayerAnimationController.forceRefreshStateAnimation();
        } else if ("vampire_awaken".equals(animationName)) {
            VampireClientData.lockStateAnimation(24);
            VampirePlayerAnimationController.forceRefreshStateAnimation();
        } else if ("vampire_combat_on".equals(animationName) || "vampire_combat_off".equals(animationName)) {
            VampireClientData.lockStateAnimation(8);
            VampirePlayerAnimationController.forceRefreshStateAnimation();
        }
    }

    public static void handleVampireAttackHitboxDebug(S2CVampireAttackHitboxDebugPacket packet) {
        VampireAttackHitboxDebugRenderer.addBox(packet.box(), packet.finisher(), packet.durationTicks());
    }

    /**
     * The packet carries no entity id, so the stun ticks always apply to the local player.
     */
    public static void handleVampireStun(S2CVampireStunPacket packet) {
        VampireClientData.setLocalStunTicks(packet.stunTicks());
    }

    /**
     * The counter-ready effect is keyed by entity id, so it can show on any entity, not only the
     * local player.
     */
    public static void handleVampireCounterReadyEffect(S2CVampireCounterReadyEffectPacket packet) {
        VampireCounterReadyClientEffects.setCounterReady(packet.entityId(), packet.durationTicks());
    }

    public static void handleVampireFrozenVisual(S2CVampireFrozenVisualPacket packet) {
        VampireFrozenClientEffects.setFrozen(packet);
    }

    public static void handleVampireFreezerHandEffect(S2CVampireFreezerHandEffectPacket packet) {
        VampireFreezerHandClientEffects.start(packet);
    }

    public static void handleVampireFreezerPoseLock(S2CVampireFreezerPoseLockPacket packet) {
        VampireFreezerPoseLockClientEffects.setPoseLock(packet);
    }

    public static void handleVampireLaserEffect(S2CVampireLaserEffectPacket packet) {
        VampireLaserClientEffects.start(packet);
    }

    /**
     * Aim packets go to updateAim rather than start, so they do not begin a new laser effect
     * through this handler.
     */
    public static void handleVampireLaserAim(S2CVampireLaserAimPacket packet) {
        VampireLaserClientEffects.updateAim(packet);
    }

    public static void handleVampireBloodsuckingEffect(S2CVampireBloodsuckingEffectPacket packet) {
        VampireBloodsuckingClientEffects.start(packet);
    }

    public static void handleVampireWeakUltimate(S2CVampireWeakUltimatePacket packet) {
        VampireWeakUltimateClientEffects.start(packet);
    }

    public static void handleStandArrowAwakeningVfx(S2CStandArrowAwakeningVfxPacket packet) {
        StandArrowAwakeningClientEffects.start(packet);
    }
}
