/*
 * Replaces normal steering for a horse ridden by a spin user with a model driven by the rider's
 * latest input packet. acceptInput stores the clamped input, stamped with game time.
 * prepareRiddenTick runs SpinHorsePhysics on that input, stores the new yaw and speed in the
 * rider's SpinRuntime state, turns horse and rider, and spends or recovers stamina; riddenInput,
 * riddenRotation and riddenSpeed then read that state back out. When the player is not on a
 * controlled horse, tick recovers stamina and resolves a dismount that the mount event queued one
 * game tick earlier. Both static maps are keyed by player UUID and are emptied by clear.
 */
package com.sysaro.mod.spin;

import com.sysaro.mod.network.ModNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side horse controller for Spin users. It keeps the latest rider input and
 * applies it to the ridden horse each tick, draining and refilling stamina.
 */
public final class SpinHorseController {
    /**
     * Input older than this many game ticks is ignored, so a rider whose packets stop coasts to a
     * halt instead of running on the last keys.
     */
    private static final int MAX_INPUT_AGE_TICKS = 5;
    /**
     * Stamina regained per tick whenever the rider is not sprinting fast enough to drain it. From
     * 0, the 1000 cap is reached after 250 ticks.
     */
    private static final int STAMINA_RECOVERY_PER_TICK = 4;
    private static final Map<UUID, InputState> INPUTS = new HashMap<>();
    private static final Map<UUID, PendingDismount> PENDING_DISMOUNTS = new HashMap<>();

    private SpinHorseController() {
    }

    public static void acceptInput(ServerPlayer player, float forward, float strafe,
                                   boolean sprint, boolean jump) {
        // Input is kept only while the sender is a spin user riding a horse they control. Any
        // other packet removes the stored input, so old keys cannot carry over to a later ride.
        // Both axes are clamped to -1..1 and stamped with the level's game time for the age check
        // in currentInput.
        if (SpinData.isSpinUser(player)
                && player.m_20202_() instanceof Horse horse
                && isControlledHorse(horse, player)) {
            INPUTS.put(player.m_20148_(), new InputState(
                    Mth.m_14036_(forward, -1.0F, 1.0F),
                    Mth.m_14036_(strafe, -1.0F, 1.0F),
                    sprint,
                    jump,
                    player.m_284548_().m_46467_()));
        } else {
            INPUTS.remove(player.m_20148_());
        }
    }

    public static boolean prepareRiddenTick(Horse horse, Player rider) {
        // Returning false leaves the ride to the normal path whenever the rider is not a server
        // player controlling this horse.
        if (!(rider instanceof ServerPlayer player) || !isControlledHorse(horse, player)) {
            return false;
        }
        InputState input = currentInput(player);
        SpinRuntime.State runtime = SpinRuntime.state(player);
        // When beginHorseControl reports a new control session, the smoothed speed is seeded from
        // the horse's velocity projected onto its facing. This keeps the horse's existing motion
        // instead of the previously stored value.
        if (runtime.beginHorseControl(horse.m_20148_(), horse.m_146908_(),
                horse.m_20096_())) {
            runtime.setSmoothedHorseSpeed(SpinHorsePhysics.projectedSignedSpeed(horse.m_20184_(),
                    horse.m_146908_()));
        }
        int previousStamina = SpinData.getHorseStamina(player);
        int stamina = previousStamina;

        SpinHorsePhysics.StepResult step = SpinHorsePhysics.step(
                runtime.getHorseSteeringYaw(horse.m_146908_()),
                runtime.getSmoothedHorseSpeed(), input.forward, input.strafe, input.sprint,
                stamina);
        double signedSpeed = step.signedSpeed();
        // While the horse's f_19862_ flag is set, collisionBrake keeps 28% of the speed each tick;
        // for example, 0.395 becomes about 0.111.
        if (horse.f_19862_) {
            signedSpeed = SpinHorsePhysics.collisionBrake(signedSpeed);
        }

        runtime.setHorseSteeringYaw(step.yaw());
        runtime.setSmoothedHorseSpeed(signedSpeed);
        // The sprint flag and the stamina drain both need the step's sprinting result and a speed
        // above WALK_SPEED. A horse still accelerating from a stop, say at 0.12, therefore
        // recovers stamina even with sprint held.
        horse.m_6858_(step.sprinting() && Math.abs(signedSpeed) > SpinHorsePhysics.WALK_SPEED);
        lockHorseAndRiderBody(horse, player, step.yaw());

        if (step.sprinting() && Math.abs(signedSpeed) > SpinHorsePhysics.WALK_SPEED) {
            // Drain runs from 2 to 6 per tick depending on speed; otherwise 4 is regained. Stamina
            // stays within 0..1000.
            stamina = Math.max(0, stamina - SpinHorsePhysics.sprintStaminaDrain(signedSpeed));
        } else {
            stamina = Math.min(1000,
                    stamina + STAMINA_RECOVERY_PER_TICK);
        }
        SpinData.setHorseStamina(player, stamina);
        syncStaminaIfNeeded(player, previousStamina, stamina);
        return true;
    }

