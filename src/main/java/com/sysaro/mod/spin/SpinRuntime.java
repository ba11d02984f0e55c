/*
 * Holds mutable spin state per player in a static map keyed by player UUID, created on first
 * access and dropped by clear. State groups charge, prepared-charge, gauge, decay-delay,
 * horse-steering and golden-rotation fields behind small accessors. The once-per-tick method caps
 * charging, expires a released charge after 100 ticks and sends the animation-stop packet when a
 * throw animation ends.
 */
package com.sysaro.mod.spin;

import com.sysaro.mod.network.ModNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class SpinRuntime
{
    /**
     * Entries persist until clear is called; state creates one for any player passed to it.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private SpinRuntime()
    {
    }

    public static State state(ServerPlayer player)
    {
        return STATES.computeIfAbsent(player.m_20148_(), ignored -> new State());
    }

    public static void clear(ServerPlayer player)
    {
        if (player != null)
        {
            STATES.remove(player.m_20148_());
        }
    }

    public static void tick(ServerPlayer player)
    {
        State state = state(player);
        // Charging counts up by one per tick and stops at 200.
        if (state.charging)
        {
            state.chargeTicks = Math.min(200, state.chargeTicks + 1);
        }
        // A released charge stays available for 100 ticks; when the countdown reaches 0, the
        // prepared value is zeroed.
        if (state.preparedLifetime > 0)
        {
            state.preparedLifetime--;
            if (state.preparedLifetime == 0)
            {
                state.preparedChargeTicks = 0;
            }
        }
        // The stop packet goes out only on the tick the 10-tick throw countdown reaches 0, and
        // only if a new charge has not started.
        if (state.throwAnimationTicks > 0 && --state.throwAnimationTicks == 0 && !state.charging)
        {
            ModNetwork.sendPlayerAnimationToTracking(player, "__jojo_stop_player_animation__");
        }
    }

    public static final class State
    {
        private boolean charging;
        private int chargeTicks;
        private int preparedChargeTicks;
        private int preparedLifetime;
        private boolean precisionMode;
        private UUID activeBallUuid;
        private boolean goldenRectangleCharging;
        private boolean spinChargeMounted;
        private boolean goldenRectangleReady;
        private int spinVisualGauge;
        private int spinGaugeSubunits;
        /**
         * -1 means no decay is scheduled; 0 or more is the remaining delay.
         */
        private int spinDecayDelayTicks = -1;
        /**
         * NaN marks the yaw as unset until getHorseSteeringYaw or beginHorseControl fills it.
         */
        private float horseSteeringYaw = Float.NaN;
        private double smoothedHorseSpeed;
        private UUID controlledHorseUuid;
        private boolean horseWasOnGround = true;
        private double lastHorseVerticalSpeed;
        private int horseStableGroundTicks;
        private int horseCollisionLockTicks;
        private int completeGoldenRotationTicks;
        private int throwAnimationTicks;

        public boolean isCharging()
        {
            return charging;
        }

        public int getChargeTicks()
        {
            return chargeTicks;
        }

        /**
         * Zeroing throwAnimationTicks cancels any pending stop packet from a previous throw.
         */
        public void beginCharge()
        {
            charging = true;
            chargeTicks = 0;
            throwAnimationTicks = 0;
        }

        /**
         * Moves the charged ticks into the prepared slot with a 100-tick lifetime and returns
         * them; for example, 45 ticks charged returns 45.
         */
        public int releaseCharge()
        {
            int released = chargeTicks;
            charging = false;
            chargeTicks = 0;
            preparedChargeTicks = released;
            preparedLifetime = 100;
            return released;
        }

        public void cancelCharge()
        {
            charging = false;
            chargeTicks = 0;
        }

        /**
         * Returns the prepared value once and zeroes it, so a second call returns 0.
         */
        public int consumePreparedCharge()
        {
            int value = preparedChargeTicks;
            preparedChargeTicks = 0;
            preparedLifetime = 0;
            return value;
        }

        public boolean isPrecisionMode()
        {
            return precisionMode;
        }

        public void setPrecisionMode(boolean precisionMode)
        {
            this.precisionMode = precisionMode;
        }

        public UUID getActiveBallUuid()
        {
            return activeBallUuid;
        }

        public void setActiveBallUuid(UUID activeBallUuid)
        {
            this.activeBallUuid = activeBallUuid;
        }

        public void beginThrowAnimation()
        {
            throwAnimationTicks = 10;
        }

        public boolean isGoldenRectangleCharging()
        {
            return goldenRectangleCharging;
        }

        public void setGoldenRectangleCharging(boolean value)
        {
            goldenRectangleCharging = value;
        }

        public boolean isSpinChargeMounted()
        {
            return spinChargeMounted;
        }

        public void setSpinChargeMounted(boolean value)
        {
            spinChargeMounted = value;
        }

        public boolean isGoldenRectangleReady()
        {
            return goldenRectangleReady;
        }

        public void setGoldenRectangleReady(boolean value)
        {
            goldenRectangleReady = value;
        }

        public int getSpinVisualGauge()
        {
            return spinVisualGauge;
        }

        public void rememberSpinVisualGauge(int gauge)
        {
            // Clamps to 0 to 1000 and never lowers the gauge; from 300, input 1500 gives 1000, and
            // input 200 leaves 300.
            spinVisualGauge = Math.max(spinVisualGauge, Math.max(0, Math.min(1000, gauge)));
        }

        public void clearSpinVisualGauge()
        {
            spinVisualGauge = 0;
        }

        /**
         * Six subunits make one whole point; with 4 stored, adding 9 gives 13, returns 2 and keeps
         * 1. Non-positive amounts return 0 and change nothing.
         */
        public int addSpinGaugeSubunits(int amount)
        {
            if (amount <= 0)
            {
                return 0;
            }
            spinGaugeSubunits += amount;
            int wholePoints = spinGaugeSubunits / 6;
            spinGaugeSubunits %= 6;
            return wholePoints;
        }

        public int getSpinGaugeSubunits()
        {
            return spinGaugeSubunits;
        }

        public void clearSpinGaugeSubunits()
        {
            spinGaugeSubunits = 0;
        }

        public void cancelSpinDecay()
        {
            spinDecayDelayTicks = -1;
        }

        public void scheduleSpinDecay(int delayTicks)
        {
            spinDecayDelayTicks = Math.max(0, delayTicks);
        }

        public boolean hasSpinDecayScheduled()
        {
            return spinDecayDelayTicks >= 0;
        }

        public int getSpinDecayDelayTicks()
        {
            return spinDecayDelayTicks;
        }

        /**
         * Counts the delay down and returns true while ticks remain; at 0 it returns false but
         * hasSpinDecayScheduled still reports true until cancelled or cleared.
         */
        public boolean tickSpinDecayDelay()
        {
            if (spinDecayDelayTicks <= 0)
            {
                return false;
            }
            spinDecayDelayTicks--;
            return true;
        }

        public void clearSpinDecay()
        {
            spinDecayDelayTicks = -1;
        }

        /**
         * Fills an unset or non-finite yaw with the fallback and keeps it, so later calls return
         * the stored value.
         */
        public float getHorseSteeringYaw(float fallback)
        {
            if (!Float.isFinite(horseSteeringYaw))
            {
                horseSteeringYaw = fallback;
            }
            return horseSteeringYaw;
        }

        public void setHorseSteeringYaw(float value)
        {
            horseSteeringYaw = value;
        }

        public double getSmoothedHorseSpeed()
        {
            return smoothedHorseSpeed;
        }

        public void setSmoothedHorseSpeed(double value)
        {
            smoothedHorseSpeed = value;
        }

        /**
         * Returns true only when control moves to a different horse UUID, and in that case resets
         * every per-horse steering field. The same UUID or null returns false and changes nothing.
         */
        public boolean beginHorseControl(UUID horseUuid, float fallbackYaw, boolean onGround)
        {
            if (horseUuid == null)
            {
                return false;
            }
            if (!horseUuid.equals(controlledHorseUuid))
            {
                controlledHorseUuid = horseUuid;
                horseSteeringYaw = fallbackYaw;
                smoothedHorseSpeed = 0.0;
                horseWasOnGround = onGround;
                lastHorseVerticalSpeed = 0.0;
                horseStableGroundTicks = 0;
                horseCollisionLockTicks = 0;
                return true;
            }
            return false;
        }

        /**
         * Restores the same defaults the fields start with, including the NaN yaw.
         */
        public void endHorseControl()
        {
            controlledHorseUuid = null;
            horseSteeringYaw = Float.NaN;
            smoothedHorseSpeed = 0.0;
            horseWasOnGround = true;
            lastHorseVerticalSpeed = 0.0;
            horseStableGroundTicks = 0;
            horseCollisionLockTicks = 0;
        }

        public boolean wasHorseOnGround()
        {
            return horseWasOnGround;
        }

        public void setHorseWasOnGround(boolean value)
        {
            horseWasOnGround = value;
        }

        public double getLastHorseVerticalSpeed()
        {
            return lastHorseVerticalSpeed;
        }

        public void setLastHorseVerticalSpeed(double value)
        {
            lastHorseVerticalSpeed = value;
        }

        public int getHorseStableGroundTicks()
        {
            return horseStableGroundTicks;
        }

        public void setHorseStableGroundTicks(int value)
        {
            horseStableGroundTicks = Math.max(0, value);
        }

        /**
         * Counts up to a ceiling of 20.
         */
        public void incrementHorseStableGroundTicks()
        {
            horseStableGroundTicks = Math.min(20, horseStableGroundTicks + 1);
        }

        public int getHorseCollisionLockTicks()
        {
            return horseCollisionLockTicks;
        }

        public void setHorseCollisionLockTicks(int value)
        {
            horseCollisionLockTicks = Math.max(0, value);
        }

        public void decrementHorseCollisionLock()
        {
            if (horseCollisionLockTicks > 0)
            {
                horseCollisionLockTicks--;
            }
        }

        /**
         * Starts a 100-tick golden-rotation window.
         */
        public void activateCompleteGoldenRotation()
        {
            completeGoldenRotationTicks = 100;
        }

        /**
         * Returns true only on the call that brings the counter to 0; starting from 100, the
         * hundredth call returns true, and later calls return false.
         */
        public boolean tickCompleteGoldenRotation()
        {
            if (completeGoldenRotationTicks <= 0)
            {
                return false;
            }
            completeGoldenRotationTicks--;
            return completeGoldenRotationTicks == 0;
        }

        public boolean isCompleteGoldenRotationActive()
        {
            return completeGoldenRotationTicks > 0;
        }

        public int getCompleteGoldenRotationTicks()
        {
            return completeGoldenRotationTicks;
        }

        public void endCompleteGoldenRotation()
        {
            completeGoldenRotationTicks = 0;
        }

        public void clearCompleteGoldenRotation()
        {
            completeGoldenRotationTicks = 0;
        }
    }
}
