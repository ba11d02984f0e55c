package com.sysaro.mod.stand.tusk;

import com.sysaro.mod.entity.TuskRotationHoleEntity;
import com.sysaro.mod.network.ModNetwork;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TuskCombatHandler {

    private record WormholeSurface(Vec3 position, Vec3 normal, int color) {}

    private record Act3HandAttachment(Vec3 position, Vec3 normal) {}

    private static void beginAct3HandWormhole(ServerPlayer player, TuskRuntime.State runtime) {
        // Refuses to start while another wormhole, aiming or a conflicting hold is in progress;
        // the player must be grounded or mounted, since the exit hole is cast onto the floor
        // below.
        if (runtime.act3HandWormholeActive || runtime.wormholePhase != 0 || runtime.act3PrimaryAiming
                || runtime.held[1] || runtime.held[2] || !(player.m_20159_() || player.m_20096_())) {
            return;
        }
        TuskData.FiringArm firingArm = TuskData.getActiveFiringArm(player);
        if (firingArm == TuskData.FiringArm.NONE) {
            return;
        }
        boolean firingRight = firingArm == TuskData.FiringArm.RIGHT;
        Act3HandAttachment entryAttachment = act3HandAttachment(player, runtime, firingRight);
        Vec3 forward = horizontalAim(runtime, player);
        // The exit hole is probed 0.72 blocks ahead of the feet along the horizontal aim; if
        // nothing usable is found there, the general initial surface search is tried before giving
        // up.
        WormholeSurface floorSurface = findAct3HandGroundSurface(player,
                player.m_20182_().m_82549_(forward.m_82490_(0.72D)));
        if (floorSurface == null) {
            floorSurface = findInitialWormholeSurface(player);
        }
        if (floorSurface == null) {
            return;
        }
        TuskRotationHoleEntity entryHole = spawnWormholeHole(player, entryAttachment.position(), player,
                entryAttachment.normal(), 4, floorSurface.color());
        TuskRotationHoleEntity exitHole = spawnWormholeHole(player, floorSurface.position(), floorSurface.normal(),
                5, floorSurface.color());
        // Both holes must exist together; if only one spawned it is discarded so no orphaned half
        // of the pair stays in the world.
        if (entryHole == null || exitHole == null) {
            if (entryHole != null) entryHole.m_146870_();
            if (exitHole != null) exitHole.m_146870_();
            return;
        }
        entryHole.configureAct3Hand(firingRight);
        exitHole.configureAct3Hand(firingRight);
        runtime.act3HandWormholeActive = true;
        runtime.act3HandWormholeReleasing = false;
        runtime.act3HandWormholeRight = firingRight;
        // Shot counters stay zero until release, when the volley size is fixed from the nails on
        // the chosen arm.
        runtime.act3HandWormholeShotsRemaining = 0;
        runtime.act3HandWormholeShotIntervalTicks = 0;
        runtime.act3HandWormholeReleaseTicks = 0;
        runtime.act3HandWormholeEntryHole = entryHole.m_20148_();
        runtime.act3HandWormholeExitHole = exitHole.m_20148_();
        runtime.act3HandWormholeTarget = null;
        // The surface position and normal are read back from the spawned hole, not from the
        // raycast, so they match wherever the entity actually settled.
        runtime.act3HandWormholeSurfacePosition = exitHole.m_20182_();
        runtime.act3HandWormholeSurfaceNormal = exitHole.getSurfaceNormal();
        TuskSoundManager.playAct2NailCue(player);
        runtime.armAnimationRestoreTicks = 0;
        stopAct1ArmAnimation(player);
        ModNetwork.sendPlayerAnimationToTracking(player,
                player.m_20159_() ? "__jojo_stop_player_animation__" : "tusk_idle");
        TuskManager.sendSync(player);
    }

    private static void releaseAct3HandWormhole(ServerPlayer player, TuskRuntime.State runtime) {
        // A repeat release, or one with no wormhole, only clears the arm animation, and only when
        // no restore countdown is pending and no hand wormhole is active.
        if (!runtime.act3HandWormholeActive || runtime.act3HandWormholeReleasing) {
            if (runtime.armAnimationRestoreTicks <= 0 && !runtime.act3HandWormholeActive) {
                stopAct1ArmAnimation(player);
            }
            return;
        }
        TuskData.FiringArm arm = runtime.act3HandWormholeRight
                ? TuskData.FiringArm.RIGHT : TuskData.FiringArm.LEFT;
        runtime.act3HandWormholeReleasing = true;
        // At most 5 shots, limited by the nails on the wormhole's arm; with 3 nails left the
        // volley is 3 shots.
        runtime.act3HandWormholeShotsRemaining = Math.min(5,
                TuskData.getNailsForArm(player, arm));
        // The first shot waits 4 ticks after release; later shots are 1 tick apart.
        runtime.act3HandWormholeShotIntervalTicks = 4;
        runtime.act3HandWormholeReleaseTicks = 0;
        TuskRotationHoleEntity exitHole = resolveWormholeHole(player, runtime.act3HandWormholeExitHole);
        if (exitHole != null && exitHole.isAct3HandExitHole()) {
            exitHole.setAct3HandReleased(true);
            LivingEntity target = findAct3HeartTarget(player,
                    act3CameraAimOrigin(player, runtime), runtime.aimDirection);
            runtime.act3HandWormholeTarget = target == null ? null : target.m_20148_();
        }
        // With no nails the volley is skipped and the 10-tick linger starts at once, so
        // tickAct3HandWormhole closes the holes on its next pass.
        if (runtime.act3HandWormholeShotsRemaining <= 0) {
            runtime.act3HandWormholeReleaseTicks = 10;
        }
    }

    private static void tickAct3HandWormhole(ServerPlayer player, TuskRuntime.State runtime, int act,
                                             boolean usableTusk, boolean combatMode) {
        if (!runtime.act3HandWormholeActive) return;
        // Leaving Act 3, losing the usable stand, leaving combat mode or dying interrupts the
        // technique immediately.
        if (act != 3 || !usableTusk || !combatMode || !player.m_6084_()) {
            finishAct3HandWormhole(player, runtime, true);
            return;
        }
        TuskRotationHoleEntity entryHole = resolveWormholeHole(player, runtime.act3HandWormholeEntryHole);
        TuskRotationHoleEntity exitHole = resolveWormholeHole(player, runtime.act3HandWormholeExitHole);
        // Either hole vanishing or losing its hand role also ends the technique, so shots never
        // fire from a missing exit.
        if (entryHole == null || !entryHole.isAct3HandEntryHole()
                || exitHole == null || !exitHole.isAct3HandExitHole()) {
            finishAct3HandWormhole(player, runtime, true);
            return;
        }
        Act3HandAttachment attachment = act3HandAttachment(player, runtime, runtime.act3HandWormholeRight);
        // The entry hole is re-anchored to the arm every tick so it follows the moving body.
        entryHole.updateAct3HeadAttachment(player, attachment.position(), attachment.normal());
        if (!runtime.act3HandWormholeReleasing) {
            // Releasing held slot 3 triggers the volley; while it is held, the exit hole slides
            // across the surface at 0.24 per tick following the aim.
            if (!runtime.held[3]) {
                releaseAct3HandWormhole(player, runtime);
                return;
            }
            exitHole.moveAct3HandAcrossSurface(runtime.aimDirection, 0.24D);
            runtime.act3HandWormholeSurfacePosition = exitHole.m_20182_();
            runtime.act3HandWormholeSurfaceNormal = exitHole.getSurfaceNormal();
            return;
        }
        if (runtime.act3HandWormholeShotsRemaining > 0) {
            if (runtime.act3HandWormholeShotIntervalTicks > 0) {
                runtime.act3HandWormholeShotIntervalTicks--;
                return;
            }
            TuskData.FiringArm arm = runtime.act3HandWormholeRight
                    ? TuskData.FiringArm.RIGHT : TuskData.FiringArm.LEFT;
            Vec3 normal = exitHole.getSurfaceNormal();
            // Nails start 0.32 blocks off the surface along its normal so they do not spawn inside
            // the block.
            Vec3 origin = exitHole.getSmoothedAct3SurfacePosition(1.0F).m_82549_(normal.m_82490_(0.32D));
            // A near-zero aim vector cannot be normalised, so the player's look vector is used
            // instead.
            Vec3 cameraDirection = runtime.aimDirection.m_82556_() > 1.0E-8D
                    ? runtime.aimDirection.m_82541_() : player.m_20252_(1.0F).m_82541_();
            LivingEntity guidedTarget = findLivingByUuid(player.m_284548_(), runtime.act3HandWormholeTarget);
            // A target that died or became invalid mid-volley is replaced by a fresh search along
            // the current camera aim.
            if (!isValidWormholeTarget(player, guidedTarget)) {
                guidedTarget = findAct3HeartTarget(player,
                        act3CameraAimOrigin(player, runtime), cameraDirection);
                runtime.act3HandWormholeTarget = guidedTarget == null ? null : guidedTarget.m_20148_();
            }
            // The launch direction is adjusted against the surface normal so unguided nails do not
            // fly into the surface they leave from.
            Vec3 launchDirection = surfaceSafeAct3LaunchDirection(cameraDirection, normal);
            Vec3 launchTarget = origin.m_82549_(launchDirection.m_82490_(48.0D));
            Vec3 guidedLaunchTarget = guidedTarget == null
                    ? launchTarget : heartAimPoint(guidedTarget);
            boolean fired = fireNail(player, 3, 2, 7.5F, true, 1,
                    0.5F, guidedLaunchTarget, false, arm, origin, guidedTarget);
            // A failed shot ends the volley rather than retrying, so an empty arm cannot stall the
            // sequence.
            if (!fired) {
                runtime.act3HandWormholeShotsRemaining = 0;
            } else {
                runtime.act3HandWormholeShotsRemaining--;
                runtime.act3HandWormholeShotIntervalTicks = 1;
            }
            return;
        }
        // After the last shot the holes linger 10 ticks before closing normally.
        runtime.act3HandWormholeReleaseTicks++;
        if (runtime.act3HandWormholeReleaseTicks >= 10) {
            finishAct3HandWormhole(player, runtime, false);
        }
    }

    private static void finishAct3HandWormhole(ServerPlayer player, TuskRuntime.State runtime,
                                               boolean interrupted) {
        // Safe to call repeatedly; only the first call after activation collapses holes and resets
        // state.
        if (!runtime.act3HandWormholeActive) return;
        collapseWormholeHole(player, runtime.act3HandWormholeEntryHole);
        collapseWormholeHole(player, runtime.act3HandWormholeExitHole);
        runtime.act3HandWormholeActive = false;
        runtime.act3HandWormholeReleasing = false;
        runtime.act3HandWormholeShotsRemaining = 0;
        runtime.act3HandWormholeShotIntervalTicks = 0;
        runtime.act3HandWormholeReleaseTicks = 0;
        runtime.act3HandWormholeEntryHole = null;
        runtime.act3HandWormholeExitHole = null;
        runtime.act3HandWormholeTarget = null;
        stopAct1ArmAnimation(player);
        // A dead player gets no animation packet, but the sync still goes out so clients clear the
        // wormhole.
        if (player.m_6084_()) {
            ModNetwork.sendPlayerAnimationToTracking(player,
                    player.m_20159_() ? "__jojo_stop_player_animation__" : "tusk_idle");
        }
        TuskManager.sendSync(player);
    }

    private static Act3HandAttachment act3HandAttachment(ServerPlayer player,
                                                         TuskRuntime.State runtime,
                                                         boolean rightArm) {
        Vec3 palm = act1PalmPosition(player, runtime, rightArm);
        // Fresh arm-midpoint anchors reported for this arm take priority; otherwise the midpoint
        // is estimated from body yaw.
        if (hasFreshAct3ArmMidpointAnchors(player, runtime)) {
            Vec3 exactMidpoint = rightArm
                    ? runtime.act3RightArmMidpoint : runtime.act3LeftArmMidpoint;
            Vec3 exactNormal = rightArm
                    ? runtime.act3RightArmMidpointNormal : runtime.act3LeftArmMidpointNormal;
            if (isValidAct3ArmMidpointNormal(exactNormal)) {
                return new Act3HandAttachment(exactMidpoint, exactNormal.m_82541_());
            }
        }

        // The fallback shoulder sits 1.46 above the feet and 0.31 to the side of the body; the
        // attachment point is 0.221875 from the palm toward that shoulder.
        float bodyYaw = player.f_20883_ * ((float)Math.PI / 180.0F);
        Vec3 bodyForward = new Vec3(
                -Mth.m_14031_(bodyYaw), 0.0D, Mth.m_14089_(bodyYaw));
        Vec3 bodyRight = bodyForward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        Vec3 shoulder = player.m_20182_()
                .m_82520_(0.0D, 1.46D, 0.0D)
                .m_82549_(bodyRight.m_82490_(rightArm ? 0.31D : -0.31D));
        Vec3 towardShoulder = shoulder.m_82546_(palm);
        // If palm and shoulder coincide the direction is undefined, so straight up is used.
        Vec3 normal = towardShoulder.m_82556_() > 1.0E-8D
                ? towardShoulder.m_82541_()
                : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 exactArmMidpoint = palm.m_82549_(
                normal.m_82490_(0.221875D));
        return new Act3HandAttachment(exactArmMidpoint, normal);
    }

    private static WormholeSurface findAct3HandGroundSurface(ServerPlayer player,
                                                             Vec3 desiredPosition) {
        // Mounted players sit higher, so the ray reaches further both up (1.8 against 1.1) and
        // down (4.75 against 2.25).
        double upwardProbe = player.m_20159_()
                ? 1.8D
                : 1.1D;
        double downwardProbe = player.m_20159_()
                ? 4.75D
                : 2.25D;
        Vec3 start = desiredPosition.m_82520_(0.0D, upwardProbe, 0.0D);
        Vec3 end = desiredPosition.m_82520_(0.0D, -downwardProbe, 0.0D);
        BlockHitResult result = player.m_9236_().m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (result.m_6662_() != HitResult.Type.BLOCK) {
            return null;
        }
        Vec3 normal = Vec3.m_82528_(result.m_82434_().m_122436_());
        // Only faces whose normal points at least 0.75 upward count as floor; walls and ceilings
        // are rejected.
        if (normal.f_82480_ < 0.75D) {
            return null;
        }
        BlockState state = player.m_9236_().m_8055_(result.m_82425_());
        // The alpha byte of the map colour is masked off; blocks with no map colour fall back to a
        // fixed tint.
        int color = state.m_284242_(player.m_9236_(), result.m_82425_()).f_283871_ & 0x00FFFFFF;
        if (color == 0) {
            color = 0x786F62;
        }
        return new WormholeSurface(result.m_82450_(), normal, color);
    }

    public static boolean beginAct3Evolution(ServerPlayer player, Vec3 impact, boolean firingRight) {
        // Evolution needs Act 2 active with Act 3 reachable and health at or below 30% of max.
        if (player == null || TuskData.getUnlockedAct(player) < 2
                || TuskData.getCurrentAct(player) != 2
                || player.m_21223_() > player.m_21233_() * 0.3F || impact == null) {
            return false;
        }
        // The impact must be within 4 blocks (squared distance 16), with the player on foot and
        // grounded.
        if (player.m_20238_(impact) > 16.0D
                || !player.m_20096_() || player.m_20159_()) {
            return false;
        }
        TuskRuntime.State runtime = TuskRuntime.state(player);
        if (runtime.wormholePhase != 0 || runtime.act3PrimaryAiming || runtime.held[1]
                || runtime.held[3] || findInitialWormholeSurface(player) == null
                || !TuskManager.unlockAndSelectAct3(player)) {
            return false;
        }
        TuskSoundManager.stopAct2NailCue(player);
        TuskData.FiringArm firingArm = firingRight
                ? TuskData.FiringArm.RIGHT : TuskData.FiringArm.LEFT;
        // The arm that fired the evolving nail is passed in so no second nail is consumed.
        if (!beginWormholeTravel(player, runtime, firingArm)) {
            return false;
        }
        // Set after the travel starts because beginWormholeTravel clears this flag.
        runtime.wormholeEvolutionShiftHold = true;
        return true;
    }

    private static boolean beginWormholeTravel(ServerPlayer player, TuskRuntime.State runtime) {
        return beginWormholeTravel(player, runtime, null);
    }

    private static boolean beginWormholeTravel(ServerPlayer player, TuskRuntime.State runtime,
                                               TuskData.FiringArm spentFiringArm) {
        if (runtime.wormholePhase != 0 || runtime.act3PrimaryAiming || runtime.held[1]
                || runtime.held[3] || !player.m_20096_() || player.m_20159_()) {
            return false;
        }
        WormholeSurface surface = findInitialWormholeSurface(player);
        if (surface == null) {
            return false;
        }
        // Without a pre-spent arm a nail is consumed here; NONE means no nail was available and
        // nothing changes.
        TuskData.FiringArm firingArm = spentFiringArm == null
                ? TuskData.consumeNail(player) : spentFiringArm;
        if (firingArm == TuskData.FiringArm.NONE) {
            return false;
        }
        runtime.wormholePhase = 1;
        runtime.wormholePhaseTicks = 0;
        runtime.wormholeDoingTicks = 0;
        runtime.wormholeShotsRemaining = 0;
        runtime.wormholeShotIntervalTicks = 0;
        runtime.wormholeTimedOut = false;
        runtime.wormholeHeadShotRight = firingArm == TuskData.FiringArm.RIGHT;
        // Anchor ticks are reset so stale anchors from earlier sessions are never treated as
        // fresh.
        runtime.act1PalmAnchorTick = Long.MIN_VALUE;
        runtime.act3ArmMidpointAnchorTick = Long.MIN_VALUE;
        runtime.act3HeadAnchorTick = Long.MIN_VALUE;
        runtime.wormholeHeadHoleSpawned = false;
        runtime.wormholeVolleyAnimationInitialized = false;
        runtime.wormholeEvolutionShiftHold = false;
        runtime.wormholeSurfacePosition = surface.position;
        runtime.wormholeSurfaceNormal = surface.normal;
        runtime.wormholeExitPosition = player.m_20182_();
        runtime.wormholeSurfaceColor = surface.color;
        runtime.wormholeTravelHole = null;
        runtime.wormholeHeadHole = null;
        runtime.wormholeTarget = null;
        // Invisibility, no-physics and no-gravity are saved so exit can restore exactly what the
        // player had.
        runtime.wormholeSavedInvisible = player.m_20145_();
        runtime.wormholeSavedNoPhysics = player.f_19794_;
        runtime.wormholeSavedNoGravity = player.m_20068_();
        runtime.armAnimationRestoreTicks = 0;
        stopAct1ArmAnimation(player);
        // Dismounts the player before the travel.
        player.m_8127_();
        maintainWormholeProtection(player, runtime, false);
        ModNetwork.sendPlayerAnimationToTracking(player,
                TuskAnimationNames.act3Ready(runtime.wormholeHeadShotRight));
        TuskSoundManager.playWormholeOpen(player, surface.position);
        syncWormholePresentation(player, runtime);
        TuskManager.sendSync(player);
        return true;
    }

    private static void requestEndWormholeTravel(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.wormholePhase != 2) return;
        beginWormholeExit(player, runtime, false);
    }

    private static void tickWormholeTravel(ServerPlayer player, TuskRuntime.State runtime,
                                           int act, boolean usableTusk, boolean combatMode) {
        if (runtime.wormholePhase == 0) return;
        if (!player.m_6084_()) {
            finishWormholeImmediately(player, runtime);
            return;
        }
        if (runtime.wormholePhase == 1) {
            tickWormholeReady(player, runtime);
            return;
        }
        if (runtime.wormholePhase == 2) {
            if (act != 3 || !usableTusk || !combatMode || !isWormholeHoldActive(player, runtime)) {
                beginWormholeExit(player, runtime, false);
                return;
            }
            tickWormholeDoing(player, runtime);
            return;
        }
        if (runtime.wormholePhase == 3) {
            tickWormholeExit(player, runtime);
        }
    }

    private static void tickWormholeReady(ServerPlayer player, TuskRuntime.State runtime) {
        runtime.wormholePhaseTicks++;
        // The player is pinned to the entry spot while the ready animation plays.
        player.m_6021_(runtime.wormholeExitPosition.f_82479_,
                runtime.wormholeExitPosition.f_82480_, runtime.wormholeExitPosition.f_82481_);
        maintainWormholeProtection(player, runtime, runtime.wormholePhaseTicks >= 54);
        syncWormholePresentation(player, runtime);
        // From tick 30 the head hole waits for fresh palm and head anchors, but by tick 58 it
        // spawns with fallback positions so phase 1 always ends at tick 60.
        if (runtime.wormholePhaseTicks >= 30 && !runtime.wormholeHeadHoleSpawned) {
            boolean exactAnchorsReady =
                    hasFreshAct1PalmAnchor(player, runtime, runtime.wormholeHeadShotRight)
                            && hasFreshAct3HeadAnchor(player, runtime, runtime.wormholeHeadShotRight);
            boolean forceFallback = runtime.wormholePhaseTicks >= 58;
            if (exactAnchorsReady || forceFallback) {
                TuskRotationHoleEntity travelHole = ensureWormholeTravelHole(player, runtime);
                if (travelHole == null) {
                    finishWormholeImmediately(player, runtime);
                    return;
                }
                spawnWormholeHeadEffect(player, runtime);
            }
        }
        if (runtime.wormholeHeadHoleSpawned) updateWormholeHeadAttachment(player, runtime);
        if (runtime.wormholePhaseTicks < 60) return;
        collapseWormholeHole(player, runtime.wormholeHeadHole);
        runtime.wormholeHeadHole = null;
        runtime.wormholePhase = 2;
        runtime.wormholePhaseTicks = 0;
        runtime.wormholeDoingTicks = 0;
        maintainWormholeProtection(player, runtime, true);
        ModNetwork.sendPlayerAnimationToTracking(player, "tusk_act3_x_doing");
        // If the hold was already released during the 60-tick ready phase, travel ends at once.
        if (!isWormholeHoldActive(player, runtime)) beginWormholeExit(player, runtime, false);
    }

    private static void tickWormholeDoing(ServerPlayer player, TuskRuntime.State runtime) {
        TuskRotationHoleEntity travelHole = ensureWormholeTravelHole(player, runtime);
        if (travelHole == null) {
            beginWormholeExit(player, runtime, false);
            return;
        }
        travelHole.moveAct3AcrossSurface(runtime.wormholeForwardInput, runtime.wormholeLeftInput,
                runtime.aimDirection, 0.32D);
        runtime.wormholeSurfacePosition = travelHole.m_20182_();
        runtime.wormholeSurfaceNormal = travelHole.getSurfaceNormal();
        // The player is moved to a hidden position by the hole each tick so the server position
        // tracks the hole while the player is concealed.
        Vec3 hiddenPosition = hiddenWormholePlayerPosition(player,
                runtime.wormholeSurfacePosition, runtime.wormholeSurfaceNormal);
        player.m_6021_(hiddenPosition.f_82479_, hiddenPosition.f_82480_, hiddenPosition.f_82481_);
        maintainWormholeProtection(player, runtime, true);
        syncWormholePresentation(player, runtime);
        runtime.wormholeDoingTicks++;
        // Travel is capped at 160 ticks; hitting the cap marks the exit as timed out.
        if (runtime.wormholeDoingTicks >= 160) {
            beginWormholeExit(player, runtime, true);
        }
    }

    private static void beginWormholeExit(ServerPlayer player, TuskRuntime.State runtime,
                                          boolean timedOut) {
        // Ignored when idle or already exiting, so the exit setup runs once.
        if (runtime.wormholePhase == 3 || runtime.wormholePhase == 0) return;
        // A timed-out exit with at least 5 nails fires an automatic 5-shot volley at the nearest
        // target; otherwise the exit is plain.
        LivingEntity target = timedOut && TuskData.getTotalNails(player) >= 5
                ? findNearestWormholeTarget(player) : null;
        boolean automaticVolley = target != null;
        runtime.wormholePhase = 3;
        runtime.wormholePhaseTicks = 0;
        runtime.wormholeTimedOut = automaticVolley;
        runtime.wormholeShotsRemaining = automaticVolley ? 5 : 0;
        runtime.wormholeShotIntervalTicks = 0;
        runtime.wormholeVolleyAnimationInitialized = false;
        runtime.wormholeEvolutionShiftHold = false;
        runtime.wormholeTarget = target == null ? null : target.m_20148_();
        runtime.wormholeExitPosition = findWormholeExitPosition(player,
                runtime.wormholeSurfacePosition, runtime.wormholeSurfaceNormal);
        // Saved flags are restored before teleporting so the player re-enters with normal physics
        // and visibility.
        restoreWormholePlayerState(player, runtime);
        player.m_6021_(runtime.wormholeExitPosition.f_82479_,
                runtime.wormholeExitPosition.f_82480_, runtime.wormholeExitPosition.f_82481_);
        player.m_6210_();
        player.m_20256_(Vec3.f_82478_);
        // Fall distance and velocity are cleared so the exit never deals fall damage or carries
        // momentum.
        player.f_19789_ = 0.0F;
        player.f_19864_ = true;
        if (automaticVolley) {
            boolean rightArm = nextAct1VolleyArmIsRight(player);
            ModNetwork.sendPlayerAnimationToTracking(player,
                    TuskAnimationNames.act3ShootExit(rightArm));
        } else {
            ModNetwork.sendPlayerAnimationToTracking(player, "tusk_act3_x_done");
        }
        syncWormholePresentation(player, runtime);
    }

    private static void tickWormholeExit(ServerPlayer player, TuskRuntime.State runtime) {
        runtime.wormholePhaseTicks++;
        player.m_6021_(runtime.wormholeExitPosition.f_82479_,
                runtime.wormholeExitPosition.f_82480_, runtime.wormholeExitPosition.f_82481_);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        syncWormholePresentation(player, runtime);
        if (runtime.wormholeTimedOut) tickWormholeExitVolley(player, runtime);
        // Volley exits last 54 ticks to fit the shots; plain exits last 26.
        int exitDuration = runtime.wormholeTimedOut
                ? 54
                : 26;
        if (runtime.wormholePhaseTicks >= exitDuration) {
            finishWormholeExit(player, runtime);
        }
    }

}