    public static Vec3 riddenInput(ServerPlayer player) {
        SpinRuntime.State runtime = SpinRuntime.state(player);
        // Only the direction goes in the z component, as 1, -1 or 0. riddenSpeed supplies the
        // magnitude, so a speed of -0.08 gives input -1 and speed 0.08.
        return new Vec3(0.0D, 0.0D,
                SpinHorsePhysics.movementInput(runtime.getSmoothedHorseSpeed()));
    }

    public static Vec2 riddenRotation(ServerPlayer player, Horse horse) {
        // Pitch is 0 and yaw is the runtime steering yaw, with the horse's current yaw passed to
        // getHorseSteeringYaw.
        return new Vec2(0.0F, SpinRuntime.state(player).getHorseSteeringYaw(horse.m_146908_()));
    }

    public static float riddenSpeed(ServerPlayer player) {
        return SpinHorsePhysics.movementSpeed(SpinRuntime.state(player).getSmoothedHorseSpeed());
    }

    public static boolean isControlledHorse(Horse horse, LivingEntity rider) {
        // This public overload accepts any LivingEntity and passes only server players on to the
        // private check.
        return rider instanceof ServerPlayer player && isControlledHorse(horse, player);
    }

    public static boolean isNaturalSpinSprintActive(ServerPlayer player) {
        // True only while a controlled horse is ridden with fresh sprint input, forward input
        // above zero and stamina left. Unlike step, it applies no dead zone, so even a tiny
        // forward value counts here.
        if (player == null || !(player.m_20202_() instanceof Horse horse)
                || !isControlledHorse(horse, player)) {
            return false;
        }
        InputState input = currentInput(player);
        return input.sprint && input.forward > 0.0F && SpinData.getHorseStamina(player) > 0;
    }

    public static void beginDismount(ServerPlayer player, Horse horse) {
        if (player == null || horse == null || !SpinData.isSpinUser(player)) {
            return;
        }
        // Resolved one server tick later, outside the mount event.
        PENDING_DISMOUNTS.put(player.m_20148_(), new PendingDismount(
                horse.m_20148_(), horse.m_20182_(), horse.m_146908_(),
                player.m_284548_().m_46467_() + 1L));
    }

    public static void cancelPendingDismount(ServerPlayer player) {
        if (player != null) {
            PENDING_DISMOUNTS.remove(player.m_20148_());
        }
    }

    private static boolean isControlledHorse(Horse horse, ServerPlayer player) {
        // A horse counts as controlled only when the player is a spin user and the horse's m_6688_
        // result is that same player instance.
        return horse != null && player != null && SpinData.isSpinUser(player)
                && horse.m_6688_() == player;
    }

    public static void tick(ServerPlayer player) {
        if (!SpinData.isSpinUser(player)) {
            return;
        }
        // While the player rides a controlled horse this does nothing, because prepareRiddenTick
        // handles stamina then. Otherwise it settles any pending dismount, ends horse control and
        // regains 4 stamina.
        if (player.m_20202_() instanceof Horse horse && isControlledHorse(horse, player)) {
            return;
        }
        finishPendingDismount(player);
        SpinRuntime.State runtime = SpinRuntime.state(player);
        runtime.endHorseControl();
        int previousStamina = SpinData.getHorseStamina(player);
        int stamina = Math.min(1000,
                previousStamina + STAMINA_RECOVERY_PER_TICK);
        SpinData.setHorseStamina(player, stamina);
        syncStaminaIfNeeded(player, previousStamina, stamina);
    }

    private static void finishPendingDismount(ServerPlayer player) {
        PendingDismount pending = PENDING_DISMOUNTS.get(player.m_20148_());
        // Nothing happens before the ready time. After that the entry is removed before any other
        // check, so an abandoned dismount is never retried.
        if (pending == null || player.m_284548_().m_46467_() < pending.readyGameTime) {
            return;
        }
        PENDING_DISMOUNTS.remove(player.m_20148_());
        if (player.m_20159_() || !player.m_6084_()) {
            return;
        }
        Vec3 horsePosition = pending.horsePosition;
        // The live horse's position is preferred. If the horse is not found or fails its check,
        // the position captured at dismount is used instead.
        Entity current = player.m_284548_().m_8791_(pending.horseUuid);
        if (current instanceof Horse horse && horse.m_6084_()) {
            horsePosition = horse.m_20182_();
        }
        // A player still within 3.5 blocks of the horse is left where they are.
        if (player.m_20182_().m_82557_(horsePosition) <= 12.25D) {
            return;
        }
        Vec3 safe = findSafeDismount(player, horsePosition, pending.horseYaw);
        // The teleport goes through the player's connection and keeps the player's own yaw and
        // pitch. Motion and f_19789_ are reset afterwards.
        player.f_8906_.m_9774_(safe.f_82479_, safe.f_82480_, safe.f_82481_,
                player.m_146908_(), player.m_146909_());
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
    }

