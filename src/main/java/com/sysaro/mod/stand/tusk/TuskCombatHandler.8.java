package com.sysaro.mod.stand.tusk;
import com.sysaro.mod.combat.ServerPlayerMovementLock;
import com.sysaro.mod.entity.TuskRotationHoleEntity;
import com.sysaro.mod.entity.projectile.TuskNailProjectile;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.spin.SpinDamageSources;
import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.StandType;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.entity.TuskStandEntity;
import com.sysaro.mod.stand.mining.StandBarrageMiningSystem;
import com.sysaro.mod.stand.theworld.TheWorldCombatHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TuskCombatHandler {
    public static int ACT4_V_HIT_VFX_START_TICK = 140;
    public static int ACT4_V_HIT_END_TICK = 580;
    public static int ACT4_V_HIT_EXECUTION_TICKS = 60;
    public static float ACT4_V_HIT_EXECUTION_ROTATIONS = 14.0F;
    public static double ACT4_V_HIT_HOLE_FORWARD = 2.0D;
    private static final Map<UUID, UUID> ACT4_V_SEQUENCE_VICTIMS = new HashMap<>();

    private static void beginAct4Barrage(ServerPlayer player, TuskRuntime.State runtime) {
        // Any other rush, armed remote rush, active Act 4 V move or running cooldown blocks a new
        // barrage; the start request is dropped, not queued.
        if (runtime.act4BarrageActive || runtime.act4RemoteRushArmed || runtime.act4VRemoteRushArmed
                || runtime.remoteRushTarget != null || runtime.act4VRemoteRushTarget != null
                || runtime.act4VActive || runtime.act4BarrageCooldownTicks > 0) {
            return;
        }
        runtime.act4BarrageActive = true;
        runtime.act4BarrageTicks = 0;
        // The position is captured once so every tick of the barrage re-applies the same lock
        // point.
        runtime.act4BarrageLockX = player.m_20185_();
        runtime.act4BarrageLockY = player.m_20186_();
        runtime.act4BarrageLockZ = player.m_20189_();
        StandManager.setOwnedStandState(player, StandActionState.PUNCH_RUSH);
        AbstractStandEntity standEntity = StandManager.findOwnedStand(player);
        if (standEntity instanceof com.sysaro.mod.stand.entity.TuskStandEntity stand) {
            TuskSoundManager.startBarrage(player, stand);
        }
        ServerPlayerMovementLock.apply(player, runtime.act4BarrageLockX, runtime.act4BarrageLockY, runtime.act4BarrageLockZ);
    }

    private static void tickAct4Barrage(ServerPlayer player, TuskRuntime.State runtime, int act, boolean combatMode) {
        if (!runtime.act4BarrageActive) {
            return;
        }
        // Releasing slot 3 of held, leaving Act 4 or combat mode, starting a remote rush or dying
        // ends the barrage without a cooldown.
        if (act != 4 || !combatMode || !runtime.held[3] || runtime.remoteRushTarget != null || !player.m_6084_()) {
            stopAct4Barrage(player, runtime, false);
            return;
        }
        ServerPlayerMovementLock.apply(player, runtime.act4BarrageLockX, runtime.act4BarrageLockY, runtime.act4BarrageLockZ);
        runtime.act4BarrageTicks++;
        TheWorldCombatHandler.blockIncomingProjectiles(player);
        // Modulo 1 is always zero, so a rush hit lands every tick.
        if (runtime.act4BarrageTicks % 1 == 0) {
            TheWorldCombatHandler.executeRushHit(player, false, 1.1F);
        }
        com.sysaro.mod.stand.mining.StandBarrageMiningSystem.tick(
            player,
            com.sysaro.mod.stand.mining.StandBarrageMiningSystem.BarrageShape.PUNCH);
        // A full barrage lasts 100 ticks and only this natural end starts the cooldown.
        if (runtime.act4BarrageTicks >= 100) {
            stopAct4Barrage(player, runtime, true);
        }
    }

    private static void stopAct4Barrage(ServerPlayer player, TuskRuntime.State runtime, boolean startCooldown) {
        // Mining is paused even when the barrage was already inactive; the lock release, cooldown
        // and sound stop run only on a real transition from active.
        boolean wasActive = runtime.act4BarrageActive;
        runtime.act4BarrageActive = false;
        runtime.act4BarrageTicks = 0;
        com.sysaro.mod.stand.mining.StandBarrageMiningSystem.pause(player);
        if (wasActive) {
            ServerPlayerMovementLock.release(player);
            if (startCooldown) {
                // Max keeps a longer cooldown already in place from being shortened to 90 ticks.
                runtime.act4BarrageCooldownTicks = Math.max(runtime.act4BarrageCooldownTicks, 90);
            }
            AbstractStandEntity stand = StandManager.findOwnedStand(player);
            if (stand instanceof com.sysaro.mod.stand.entity.TuskStandEntity tuskStand) {
                TuskSoundManager.stopBarrage(player, tuskStand);
                // Only PUNCH_RUSH is reset, so a state set by another move in the meantime is left
                // alone.
                if (stand.getActionState() == StandActionState.PUNCH_RUSH) {
                    stand.setActionState(StandActionState.IDLE);
                }
            }
        }
    }

    private static boolean isUsableTusk(ServerPlayer player) {
        if (player == null || StandManager.getStandType(player).orElse(null) != StandType.TUSK) {
            return false;
        }
        AbstractStandEntity stand = StandManager.findOwnedStand(player);
        return stand instanceof com.sysaro.mod.stand.entity.TuskStandEntity && stand.m_6084_() && !stand.m_213877_();
    }

    public static boolean isAct4BarrageActive(ServerPlayer player) {
        if (player == null || StandManager.getStandType(player).orElse(null) != StandType.TUSK) {
            return false;
        }
        TuskRuntime.State runtime = TuskRuntime.state(player);
        return runtime.act4BarrageActive
            && TuskData.getCurrentAct(player) == 4
            && isUsableTusk(player);
    }

    private static LivingEntity findLivingByUuid(ServerLevel level, java.util.UUID uuid) {
        if (uuid == null) {
            return null;
        }
        Entity entity = level.m_8791_(uuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    private static void forceKillAct4VVictim(ServerPlayer owner, LivingEntity victim) {
        DamageSource damageSource = com.sysaro.mod.spin.SpinDamageSources.completeGoldenRotation(
            owner.m_9236_(),
            owner
        );
        // Invulnerability and both hurt-timers are cleared so the first hit cannot be swallowed by
        // damage immunity frames.
        victim.m_20331_(false);
        victim.f_19802_ = 0;
        victim.f_20916_ = 0;
        // Clear invulnerability first; if the victim still survives, fall back to a
        // generic kill and finally to a direct death.
        victim.m_6469_(damageSource, Float.MAX_VALUE);
        // Each later step runs only if the victim is still alive after the previous one.
        if (victim.m_6084_()) {
            damageSource = owner.m_269291_().m_287172_();
            victim.m_6469_(damageSource, Float.MAX_VALUE);
        }
        if (victim.m_6084_()) {
            victim.m_21153_(0.0F);
            victim.m_6667_(damageSource);
        }
    }

    public static void reassertAct4VVictimAfterEntityTick(Entity entity) {
        if (!(entity instanceof LivingEntity victim) || !(victim.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        UUID ownerUuid = ACT4_V_SEQUENCE_VICTIMS.get(victim.m_20148_());
        if (ownerUuid == null) {
            return;
        }
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerUuid);
        // An owner who has logged out or changed dimension leaves the victim untouched; the map
        // entry stays until cancelAct4VRemoteRush removes it.
        if (owner == null || owner.m_9236_() != level) {
            return;
        }
        TuskRuntime.State runtime = TuskRuntime.state(owner);
        // The victim map alone is not enough: the owner's live runtime must still be in a hit
        // sequence aimed at this exact UUID, otherwise a stale entry would freeze an unrelated
        // entity.
        if (!runtime.act4VHitSequenceActive
                || runtime.act4VRemoteRushTarget == null
                || !runtime.act4VRemoteRushTarget.equals(victim.m_20148_())) {
            return;
        }
        // The sequence counter has already advanced for this tick, so the pose is replayed for the
        // previous age; zero is the floor so the first tick does not go negative.
        int visualAge = Math.max(0, runtime.act4VHitSequenceTicks - 1);
        lockAct4VHitVictim(victim, runtime, visualAge);
    }

    private static void lockAct4VHitVictim(LivingEntity victim, TuskRuntime.State runtime, int visualAge) {
        Vec3 lockPos = runtime.act4VHitVictimLockPosition;
        float yaw = runtime.act4VHitVictimYaw;
        float pitch = runtime.act4VHitVictimPitch;
        if (visualAge >= ACT4_V_HIT_VFX_START_TICK && visualAge < ACT4_V_HIT_END_TICK) {
            float spinAge = visualAge - ACT4_V_HIT_VFX_START_TICK;
            // Wobble phase uses spinAge, so the shake starts from phase zero at
            // ACT4_V_HIT_VFX_START_TICK (140) and runs until ACT4_V_HIT_END_TICK (580); the three
            // unrelated sine rates keep the motion from looking periodic.
            yaw += Mth.m_14031_(spinAge * 1.31F) * 8.0F + Mth.m_14031_(spinAge * 0.47F) * 4.0F;
            pitch += Mth.m_14031_(spinAge * 1.73F + 0.8F) * 6.5F;
        } else if (visualAge >= ACT4_V_HIT_END_TICK && !(victim instanceof ServerPlayer)) {
            // Accelerating spin in place over the execution ticks.
            float ticks = Math.max(1.0F, ACT4_V_HIT_EXECUTION_TICKS);
            // Quadratic ease-in: with 60 execution ticks and 14 rotations, tick 30 gives progress
            // 0.5 and an added yaw of 360 * 14 * 0.25 = 1260 degrees, tick 60 and later clamp at
            // 5040 degrees.
            float progress = Mth.m_14036_((visualAge - ACT4_V_HIT_END_TICK) / ticks, 0.0F, 1.0F);
            yaw += 360.0F * Math.max(1.0F, ACT4_V_HIT_EXECUTION_ROTATIONS) * progress * progress;
        }
        // Pin the victim at the lock position with the computed pose.
        victim.m_20256_(Vec3.f_82478_);
        victim.f_19789_ = 0.0F;
        victim.f_19812_ = true;
        victim.f_19864_ = true;
        if (victim instanceof ServerPlayer serverVictim) {
            ServerPlayerMovementLock.apply(serverVictim, lockPos.f_82479_, lockPos.f_82480_, lockPos.f_82481_);
            serverVictim.f_8906_.m_9774_(lockPos.f_82479_, lockPos.f_82480_, lockPos.f_82481_, yaw, pitch);
        } else {
            victim.m_6034_(lockPos.f_82479_, lockPos.f_82480_, lockPos.f_82481_);
        }
        setLivingRotation(victim, yaw, pitch);
    }

    private static void setLivingRotation(LivingEntity entity, float yaw, float pitch) {
        entity.m_146922_(yaw);
        entity.f_19859_ = yaw;
        entity.m_146926_(pitch);
        entity.f_19860_ = pitch;
        entity.f_20883_ = yaw;
        entity.f_20884_ = yaw;
        entity.m_5616_(yaw);
        entity.f_20886_ = yaw;
    }

    private static GroundHolePlacement findAct4VGroundHolePlacement(ServerPlayer owner, LivingEntity victim) {
        // Degrees to radians; with yaw 0 the forward vector is (0, 0, 1), with yaw 90 it is (-1,
        // 0, 0).
        float radians = victim.m_146908_() * 0.017453292F;
        Vec3 forward = new Vec3(-Mth.m_14031_(radians), 0.0D, Mth.m_14089_(radians));
        if (forward.m_82556_() <= 1.0E-8D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            forward = forward.m_82541_();
        }
        // The hole sits ACT4_V_HIT_HOLE_FORWARD blocks ahead of the victim on the plane of the
        // bottom of its bounding box, not on the ray hit height.
        Vec3 center = victim.m_20182_().m_82549_(forward.m_82490_(ACT4_V_HIT_HOLE_FORWARD));
        double solePlaneY = victim.m_20191_().f_82289_;
        Vec3 solePlanePos = new Vec3(center.f_82479_, solePlaneY, center.f_82481_);
        // Cast down from above the victim to find the ground surface color.
        Vec3 rayStart = center.m_82520_(0.0D, Math.max(3.0D, victim.m_20206_() + 1.0D), 0.0D);
        Vec3 rayEnd = center.m_82520_(0.0D, -8.0D, 0.0D);
        BlockHitResult hit = owner.m_9236_().m_45547_(new ClipContext(
            rayStart,
            rayEnd,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            victim
        ));
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return new GroundHolePlacement(solePlanePos, 0x786f62);
        }
        BlockPos pos = hit.m_82425_();
        BlockState state = owner.m_9236_().m_8055_(pos);
        // Map color is masked to 24-bit RGB; a miss or a zero color falls back to the fixed
        // default color.
        int color = state.m_284242_(owner.m_9236_(), pos).f_283871_ & 0xffffff;
        return new GroundHolePlacement(solePlanePos, color == 0 ? 0x786f62 : color);
    }

    private static float smoothStep(float value) {
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        // Cubic ease: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends; inputs
        // outside 0..1 are clamped first.
        return t * t * (3.0F - 2.0F * t);
    }

    private static boolean isAct4VRemoteRushShotActive(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.act4VRemoteRushShotEntity == null) {
            return false;
        }
        Entity entity = player.m_284548_().m_8791_(runtime.act4VRemoteRushShotEntity);
        // Only a mode 5 nail fired by this player or this player's Act 4 V rush marker hole
        // counts; anything else clears the stored UUID as a side effect.
        boolean active = entity != null
            && !entity.m_213877_()
            && (
            (entity instanceof TuskNailProjectile projectile
                && projectile.getMode() == 5
                && projectile.m_19749_() == player)
            || (entity instanceof TuskRotationHoleEntity hole
                && hole.isOwnedBy(player)
                && hole.isAct4VRushMarker())
        );
        if (!active) {
            runtime.act4VRemoteRushShotEntity = null;
        }
        return active;
    }

    private static void cancelAct4VRemoteRush(ServerPlayer player, TuskRuntime.State runtime) {
        boolean wasHitSequence = runtime.act4VHitSequenceActive;
        // Once the cinematic has finished, the return presentation is not replayed.
        boolean returnPresentationAlreadyStarted = runtime.act4VHitCinematicFinished;
        UUID victimUuid = runtime.act4VRemoteRushTarget;
        LivingEntity victim = findLivingByUuid(player.m_284548_(), victimUuid);
        Entity cinematicHole = runtime.act4VHitSequenceHole == null
            ? null
            : player.m_284548_().m_8791_(runtime.act4VHitSequenceHole);
        // Returns early with no side effects when nothing of the Act 4 V rush was ever set, so
        // calling this every tick is cheap.
        boolean wasInvolved = runtime.act4VRemoteRushArmed
            || runtime.act4VRemoteRushProjectile != null
            || runtime.act4VRemoteRushHole != null
            || runtime.act4VRemoteRushShotEntity != null
            || runtime.act4VRemoteRushTarget != null
            || runtime.act4VRushTicks > 0
            || wasHitSequence;
        if (!wasInvolved) {
            return;
        }
        if (wasHitSequence) {
            TuskSoundManager.stopAct4VHit(player);
            if (cinematicHole != null) {
                cinematicHole.m_146870_();
            }
            if (victimUuid != null) {
                // Two-argument remove only drops the entry when it still maps to this owner, so
                // another player's sequence on the same victim is kept.
                ACT4_V_SEQUENCE_VICTIMS.remove(victimUuid, player.m_20148_());
            }
            // Gravity and AI flags are put back to the values captured when the sequence began,
            // not forced to defaults.
            if (victim != null) {
                victim.m_20242_(runtime.act4VHitVictimHadNoGravity);
                if (victim instanceof Mob mob) {
                    mob.m_21557_(runtime.act4VHitVictimHadNoAi);
                }
                setLivingRotation(victim, runtime.act4VHitVictimYaw, runtime.act4VHitVictimPitch);
                victim.m_20256_(Vec3.f_82478_);
                if (victim instanceof ServerPlayer serverVictim) {
                    ServerPlayerMovementLock.release(serverVictim);
                    Vec3 lockPos = runtime.act4VHitVictimLockPosition;
                    // The connection teleport is sent after the movement lock is released so the
                    // client is resynced to the lock position with the stored facing.
                    serverVictim.f_8906_.m_9774_(lockPos.f_82479_, lockPos.f_82480_, lockPos.f_82481_, runtime.act4VHitVictimYaw, runtime.act4VHitVictimPitch);
                }
            }
            ModNetwork.sendTuskAct4VHitSequenceToTracking(player, null, null, null, 0);
            ModNetwork.sendPlayerAnimationToTracking(player, "tusk_act_4_sequence_stop");
        }
        // State is reset whether or not a hit sequence ran, so an armed or flying rush is also
        // fully cleared.
        runtime.act4VRemoteRushArmed = false;
        runtime.act4VRemoteRushAwaitTicks = 0;
        runtime.act4VRemoteRushProjectile = null;
        runtime.act4VRemoteRushHole = null;
        runtime.act4VRemoteRushShotEntity = null;
        runtime.act4VRemoteRushTarget = null;
        runtime.act4VRemoteRushPosition = Vec3.f_82478_;
        runtime.act4VRushTicks = 0;
        runtime.act4VHitSequenceActive = false;
        runtime.act4VHitSequenceTicks = 0;
        runtime.act4VHitCinematicFinished = false;
        runtime.act4VHitSequenceHole = null;
        runtime.act4VHitStandSurfacePosition = Vec3.f_82478_;
        runtime.act4VHitVictimLockPosition = Vec3.f_82478_;
        AbstractStandEntity standEntity = StandManager.findOwnedStand(player);
        if (standEntity instanceof TuskStandEntity stand) {
            stand.setAct4VReadyPositioned(false);
            stand.setRemoteRushPositioned(false);
            stand.setVisuallyHidden(false);
            if (stand.getActionState() == StandActionState.PUNCH_RUSH
                    || stand.getActionState() == StandActionState.BARRAGE
                    || stand.getActionState() == StandActionState.TUSK_ACT4_V_BARRAGE) {
                stand.setActionState(StandActionState.IDLE);
            }
            // Play the Act 4 return/summon presentation unless it already started.
            if (!returnPresentationAlreadyStarted && stand.getAct() == 4) {
                stand.restartSummonPresentation();
            }
        }
    }

    private static void updateAimRay(
        ServerPlayer player,
        TuskRuntime.State runtime,
        Vec3 requestedStart,
        Vec3 requestedDirection
    ) {
        Vec3 eye = player.m_146892_();
        // 36 is a squared distance, so a client supplied aim start is accepted only within 6
        // blocks of the eye; otherwise the server eye position is used.
        if (isFinite(requestedStart) && requestedStart.m_82557_(eye) <= 36.0D) {
            runtime.aimStart = requestedStart;
        } else {
            runtime.aimStart = eye;
        }
        // A zero length or non-finite direction falls back to the server look vector, so
        // aimDirection is always unit length after this.
        if (isFinite(requestedDirection) && requestedDirection.m_82556_() > 1.0E-6D) {
            runtime.aimDirection = requestedDirection.m_82541_();
        } else {
            runtime.aimDirection = player.m_20252_(1.0F).m_82541_();
        }
    }

    private static CrosshairLaunch resolveCrosshairLaunch(
        ServerPlayer player,
        TuskRuntime.State runtime,
        Vec3 spawn,
        double range
    ) {
        Vec3 rayStart = runtime.aimStart;
        if (!isFinite(rayStart) || rayStart.m_82557_(player.m_146892_()) > 36.0D) {
            rayStart = player.m_146892_();
        }
        Vec3 rayDirection = runtime.aimDirection;
        if (!isFinite(rayDirection) || rayDirection.m_82556_() < 1.0E-6D) {
            rayDirection = player.m_20252_(1.0F);
        }
        rayDirection = rayDirection.m_82541_();
        Vec3 rayEnd = rayStart.m_82549_(rayDirection.m_82490_(range));

        BlockHitResult blockHit = player.m_9236_().m_45547_(new ClipContext(
            rayStart,
            rayEnd,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player
        ));
        Vec3 target = blockHit.m_6662_() == HitResult.Type.MISS ? rayEnd : blockHit.m_82450_();
        // This is a squared distance, matching the squared distance ProjectileUtil compares
        // against.
        double maxDistance = rayStart.m_82557_(target);

        // The search box is inflated by 1 block so entities whose hitboxes only touch the ray are
        // found.
        AABB searchBox = new AABB(rayStart, rayEnd).m_82400_(1.0D);
        EntityHitResult entityHit = ProjectileUtil.m_37287_(
            player,
            rayStart,
            rayEnd,
            searchBox,
            entity -> isValidCrosshairTarget(player, entity),
            maxDistance
        );
        // An entity wins only when it is strictly closer than the first blocking surface.
        if (entityHit != null && rayStart.m_82557_(entityHit.m_82450_()) < maxDistance) {
            target = entityHit.m_82450_();
        }

        Vec3 toTarget = target.m_82546_(spawn);
        // The launch aims at the target only when it is at least 0.25 blocks from the spawn and
        // its direction from the spawn has a positive component above 0.05 along the aim ray.
        if (!(toTarget.m_82556_() < 0.0625D) && !(toTarget.m_82526_(rayDirection) <= 0.05D)) {
            return new CrosshairLaunch(target, toTarget.m_82541_());
        }
        // Target too close or behind the spawn point: fire straight along the aim.
        Vec3 fallbackTarget = spawn.m_82549_(rayDirection.m_82490_(range));
        return new CrosshairLaunch(fallbackTarget, rayDirection);
    }

    private static boolean isValidCrosshairTarget(ServerPlayer player, Entity entity) {
        // Excludes the shooter, its vehicle and anything riding along with it.
        if (entity == player || entity == player.m_20202_() || entity.m_20365_(player)) {
            return false;
        }
        if (!entity.m_6084_() || !entity.m_6087_()) {
            return false;
        }
        // Stands owned by this player are skipped; a stand with no owner counts as a target.
        if (entity instanceof AbstractStandEntity stand) {
            return stand.getOwnerUuid()
                .map(ownerUuid -> !ownerUuid.equals(player.m_20148_()))
                .orElse(true);
        }
        return true;
    }

    private static Vec3 horizontalAim(TuskRuntime.State runtime, ServerPlayer player) {
        Vec3 direction = runtime.aimDirection.m_82556_() > 1.0E-6D
            ? runtime.aimDirection
            : player.m_20252_(1.0F);
        Vec3 horizontal = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        // When the aim is straight up or down the horizontal part vanishes, so the player's look
        // is used instead.
        return horizontal.m_82556_() < 1.0E-6D ? horizontalLook(player) : horizontal.m_82541_();
    }

    private static boolean isFinite(Vec3 value) {
        return value != null
            && Double.isFinite(value.f_82479_)
            && Double.isFinite(value.f_82480_)
            && Double.isFinite(value.f_82481_);
    }

    private static Vec3 horizontalLook(ServerPlayer player) {
        Vec3 look = player.m_20252_(1.0F);
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // A vertical look also has no horizontal part; the yaw alone then gives the heading.
        if (horizontal.m_82556_() < 1.0E-6D) {
            float radians = player.m_146908_() * 0.017453292F;
            horizontal = new Vec3(-Mth.m_14031_(radians), 0.0D, Mth.m_14089_(radians));
        }
        return horizontal.m_82541_();
    }

    private static Vec3 findSafeExit(ServerPlayer player, Vec3 desired) {
        Vec3 source = player.m_20182_();
        Vec3 move = desired.m_82546_(source);
        // Tries the full move first, then shortens it in tenths down to no move at all, returning
        // the farthest point where the player's box is free of collisions; if none fits, the
        // current position is kept.
        for (int i = 10; i >= 0; i--) {
            Vec3 candidate = source.m_82549_(move.m_82490_(i / 10.0D));
            AABB box = player.m_20191_().m_82383_(candidate.m_82546_(source));
            if (player.m_9236_().m_45756_(player, box)) {
                return candidate;
            }
        }
        return source;
    }

    private record CrosshairLaunch(Vec3 target, Vec3 direction) {
    }

    private record GroundHolePlacement(Vec3 surfacePosition, int surfaceColor) {
    }
}
