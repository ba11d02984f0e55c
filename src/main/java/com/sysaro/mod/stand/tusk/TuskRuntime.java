/*
 * Keeps mutable Tusk state for each player in one static map, keyed by the UUID each ServerPlayer
 * returns from m_20148_. The state method creates a blank State on the first request and returns
 * that same instance afterwards, so every caller reading or writing a player's fields shares one
 * object. The clear method drops the entry, and the next state call then starts again from the
 * field defaults. State holds only public fields and no logic: counters, flags, positions, tick
 * stamps and entity UUIDs that other code updates between ticks.
 */
package com.sysaro.mod.stand.tusk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class TuskRuntime {
    /**
     * Shared by all players and never pruned here. An entry lives from the first state call for a
     * UUID until clear removes it.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private TuskRuntime() {
    }

    /**
     * Uses computeIfAbsent, so repeated calls for the same player return the same State, and field
     * changes are seen on the next call. The player must be non-null, because m_20148_ is called
     * on it directly, unlike in clear.
     */
    public static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), ignored -> new State());
    }

    /**
     * Null players are ignored, and removing an absent UUID does nothing, so calling this twice is
     * harmless. After removal, every field goes back to its declared default on the next state
     * call.
     */
    public static void clear(ServerPlayer player) {
        if (player != null) {
            STATES.remove(player.m_20148_());
        }
    }

    /**
     * Fields are public and mutable with no validation. Int counters start at 0, flags start false
     * and UUID fields start null. Vec3 fields start at the values assigned below.
     */
    public static final class State {
        public boolean staleGravityRecoveryChecked;
        /**
         * Fixed at six slots, so valid indices are 0 through 5. All slots start false.
         */
        public final boolean[] held = new boolean[6];
        /**
         * Starts at Long.MIN_VALUE, so a fresh State only matches a game time of Long.MIN_VALUE in
         * the same-tick check of TuskSoundManager.playSummon. That method writes
         * lastSummonSoundAct and lastSummonSoundIncludedActCall together with this field.
         */
        public long lastSummonSoundTick = Long.MIN_VALUE;
        public int lastSummonSoundAct;
        public boolean lastSummonSoundIncludedActCall;

        public int rightRegenTicks;
        public int leftRegenTicks;
        public boolean herbalTeaActive;
        public int herbalTeaTicks;
        public int herbalTeaStage;

        public int act1PrimaryCooldownTicks;
        public int act1VolleyCooldownTicks;
        public int act1GlideCooldownTicks;
        public long act1PrimaryCooldownEndTick;
        public long act1VolleyCooldownEndTick;
        public long act1GlideCooldownEndTick;
        public int act2PrimaryCooldownTicks;
        public int act2VolleyCooldownTicks;
        public long act2PrimaryCooldownEndTick;
        public long act2VolleyCooldownEndTick;
        public boolean act1PrimaryAiming;
        public boolean act1VolleyActive;
        public boolean act1VolleyUsed;
        public int act1VolleyIntervalTicks;
        public int act1VolleyPalmWarmupTicks;
        public boolean act1VolleyAnimationInitialized;
        public boolean act1VolleyAnimationRight;
        public boolean act2PrimaryAiming;
        public boolean act2VolleyActive;
        public boolean act2VolleyUsed;
        public int act2VolleyIntervalTicks;
        public int act2VolleyPalmWarmupTicks;
        public boolean act2VolleyAnimationInitialized;
        public boolean act2VolleyAnimationRight;
        public boolean act1GlideActive;
        public int act1GlideTicks;
        public boolean act1GlideClimbingWall;
        public int act1GlideUnsupportedTicks;
        public int act1GlideWallExitCarryTicks;
        public int act1GlideStepUpTicks;
        public Vec3 act1GlideWallDirection = Vec3.f_82478_;
        public Vec3 act1GlideStepDirection = Vec3.f_82478_;
        public int armAnimationRestoreTicks;

        public boolean act3PrimaryAiming;
        public boolean act3HandWormholeActive;
        public boolean act3HandWormholeReleasing;
        public boolean act3HandWormholeRight;
        public int act3HandWormholeShotsRemaining;
        public int act3HandWormholeShotIntervalTicks;
        public int act3HandWormholeReleaseTicks;
        public Vec3 act3HandWormholeSurfacePosition = Vec3.f_82478_;
        /**
         * The default normal is the unit vector (0, 1, 0), pointing along +Y. The position fields
         * instead start at Vec3.f_82478_.
         */
        public Vec3 act3HandWormholeSurfaceNormal = new Vec3(0.0, 1.0, 0.0);
        /**
         * These UUIDs, like the others below, stay null until assigned.
         */
        public UUID act3HandWormholeEntryHole;
        public UUID act3HandWormholeExitHole;
        public UUID act3HandWormholeTarget;

        public int wormholePhase;
        public int wormholePhaseTicks;
        public int wormholeDoingTicks;
        public int wormholeShotsRemaining;
        public int wormholeShotIntervalTicks;
        public boolean wormholeTimedOut;
        public boolean wormholeHeadShotRight;
        public boolean wormholeHeadHoleSpawned;
        public boolean wormholeVolleyAnimationInitialized;
        public boolean wormholeVolleyAnimationRight;
        public boolean wormholeEvolutionShiftHold;
        public boolean wormholeSavedInvisible;
        public boolean wormholeSavedNoPhysics;
        public boolean wormholeSavedNoGravity;
        public float wormholeForwardInput;
        public float wormholeLeftInput;
        public Vec3 wormholeSurfacePosition = Vec3.f_82478_;
        /**
         * Same +Y default as act3HandWormholeSurfaceNormal.
         */
        public Vec3 wormholeSurfaceNormal = new Vec3(0.0, 1.0, 0.0);
        public Vec3 wormholeExitPosition = Vec3.f_82478_;
        public int wormholeSurfaceColor = 0x786F62;
        public UUID wormholeHeadHole;
        public UUID wormholeTravelHole;
        public UUID wormholeTarget;

        public int rushTicks;
        public int syncTicker;
        public Vec3 aimStart = Vec3.f_82478_;
        public Vec3 aimDirection = Vec3.f_82478_;
        public Vec3 act1RightPalm = Vec3.f_82478_;
        public Vec3 act1LeftPalm = Vec3.f_82478_;
        /**
         * Like lastSummonSoundTick, the anchor tick fields start at Long.MIN_VALUE rather than 0,
         * so a fresh State carries no stamp equal to tick 0.
         */
        public long act1PalmAnchorTick = Long.MIN_VALUE;
        public Vec3 act3RightArmMidpoint = Vec3.f_82478_;
        public Vec3 act3RightArmMidpointNormal = Vec3.f_82478_;
        public Vec3 act3LeftArmMidpoint = Vec3.f_82478_;
        public Vec3 act3LeftArmMidpointNormal = Vec3.f_82478_;
        public long act3ArmMidpointAnchorTick = Long.MIN_VALUE;
        public Vec3 act3RightHead = Vec3.f_82478_;
        public Vec3 act3RightHeadNormal = Vec3.f_82478_;
        public Vec3 act3LeftHead = Vec3.f_82478_;
        public Vec3 act3LeftHeadNormal = Vec3.f_82478_;
        public long act3HeadAnchorTick = Long.MIN_VALUE;
        public boolean act4RemoteRushArmed;
        public int act4RemoteRushAwaitTicks;
        public UUID act4RemoteRushProjectile;
        public UUID act4RemoteRushHole;
        public UUID act4RemoteRushShotEntity;
        public int act4RemoteRushCooldownTicks;
        public UUID remoteRushTarget;
        public Vec3 remoteRushPosition = Vec3.f_82478_;
        public boolean act4BarrageActive;
        public int act4BarrageTicks;
        public int act4BarrageCooldownTicks;
        /**
         * The barrage lock is stored as three doubles rather than a Vec3, so it has no separate
         * unset marker. All three start at 0.0.
         */
        public double act4BarrageLockX;
        public double act4BarrageLockY;
        public double act4BarrageLockZ;

        public boolean act4VActive;
        public boolean act3ZAct4VBridge;
        public boolean act4VExplicitVInputSeen;
        public boolean act4VReleaseQueued;
        public int act4VTicks;
        public Vec3 act4VDashTarget = Vec3.f_82478_;
        public int act4VDashTicksRemaining;
        public float act4VLockedYaw;
        public UUID act4VHorse;
        public int act4VReleasePositionLockTicks;
        public Vec3 act4VReleaseLockPosition = Vec3.f_82478_;
        public boolean act4VRemoteRushArmed;
        public int act4VRemoteRushAwaitTicks;
        public UUID act4VRemoteRushProjectile;
        public UUID act4VRemoteRushHole;
        public UUID act4VRemoteRushShotEntity;
        public UUID act4VRemoteRushTarget;
        public Vec3 act4VRemoteRushPosition = Vec3.f_82478_;
        public int act4VRushTicks;
        public boolean act4VHitSequenceActive;
        public int act4VHitSequenceTicks;
        public boolean act4VHitCinematicFinished;
        public UUID act4VHitSequenceHole;
        public Vec3 act4VHitStandSurfacePosition = Vec3.f_82478_;
        public Vec3 act4VHitVictimLockPosition = Vec3.f_82478_;
        public float act4VHitVictimYaw;
        public float act4VHitVictimPitch;
        public boolean act4VHitVictimHadNoGravity;
        public boolean act4VHitVictimHadNoAi;
        public int act4VFallDamageImmunityTicks;
    }
}