    /**
     * Tries offsets beside, behind and in front of the horse, keeping the first one with
     * room for the player and ground below; otherwise falls back to just above the horse.
     */
    private static Vec3 findSafeDismount(ServerPlayer player, Vec3 horsePosition, float horseYaw) {
        ServerLevel level = player.m_284548_();
        // Degrees become radians, forward is the horizontal facing vector, and right is that
        // vector rotated a quarter turn. For example, yaw 0 gives forward (0,0,1) and right
        // (1,0,0).
        float yawRadians = horseYaw * 0.017453292F;
        Vec3 forward = new Vec3(-Mth.m_14031_(yawRadians), 0.0D,
                Mth.m_14089_(yawRadians));
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        // Both sides are tried at 1.35 blocks, then back and front at 1.45. For each offset the
        // heights run 0, +0.5, +1, -0.5, -1, +1.5, giving 24 candidates checked in that order.
        Vec3[] horizontalOffsets = {
                right.m_82490_(1.35D), right.m_82490_(-1.35D),
                forward.m_82490_(-1.45D), forward.m_82490_(1.45D)
        };
        double[] verticalOffsets = {0.0D, 0.5D, 1.0D, -0.5D, -1.0D, 1.5D};
        for (Vec3 horizontal : horizontalOffsets) {
            for (double vertical : verticalOffsets) {
                Vec3 candidate = horsePosition.m_82549_(horizontal).m_82520_(0.0D, vertical, 0.0D);
                if (isSafeStandingPosition(level, player, candidate)) {
                    return candidate;
                }
            }
        }
        // If no candidate fits, the player is placed 0.35 above the horse's position.
        return horsePosition.m_82520_(0.0D, 0.35D, 0.0D);
    }

    private static boolean isSafeStandingPosition(ServerLevel level, ServerPlayer player,
                                                  Vec3 candidate) {
        // The box is the player's width centred on the candidate, with its bottom at the
        // candidate's height and its top at that height plus the player's height.
        double halfWidth = player.m_20205_() * 0.5D;
        AABB body = new AABB(candidate.f_82479_ - halfWidth, candidate.f_82480_,
                candidate.f_82481_ - halfWidth, candidate.f_82479_ + halfWidth,
                candidate.f_82480_ + player.m_20206_(), candidate.f_82481_ + halfWidth);
        if (!level.m_45756_(player, body)) {
            return false;
        }
        // The same box shifted 0.12 down must return at least one collision from the level query,
        // so a spot with nothing just under the feet is rejected.
        AABB supportProbe = body.m_82386_(0.0D, -0.12D, 0.0D);
        return level.m_186434_(player, supportProbe).iterator().hasNext();
    }

    public static boolean isCompleteGoldenRotationActive(ServerPlayer player) {
        return player != null && SpinRuntime.state(player).isCompleteGoldenRotationActive();
    }

    private static void lockHorseAndRiderBody(Horse horse, ServerPlayer player, float yaw) {
        // The horse and the rider's body follow the steering yaw; the rider's head stays free.
        horse.m_146922_(yaw);
        horse.m_5616_(yaw);
        horse.m_5618_(yaw);
        player.f_20883_ = yaw;
        player.f_20884_ = horse.f_19859_;
    }

    private static void syncStaminaIfNeeded(ServerPlayer player, int previousStamina, int stamina) {
        // A change is synced only when the player's f_19797_ counter is a multiple of 3, or at
        // once when stamina reaches 0. This limits packets while stamina drains or recovers each
        // tick.
        if (stamina != previousStamina && (player.f_19797_ % 3 == 0 || stamina == 0)) {
            ModNetwork.sendSpinSync(player);
        }
    }

    private static InputState currentInput(ServerPlayer player) {
        InputState state = INPUTS.get(player.m_20148_());
        // Input stored at game time 100 is used through 105 and replaced by NONE from 106 on.
        if (state != null
                && player.m_284548_().m_46467_() - state.gameTime <= MAX_INPUT_AGE_TICKS) {
            return state;
        }
        return InputState.NONE;
    }

    public static void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        INPUTS.remove(player.m_20148_());
        PENDING_DISMOUNTS.remove(player.m_20148_());
    }

    private record InputState(float forward, float strafe, boolean sprint, boolean jump,
                              long gameTime) {
        /**
         * NONE is neutral input with no movement, sprint or jump. currentInput hands it out in
         * place of missing or stale input.
         */
        private static final InputState NONE =
                new InputState(0.0F, 0.0F, false, false, Long.MIN_VALUE);
    }

    private record PendingDismount(UUID horseUuid, Vec3 horsePosition, float horseYaw,
                                   long readyGameTime) {
    }
}
