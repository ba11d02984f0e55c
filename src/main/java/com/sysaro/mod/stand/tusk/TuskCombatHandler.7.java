package com.sysaro.mod.stand.tusk;

import com.sysaro.mod.combat.CombatModeData;
import com.sysaro.mod.combat.CombatTargetRules;
import com.sysaro.mod.entity.TuskRotationHoleEntity;
import com.sysaro.mod.entity.projectile.TuskNailProjectile;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.entity.TuskStandEntity;
import com.sysaro.mod.stand.theworld.TheWorldCombatHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class TuskCombatHandler {

    // ── Act 4 V hit sequence timing ──────────────────────────────────────────
    public static int ACT4_V_HIT_BARRAGE_START_TICK = 73;
    public static int ACT4_V_HIT_END_TICK = 580;
    /**
     * Static initializers run in textual order, so ACT4_V_HIT_EXECUTION_TICKS is read when this
     * line runs; if it is declared further down, this sum sees its default of zero and the
     * execution phase ends at the same tick as the cinematic.
     */
    public static int ACT4_V_HIT_EXECUTION_END_TICK =
        TuskCombatHandler.ACT4_V_HIT_END_TICK + TuskCombatHandler.ACT4_V_HIT_EXECUTION_TICKS;
    public static float ACT4_V_HIT_DAMAGE_PER_TICK = 0.1F;
    public static float ACT4_V_HIT_NONLETHAL_MIN_HEALTH = 0.5F;
    public static double ACT4_V_HIT_STAND_BURIED_DEPTH = 2.35D;
    /**
     * Maps victim UUID to owner UUID so one entity can be held by only one owner's hit sequence at
     * a time; entries are added when a sequence starts and checked by isActiveAct4VHitVictim.
     */
    private static final Map<UUID, UUID> ACT4_V_SEQUENCE_VICTIMS = new HashMap<>();
    private record GroundHolePlacement(Vec3 surfacePosition, int surfaceColor) {}

    /**
     * Attempt to start remote rush on a target.
     * @param owner The Tusk user
     * @param target The living entity to rush
     * @param sourceHole The hole used to teleport Tusk
     * @return true if remote rush started, false otherwise
     */
    private static boolean beginRemoteRush(ServerPlayer owner,
                                           LivingEntity target,
                                           TuskRotationHoleEntity sourceHole,
                                           boolean directProjectileHit) {
        if (owner == null || target == null || sourceHole == null) return false;
        // Sanity checks: must be owner's hole, in act 4, combat mode, target alive and not owner or friend
        if (!sourceHole.isOwnedBy(owner)) return false;
        if (TuskData.getCurrentAct(owner) != 4) return false;
        if (!CombatModeData.isCombatMode(owner)) return false;
        if (!target.m_6084_() || target == owner || owner.m_7307_(target)) return false;
        if (!CombatTargetRules.canReceiveJojoAttack(owner, target)) return false;

        TuskRuntime.State state = TuskRuntime.state(owner);
        if (!state.act4RemoteRushArmed || state.act4BarrageActive) return false;
        if (state.act4RemoteRushHole == null || !state.act4RemoteRushHole.equals(sourceHole.m_20148_())) return false;

        AbstractStandEntity stand = StandManager.findOwnedStand(owner);
        if (!(stand instanceof TuskStandEntity tuskStand)) return false;

        // Compute emergence position and rotate stand toward target
        Vec3 normal = sourceHole.getSurfaceNormal().m_82542_(1.0, 0.0, 1.0);
        // The hole normal is flattened to the horizontal plane; a floor or ceiling hole gives a
        // near-zero vector, so fall back to the target-to-owner direction, then to +Z, before
        // normalizing.
        if (normal.m_82556_() <= 1.0E-8) {
            normal = owner.m_20182_().m_82546_(target.m_20182_())
                .m_82542_(1.0, 0.0, 1.0);
        }
        if (normal.m_82556_() <= 1.0E-8) {
            normal = new Vec3(0.0, 0.0, 1.0);
        }
        normal = normal.m_82541_();

        double emergenceHorizontalDistance = 1.65D;
        // Emergence height starts from the hole but is clamped to a band from 0.2 below to 0.35
        // above the target's feet, so a wall hole high up or deep down still puts the stand level
        // with the target.
        double emergenceY = Mth.m_14008_(
            sourceHole.m_20186_() - tuskStand.m_20206_() * 0.45D,
            target.m_20186_() - 0.2D,
            target.m_20186_() + 0.35D
        );
        // The stand appears 1.65 blocks out from the hole along the flattened normal.
        Vec3 emergencePosition = new Vec3(
            sourceHole.m_20185_(),
            emergenceY,
            sourceHole.m_20189_()
        ).m_82549_(normal.m_82490_(emergenceHorizontalDistance));

        // Set runtime rush state and move stand to emergence
        state.act4RemoteRushArmed = false;
        state.act4RemoteRushAwaitTicks = 0;
        state.act4RemoteRushProjectile = null;
        state.act4RemoteRushHole = null;
        state.remoteRushTarget = target.m_20148_();
        state.remoteRushPosition = emergencePosition;
        // A rush started by a direct projectile hit lasts 100 ticks, a hole-triggered rush 40;
        // tickRemoteRush lands one hit per tick, so this is also the hit count.
        state.rushTicks = directProjectileHit ? 100 : 40;

        tuskStand.setRemoteRushPositioned(true);
        tuskStand.m_6034_(emergencePosition.f_82479_, emergencePosition.f_82480_, emergencePosition.f_82481_);
        tuskStand.m_146867_();
        faceRemoteRushTarget(tuskStand, target);
        tuskStand.setActionState(StandActionState.PUNCH_RUSH);
        tuskStand.setVisuallyHidden(false);
        TuskSoundManager.startBarrage(owner, tuskStand);
        return true;
    }

    // ── Act 4 remote-rush tick / helpers ─────────────────────────────────────

    /**
     * Tick-driven remote-rush updater. Executes punch hits while rush ticks
     * remain and maintains Stand positioning.
     */
    private static void tickRemoteRush(ServerPlayer owner, TuskRuntime.State state) {
        // Called for its side effect: clears a stale shot entity id. The return value is not
        // needed here.
        isAct4RemoteRushShotActive(owner, state); // maintain shot-entity validity
        // The await countdown only runs while the rush is armed and bound to a projectile or hole;
        // reaching zero before a target is hit disarms it.
        if (state.act4RemoteRushArmed && (state.act4RemoteRushProjectile != null || state.act4RemoteRushHole != null)
                && state.act4RemoteRushAwaitTicks > 0) {
            state.act4RemoteRushAwaitTicks--;
            if (state.act4RemoteRushAwaitTicks <= 0) {
                cancelAct4RemoteRush(owner, state);
                return;
            }
        }
        if (state.rushTicks <= 0 || state.remoteRushTarget == null) return;

        LivingEntity target = findLivingByUuid(owner.m_284548_(), state.remoteRushTarget);
        AbstractStandEntity stand = StandManager.findOwnedStand(owner);
        if (target == null || !target.m_6084_()
                || !(stand instanceof TuskStandEntity tuskStand)
                || !tuskStand.isRemoteRushPositioned()) {
            cancelAct4RemoteRush(owner, state);
            return;
        }

        // Keep stand approaching target and face it
        Vec3 standPos = tuskStand.m_20182_();
        Vec3 chaseDir = target.m_20182_().m_82546_(standPos).m_82542_(1.0, 0.0, 1.0);
        if (chaseDir.m_82556_() <= 1.0E-8) {
            chaseDir = owner.m_20252_(1.0F).m_82542_(1.0, 0.0, 1.0);
        }
        if (chaseDir.m_82556_() <= 1.0E-8) {
            chaseDir = new Vec3(0.0, 0.0, 1.0);
        }
        chaseDir = chaseDir.m_82541_();

        // The stand aims for a point 0.78 blocks short of the target along the chase direction.
        Vec3 desiredPos = target.m_20182_().m_82546_(chaseDir.m_82490_(0.78D));
        Vec3 delta = desiredPos.m_82546_(standPos);
        // 0.09 is 0.3 squared: steps longer than 0.3 blocks are capped to 0.3 per tick, shorter
        // ones snap straight to the desired point.
        if (delta.m_82556_() > 0.09D) delta = delta.m_82541_().m_82490_(0.3D);
        Vec3 nextPos = standPos.m_82549_(delta);
        state.remoteRushPosition = nextPos;
        tuskStand.m_6034_(nextPos.f_82479_, nextPos.f_82480_, nextPos.f_82481_);
        faceRemoteRushTarget(tuskStand, target);

        // periodic hit execution
        if (state.rushTicks % 1 == 0) {
            TheWorldCombatHandler.executeRushHit(owner, false, 1.1f);
        }

        state.rushTicks--;
        if (state.rushTicks <= 0) {
            cancelAct4RemoteRush(owner, state);
        }
    }

    private static boolean isAct4RemoteRushShotActive(ServerPlayer owner, TuskRuntime.State state) {
        if (state.act4RemoteRushShotEntity == null) return false;
        Entity entity = owner.m_284548_().m_8791_(state.act4RemoteRushShotEntity);
        // A shot stays valid only while it exists in the owner's level, is not removed, and is
        // either a mode-3 nail fired by this owner or a hole owned by this owner.
        boolean active = entity != null
            && !entity.m_213877_()
            && ((entity instanceof TuskNailProjectile projectile && projectile.getMode() == 3 && projectile.m_19749_() == owner)
                || (entity instanceof TuskRotationHoleEntity hole && hole.isOwnedBy(owner)));
        if (!active) state.act4RemoteRushShotEntity = null;
        return active;
    }

    private static void faceRemoteRushTarget(TuskStandEntity stand, LivingEntity target) {
        Vec3 dir = target.m_20182_().m_82546_(stand.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (dir.m_82556_() <= 1.0E-8) return;
        // Yaw in degrees from the horizontal direction; the constant converts radians to degrees.
        // Current, previous, body and head yaw are all set so the stand snaps without
        // interpolating from an old facing.
        float yaw = (float)(Mth.m_14136_(-dir.f_82479_, dir.f_82481_) * 57.2957763671875);
        stand.m_146922_(yaw);
        stand.f_19859_ = yaw;
        stand.f_20883_ = yaw;
        stand.f_20884_ = yaw;
        stand.m_5616_(yaw);
        stand.f_20886_ = yaw;
    }

    private static void cancelAct4RemoteRush(ServerPlayer owner, TuskRuntime.State state) {
        // Returns early when nothing is pending so repeated cancels do not restart the summon
        // presentation or stop sounds again.
        boolean hadAct4RemoteRush = state.act4RemoteRushArmed
            || state.act4RemoteRushProjectile != null
            || state.act4RemoteRushHole != null
            || state.remoteRushTarget != null
            || state.rushTicks > 0;
        if (!hadAct4RemoteRush) return;

        state.act4RemoteRushArmed = false;
        state.act4RemoteRushAwaitTicks = 0;
        state.act4RemoteRushProjectile = null;
        state.act4RemoteRushHole = null;
        state.remoteRushTarget = null;
        state.remoteRushPosition = Vec3.f_82478_;
        state.rushTicks = 0;

        AbstractStandEntity stand = StandManager.findOwnedStand(owner);
        if (stand instanceof TuskStandEntity tuskStand) {
            TuskSoundManager.stopBarrage(owner, tuskStand);
            tuskStand.setRemoteRushPositioned(false);
            tuskStand.setVisuallyHidden(false);
            if (tuskStand.getActionState() == StandActionState.PUNCH_RUSH
                    || tuskStand.getActionState() == StandActionState.BARRAGE) {
                tuskStand.setActionState(StandActionState.IDLE);
            }
            if (tuskStand.getAct() == 4) {
                tuskStand.restartSummonPresentation();
            }
        }
    }

    public static void registerAct4VRemoteRushHole(
            ServerPlayer owner,
            TuskRotationHoleEntity hole
    ) {
        if (owner == null || hole == null || !hole.isOwnedBy(owner) || !hole.isAct4VRushMarker()) return;
        TuskRuntime.State state = TuskRuntime.state(owner);
        state.act4VRemoteRushShotEntity = hole.m_20148_();
        // The shot entity is recorded even when unarmed or not in act 4; the hole becomes the
        // awaited trigger only when both hold, with a 161-tick window.
        if (!state.act4VRemoteRushArmed || TuskData.getCurrentAct(owner) != 4) return;
        state.act4VRemoteRushProjectile = null;
        state.act4VRemoteRushHole = hole.m_20148_();
        state.act4VRemoteRushAwaitTicks = 161;
    }

    public static boolean beginAct4VRemoteRush(ServerPlayer owner,
                                               LivingEntity target,
                                               TuskRotationHoleEntity sourceHole) {
        return beginAct4VRemoteRush(owner, target, sourceHole, false);
    }

    public static boolean beginAct4VRemoteRushFromProjectile(ServerPlayer owner,
                                                             LivingEntity target,
                                                             TuskRotationHoleEntity sourceHole) {
        return beginAct4VRemoteRush(owner, target, sourceHole, true);
    }

    private static boolean beginAct4VRemoteRush(ServerPlayer owner,
                                                LivingEntity target,
                                                TuskRotationHoleEntity sourceHole,
                                                boolean directProjectileHit) {
        if (owner == null || target == null || sourceHole == null || !sourceHole.isOwnedBy(owner) || !sourceHole.isAct4VRushMarker()) return false;
        if (TuskData.getCurrentAct(owner) != 4) return false;
        if (!CombatModeData.isCombatMode(owner) || !target.m_6084_() || target == owner
                || owner.m_7307_(target) || !CombatTargetRules.canReceiveJojoAttack(owner, target)) return false;
        TuskRuntime.State state = TuskRuntime.state(owner);
        // A V rush cannot start while a V hit sequence or an act 4 barrage is already running, and
        // only from the exact hole registered as the armed trigger.
        if (!state.act4VRemoteRushArmed || state.act4VHitSequenceActive || state.act4BarrageActive) return false;
        if (state.act4VRemoteRushHole == null || !state.act4VRemoteRushHole.equals(sourceHole.m_20148_())) return false;
        return beginAct4VHitSequence(owner, target, sourceHole);
    }

    public static boolean isActiveAct4VHitVictim(Entity entity) {
        if (!(entity instanceof LivingEntity living) || !(entity.m_9236_() instanceof ServerLevel level)) return false;
        UUID ownerId = ACT4_V_SEQUENCE_VICTIMS.get(living.m_20148_());
        if (ownerId == null) return false;
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
        if (owner == null || owner.m_284548_() != level) return false;
        TuskRuntime.State state = TuskRuntime.state(owner);
        return state.act4VHitSequenceActive
            && state.act4VRemoteRushTarget != null
            && state.act4VRemoteRushTarget.equals(living.m_20148_());
    }

    private static boolean beginAct4VHitSequence(
            ServerPlayer owner, LivingEntity target, TuskRotationHoleEntity sourceHole) {
        if (owner == null || target == null || !CombatModeData.isCombatMode(owner)
                || !target.m_6084_() || target == owner || owner.m_7307_(target)
                || !CombatTargetRules.canReceiveJojoAttack(owner, target)) return false;
        TuskRuntime.State state = TuskRuntime.state(owner);
        if (state.act4VHitSequenceActive || state.act4BarrageActive) return false;
        UUID existingOwner = ACT4_V_SEQUENCE_VICTIMS.get(target.m_20148_());
        // Refuse a target already held by a different owner's sequence; the same owner may re-take
        // it.
        if (existingOwner != null && !existingOwner.equals(owner.m_20148_())) return false;
        AbstractStandEntity abstractStand = StandManager.findOwnedStand(owner);
        if (!(abstractStand instanceof TuskStandEntity stand)) return false;

        // Any normal remote rush is cancelled first so its per-tick hits and positioning do not
        // run alongside the cinematic.
        cancelAct4RemoteRush(owner, state);
        GroundHolePlacement placement = findAct4VGroundHolePlacement(owner, target);
        TuskRotationHoleEntity cinematicHole = new TuskRotationHoleEntity(
            owner.m_9236_(), owner, placement.surfacePosition(), null,
            new Vec3(0.0D, 1.0D, 0.0D), 1, placement.surfaceColor());
        cinematicHole.setAct4VRushMarker(true);
        // If the cinematic hole fails to spawn, return before touching the source hole, the victim
        // or the state, so a failed start leaves nothing to undo.
        if (!owner.m_9236_().m_7967_(cinematicHole)) return false;
        if (sourceHole != null) sourceHole.m_146870_();
        if (target.m_20159_()) target.m_8127_();
        ACT4_V_SEQUENCE_VICTIMS.put(target.m_20148_(), owner.m_20148_());

        state.act4VRemoteRushArmed = false;
        state.act4VRemoteRushAwaitTicks = 0;
        state.act4VRemoteRushProjectile = null;
        state.act4VRemoteRushHole = null;
        state.act4VRemoteRushTarget = target.m_20148_();
        state.act4VRemoteRushPosition = placement.surfacePosition();
        state.act4VRemoteRushShotEntity = cinematicHole.m_20148_();
        state.act4VRushTicks = 0;
        state.act4VHitSequenceActive = true;
        state.act4VHitSequenceTicks = 0;
        state.act4VHitCinematicFinished = false;
        state.act4VHitSequenceHole = cinematicHole.m_20148_();
        state.act4VHitStandSurfacePosition = placement.surfacePosition();
        state.act4VHitVictimLockPosition = target.m_20182_();
        state.act4VHitVictimYaw = target.m_146908_();
        state.act4VHitVictimPitch = target.m_146909_();
        // The victim's original gravity and AI flags are saved before being forced off so they can
        // be restored when the sequence ends.
        state.act4VHitVictimHadNoGravity = target.m_20068_();
        state.act4VHitVictimHadNoAi = target instanceof Mob mob && mob.m_21525_();
        target.m_20242_(true);
        if (target instanceof Mob mob) mob.m_21557_(true);
        lockAct4VHitVictim(target, state, 0);

        stand.setAct4VReadyPositioned(false);
        stand.setRemoteRushPositioned(true);
        // The stand starts buried ACT4_V_HIT_STAND_BURIED_DEPTH below the surface and rises during
        // the opening ticks.
        stand.m_6034_(placement.surfacePosition().f_82479_,
            placement.surfacePosition().f_82480_ - ACT4_V_HIT_STAND_BURIED_DEPTH,
            placement.surfacePosition().f_82481_);
        stand.m_146867_();
        faceRemoteRushTarget(stand, target);
        stand.setActionState(StandActionState.TUSK_ACT4_V_BARRAGE);
        stand.setVisuallyHidden(false);
        ModNetwork.sendTuskAct4VHitSequenceToTracking(
            owner, target, stand, cinematicHole, ACT4_V_HIT_EXECUTION_END_TICK);
        TuskSoundManager.playAct4VHit(owner, target);
        return true;
    }

    private static void tickAct4VRemoteRush(ServerPlayer owner, TuskRuntime.State state) {
        // While a hit sequence runs it owns the tick; the normal V rush chase and hit logic is
        // skipped.
        if (state.act4VHitSequenceActive) {
            tickAct4VHitSequence(owner, state);
            return;
        }
        isAct4VRemoteRushShotActive(owner, state); // maintain shot-entity validity
        if (state.act4VRemoteRushArmed && (state.act4VRemoteRushProjectile != null || state.act4VRemoteRushHole != null)
                && state.act4VRemoteRushAwaitTicks > 0) {
            state.act4VRemoteRushAwaitTicks--;
            if (state.act4VRemoteRushAwaitTicks <= 0) {
                cancelAct4VRemoteRush(owner, state);
                return;
            }
        }
        if (state.act4VRushTicks <= 0 || state.act4VRemoteRushTarget == null) return;
        LivingEntity target = findLivingByUuid(owner.m_284548_(), state.act4VRemoteRushTarget);
        AbstractStandEntity stand = StandManager.findOwnedStand(owner);
        if (target == null || !target.m_6084_()
                || !(stand instanceof TuskStandEntity tuskStand)
                || !tuskStand.isRemoteRushPositioned()) {
            cancelAct4VRemoteRush(owner, state);
            return;
        }

        Vec3 standPos = tuskStand.m_20182_();
        Vec3 chaseDir = target.m_20182_().m_82546_(standPos).m_82542_(1.0, 0.0, 1.0);
        if (chaseDir.m_82556_() <= 1.0E-8) chaseDir = owner.m_20252_(1.0F).m_82542_(1.0, 0.0, 1.0);
        if (chaseDir.m_82556_() <= 1.0E-8) chaseDir = new Vec3(0.0, 0.0, 1.0);
        chaseDir = chaseDir.m_82541_();
        Vec3 desiredPos = target.m_20182_().m_82546_(chaseDir.m_82490_(0.78D));
        Vec3 delta = desiredPos.m_82546_(standPos);
        if (delta.m_82556_() > 0.09D) delta = delta.m_82541_().m_82490_(0.30D);
        Vec3 nextPos = standPos.m_82549_(delta);
        state.act4VRemoteRushPosition = nextPos;

        tuskStand.m_6034_(nextPos.f_82479_, nextPos.f_82480_, nextPos.f_82481_);
        faceRemoteRushTarget(tuskStand, target);
        if (state.act4VRushTicks % 1 == 0) {
            TheWorldCombatHandler.executeRushHit(owner, false, 1.1f);
        }
        state.act4VRushTicks--;
        if (state.act4VRushTicks <= 0) cancelAct4VRemoteRush(owner, state);
    }

    private static void tickAct4VHitSequence(ServerPlayer owner, TuskRuntime.State state) {
        int age = state.act4VHitSequenceTicks;
        LivingEntity target = findLivingByUuid(owner.m_284548_(), state.act4VRemoteRushTarget);
        AbstractStandEntity abstractStand = StandManager.findOwnedStand(owner);
        TuskStandEntity stand = abstractStand instanceof TuskStandEntity tuskStand ? tuskStand : null;
        // Before ACT4_V_HIT_END_TICK the stand must still be present and positioned; after it the
        // stand is released, so only the owner and victim need to be alive.
        if (!owner.m_6084_() || target == null || !target.m_6084_()
                || (age < ACT4_V_HIT_END_TICK && (stand == null || !stand.isRemoteRushPositioned()))) {
            cancelAct4VRemoteRush(owner, state);
            return;
        }
        // Once the execution phase ends the victim is force-killed and all V rush state is torn
        // down in the same tick.
        if (age >= ACT4_V_HIT_EXECUTION_END_TICK) {
            forceKillAct4VVictim(owner, target);
            cancelAct4VRemoteRush(owner, state);
            return;
        }

        if (age >= ACT4_V_HIT_END_TICK && !state.act4VHitCinematicFinished) {
            finishAct4VHitCinematicOwnerPhase(owner, state, stand);
        }

        lockAct4VHitVictim(target, state, age);
        if (stand != null && age < ACT4_V_HIT_END_TICK) {
            // The rise eases from buried to surface over ticks 0..ACT4_V_HIT_BARRAGE_START_TICK;
            // Math.max guards against a zero start tick. With start 73 and depth 2.35, at tick 36
            // the phase is about 0.5 and the stand sits about 1.17 below the surface.
            float risePhase = smoothStep(Mth.m_14036_(
                (float) age / Math.max(1, ACT4_V_HIT_BARRAGE_START_TICK), 0.0F, 1.0F));
            Vec3 surface = state.act4VHitStandSurfacePosition;
            double standY = surface.f_82480_ - ACT4_V_HIT_STAND_BURIED_DEPTH * (1.0D - risePhase);
            state.act4VRemoteRushPosition = new Vec3(surface.f_82479_, standY, surface.f_82481_);
            stand.m_6034_(surface.f_82479_, standY, surface.f_82481_);
            stand.m_20256_(Vec3.f_82478_);
            faceRemoteRushTarget(stand, target);
        }

        // The owner's final animation is sent exactly once, on the tick the barrage begins.
        if (age == ACT4_V_HIT_BARRAGE_START_TICK) {
            ModNetwork.sendPlayerAnimationToTracking(owner, "tusk_act_4_last");
        }
        if (age >= ACT4_V_HIT_BARRAGE_START_TICK && age < ACT4_V_HIT_END_TICK) {
            float hitDamage = Math.max(0.0F, ACT4_V_HIT_DAMAGE_PER_TICK);
            float minimumRetainedHealth = Math.max(0.01F, ACT4_V_HIT_NONLETHAL_MIN_HEALTH);
            // Damage lands only if it leaves the victim above the floor. With 0.1 damage and a 0.5
            // floor, a hit needs more than 0.6 health; below 0.5 health is raised back to 0.5,
            // capped at max health.
            if (hitDamage > 0.0F && target.m_21223_() > minimumRetainedHealth + hitDamage) {
                // Clear hurt cooldowns so every tick's small hit lands, but only while the
                // victim stays above the non-lethal health floor.
                target.f_19802_ = 0;
                target.f_20916_ = 0;
                target.m_6469_(owner.m_269291_().m_269075_(owner), hitDamage);
            } else if (target.m_21223_() < minimumRetainedHealth) {
                target.m_21153_(Math.min(target.m_21233_(), minimumRetainedHealth));
            }
            // Hurt cooldowns are cleared every barrage tick, including ticks where no damage was
            // dealt, and the victim is locked again after the hurt call.
            target.f_19802_ = 0;
            target.f_20916_ = 0;
            lockAct4VHitVictim(target, state, age);
        }
        state.act4VHitSequenceTicks++;
    }

    private static void finishAct4VHitCinematicOwnerPhase(
            ServerPlayer owner, TuskRuntime.State state,
            TuskStandEntity stand) {
        // Set first so this phase runs only once even if the stand is missing.
        state.act4VHitCinematicFinished = true;
        ModNetwork.sendPlayerAnimationToTracking(owner, "tusk_act_4_sequence_stop");
        if (stand == null) return;
        stand.setAct4VReadyPositioned(false);
        stand.setRemoteRushPositioned(false);
        stand.setVisuallyHidden(false);
        if (stand.getActionState() == StandActionState.TUSK_ACT4_V_BARRAGE) stand.setActionState(StandActionState.IDLE);
        if (stand.getAct() == 4) stand.restartSummonPresentation();
    }

}
