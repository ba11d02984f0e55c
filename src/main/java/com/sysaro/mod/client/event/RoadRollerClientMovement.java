/*
 * Drives the client-side road roller sequence: each client tick it advances the local player's own
 * sequence and pins that player to an authored path, and it keeps the shared player animation
 * running, and the body facing fixed, for every owner whose road roller entity reports an active
 * sequence. The local timeline takes its age from the running animation when there is one, or else
 * steps one unit per tick up to 460, and stores the previous and current age and yaw so render
 * callers can interpolate between them. Frames come from the roller's motion plan through
 * buildVisualFrame, which the renderer, the camera and the tick handler all share. A packet-driven
 * "forced" cinematic is a fallback for when the local player owns no active roller. Once a local
 * roller reaches 460 its UUID is remembered as completed, and that roller is ignored until it is
 * no longer found.
 */
package com.sysaro.mod.client.event;

import com.sysaro.mod.client.animation.ClientPlayerAnimationHandler;
import com.sysaro.mod.client.camera.TheWorldRoadRollerCutsceneCamera;
import com.sysaro.mod.client.render.UniversalLivingEntityRenderOverride;
import com.sysaro.mod.entity.RoadRollerEntity;
import com.sysaro.mod.network.S2CRoadRollerCinematicPacket;
import com.sysaro.mod.stand.theworld.RoadRollerRigTransform;
import com.sysaro.mod.stand.theworld.TheWorldRoadRollerMotion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "jojo", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RoadRollerClientMovement {
    /**
     * Owners whose animation was kept running during the last synchronization pass; owners missing
     * from the next pass get their animation stopped.
     */
    private static final Set<UUID> ANIMATED_OWNERS = new HashSet<>();
    /**
     * Maps each owner UUID to the roller UUID whose sequence last seeded that owner's animation,
     * so a new roller for the same owner restarts the animation.
     */
    private static final Map<UUID, UUID> ANIMATION_SEQUENCE_BY_OWNER = new HashMap<>();

    /**
     * Local controller state. It is valid only while localSequenceWasActive is true;
     * clearLocalControllerState resets it to -1 ages and NaN yaws, which the readers treat as "no
     * local timeline".
     */
    private static boolean localSequenceWasActive;
    private static boolean restoreNoGravity;
    private static boolean restoreNoPhysics;
    private static UUID localRoadRollerUuid;
    private static UUID completedLocalRoadRollerUuid;
    private static float localVisualAge = -1.0F;
    private static float localPreviousVisualAge = -1.0F;
    private static float localVisualYaw = Float.NaN;
    private static float localPreviousVisualYaw = Float.NaN;

    /**
     * Forced cinematic state from the server packet; it is in use only while both the owner and
     * the plan are non-null and the age is at least zero.
     */
    private static UUID forcedCinematicOwnerUuid;
    private static TheWorldRoadRollerMotion.MotionPlan forcedCinematicPlan;
    private static float forcedVisualAge = -1.0F;
    private static float forcedPreviousVisualAge = -1.0F;

    private RoadRollerClientMovement() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, after the rest of the client tick has finished.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft minecraft = Minecraft.m_91087_();
        // With no player or level, such as after leaving a world, every map and timeline is reset,
        // so a later world starts fresh.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            ANIMATED_OWNERS.clear();
            ANIMATION_SEQUENCE_BY_OWNER.clear();
            clearLocalControllerState();
            clearForcedCinematicState();
            completedLocalRoadRollerUuid = null;
            return;
        }

        // The forced timeline advances first, and animations are synced before the local
        // controller reads animation state.
        tickForcedCinematic();
        synchronizeRoadRollerAnimations(minecraft);
        RoadRollerEntity localRoadRoller = findLocalSequence(minecraft);
        if (localRoadRoller == null) {
            restoreLocalPhysics(minecraft);
            completedLocalRoadRollerUuid = null;
            return;
        }
        // A finished sequence can still be reported active by its entity, so the completed UUID
        // keeps it from being restarted while the player's physics stays restored.
        if (completedLocalRoadRollerUuid != null && completedLocalRoadRollerUuid.equals(localRoadRoller.m_20148_())) {
            restoreLocalPhysics(minecraft);
            return;
        }

        // Seeds a new timeline on the first active tick or when a different roller takes over. The
        // restore flags are captured once here, so later ticks cannot overwrite them with the
        // frozen physics state.
        if (!localSequenceWasActive || !localRoadRoller.m_20148_().equals(localRoadRollerUuid)) {
            localSequenceWasActive = true;
            restoreNoGravity = localRoadRoller.restoreNoGravity();
            restoreNoPhysics = localRoadRoller.restoreNoPhysics();
            localRoadRollerUuid = localRoadRoller.m_20148_();
            // A negative entity age is raised to 0 before it seeds the animation; for example an
            // age of 12 starts the animation at tick 12.
            int seedTick = Math.max(0, localRoadRoller.getSequenceAge());
            ClientPlayerAnimationHandler.playAnimationAtTick(minecraft.f_91074_, "the_world_road_roller", seedTick);
            // Recording the pairing here stops synchronizeRoadRollerAnimations from restarting the
            // animation that was just started.
            ANIMATION_SEQUENCE_BY_OWNER.put(minecraft.f_91074_.m_20148_(), localRoadRoller.m_20148_());
            localVisualAge = resolveAnimationTimelineAge(minecraft, 0.0F, seedTick);
            localPreviousVisualAge = Math.max(0.0F, localVisualAge - 1.0F);
            localVisualYaw = currentViewYaw(minecraft);
            localPreviousVisualYaw = localVisualYaw;
        } else {
            float previousAuthoredAge = localVisualAge;
            // Fallback step of one unit per tick, capped at 460; it is used only when no animation
            // tick is available. For example 459.5 becomes 460 rather than 460.5.
            float targetAuthoredAge = Math.min(460.0F, previousAuthoredAge + 1.0F);
            localVisualAge = resolveAnimationTimelineAge(minecraft, 0.0F, targetAuthoredAge);
            localPreviousVisualAge = Math.max(0.0F, localVisualAge - 1.0F);
            localPreviousVisualYaw = localVisualYaw;
            // The new view yaw is unwrapped against the last yaw so that interpolation never jumps
            // across the wrap point.
            localVisualYaw = continuousYaw(localVisualYaw, currentViewYaw(minecraft));
        }
        localRoadRoller.applyClientVisualTimeline(localPreviousVisualAge, localVisualAge, localPreviousVisualYaw, localVisualYaw);

        // At 460 the player's physics is restored before the UUID is stored, because
        // restoreLocalPhysics clears the controller state and would otherwise lose the UUID.
        if (localVisualAge >= 460.0F) {
            UUID completedUuid = localRoadRoller.m_20148_();
            restoreLocalPhysics(minecraft);
            completedLocalRoadRollerUuid = completedUuid;
            return;
        }

        VisualFrame previousFrame = buildVisualFrame(localRoadRoller, localPreviousVisualAge, localPreviousVisualYaw);
        VisualFrame currentFrame = buildVisualFrame(localRoadRoller, localVisualAge, localVisualYaw);
        // Without a motion plan no frame can be built, so the player goes back to normal physics
        // instead of being frozen.
        if (previousFrame == null || currentFrame == null) {
            restoreLocalPhysics(minecraft);
            return;
        }

        // Freezes the player: collision off, no gravity, zero velocity and no fall distance, so
        // that only the authored path moves it.
        minecraft.f_91074_.f_19794_ = true;
        minecraft.f_91074_.m_20242_(true);
        minecraft.f_91074_.m_20256_(Vec3.f_82478_);
        minecraft.f_91074_.f_19789_ = 0.0F;

        Vec3 previousPosition = previousFrame.playerFeet();
        Vec3 currentPosition = currentFrame.playerFeet();
        // Both sets of prior-position fields are set to the previous frame, so that rendering
        // interpolates from the last authored point to the current one instead of from wherever
        // the player last was.
        minecraft.f_91074_.f_19790_ = previousPosition.f_82479_;
        minecraft.f_91074_.f_19791_ = previousPosition.f_82480_;
        minecraft.f_91074_.f_19792_ = previousPosition.f_82481_;
        minecraft.f_91074_.f_19854_ = previousPosition.f_82479_;
        minecraft.f_91074_.f_19855_ = previousPosition.f_82480_;
        minecraft.f_91074_.f_19856_ = previousPosition.f_82481_;
        minecraft.f_91074_.m_6034_(currentPosition.f_82479_, currentPosition.f_82480_, currentPosition.f_82481_);
        lockVisualFacing(minecraft.f_91074_, currentFrame.playerBodyYaw(), false);
    }

    private static void synchronizeRoadRollerAnimations(Minecraft minecraft) {
        // Collects the owner of each active roller, leaving out the local roller that has already
        // completed.
        Set<UUID> activeOwners = new HashSet<>();
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (!(entity instanceof RoadRollerEntity roadRoller) || !roadRoller.isSequenceActive()) {
                continue;
            }
            if (completedLocalRoadRollerUuid != null && completedLocalRoadRollerUuid.equals(roadRoller.m_20148_())) {
                continue;
            }
            roadRoller.getOwnerUuid().ifPresent(activeOwners::add);
        }

        Set<UUID> processedOwners = new HashSet<>();
        for (UUID ownerUuid : activeOwners) {
            // Re-resolves the roller per owner, so that one owner with several rollers uses the
            // same choice as rendering.
            RoadRollerEntity roadRoller = findSequenceForOwner(minecraft, ownerUuid);
            if (roadRoller == null) {
                continue;
            }
            Player owner = minecraft.f_91073_.m_46003_(ownerUuid);
            if (owner == null) {
                continue;
            }

            processedOwners.add(ownerUuid);
            UUID syncedRoadRollerUuid = ANIMATION_SEQUENCE_BY_OWNER.get(ownerUuid);
            // The animation restarts when the owner's synced roller changed or the animation
            // stopped for any other reason.
            boolean restartOwnedAnimation = !roadRoller.m_20148_().equals(syncedRoadRollerUuid)
                    || !ClientPlayerAnimationHandler.isAnimationActive(owner, "the_world_road_roller");
            if (restartOwnedAnimation) {
                int seedTick = expectedAnimationTick(owner, roadRoller);
                ClientPlayerAnimationHandler.playAnimationAtTick(owner, "the_world_road_roller", seedTick);
                ANIMATION_SEQUENCE_BY_OWNER.put(ownerUuid, roadRoller.m_20148_());
            }

            float bodyYaw;
            // The local player faces along the locally smoothed view yaw while its timeline is
            // live; other owners use the yaw from the roller's plan.
            if (owner == minecraft.f_91074_ && localSequenceWasActive && roadRoller.m_20148_().equals(localRoadRollerUuid)
                    && !Float.isNaN(localVisualYaw)) {
                bodyYaw = TheWorldRoadRollerMotion.playerBodyYaw(localVisualYaw);
            } else {
                bodyYaw = TheWorldRoadRollerMotion.playerBodyYaw(roadRoller.getMotionPlan());
            }
            // The simulated yaw is overwritten only for other players, so the local player's own
            // rotation stays as it is.
            lockVisualFacing(owner, bodyYaw, owner != minecraft.f_91074_);
        }

        // Owners animated last pass but not processed now have their animation stopped and their
        // sequence pairing dropped.
        for (UUID previousOwner : Set.copyOf(ANIMATED_OWNERS)) {
            if (processedOwners.contains(previousOwner)) {
                continue;
            }
            Player player = minecraft.f_91073_.m_46003_(previousOwner);
            if (player != null) {
                if (ClientPlayerAnimationHandler.isAnimationActive(player, "the_world_road_roller")) {
                    ClientPlayerAnimationHandler.stopJojoAnimation(player);
                }
            }
            ANIMATION_SEQUENCE_BY_OWNER.remove(previousOwner);
        }
        ANIMATED_OWNERS.clear();
        ANIMATED_OWNERS.addAll(processedOwners);
    }

    /**
     * Gives a player's render pose during a sequence: feet placed on the frame position, body and
     * head yaw locked, and an optional pitch around the horizontal axis to the player's left. It
     * returns null when the entity is not a player or there is no level, active roller or plan.
     */
    public static UniversalLivingEntityRenderOverride.Transform getUniversalRenderTransform(LivingEntity entity,
                                                                                            float partialTick) {
        if (!(entity instanceof Player player)) return null;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return null;
        RoadRollerEntity roadRoller = findSequenceForOwner(minecraft, player.m_20148_());
        if (roadRoller == null) return null;

        VisualFrame frame = getVisualFrame(roadRoller, partialTick);
        if (frame == null) {
            return null;
        }
        float bodyYaw = frame.playerBodyYaw();
        float outerPitch = RoadRollerRigTransform.playerOuterPitchDegrees(frame.age());
        Quaternionf jointRotation = new Quaternionf();
        // Near-zero pitch is skipped, which leaves the identity rotation.
        if (Math.abs(outerPitch) > 0.0001F) {
            Vec3 forward = TheWorldRoadRollerMotion.forwardFromYaw(bodyYaw);
            // A near-zero forward vector falls back to +Z, so that normalizing it never divides by
            // zero.
            if (forward.m_82556_() < 1.0E-8) {
                forward = new Vec3(0.0D, 0.0D, 1.0D);
            } else {
                forward = forward.m_82541_();
            }
            // The vector (z, 0, -x) is horizontal and perpendicular to forward; the degrees are
            // converted to radians by multiplying by pi/180.
            Vec3 left = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_).m_82541_();
            jointRotation.rotateAxis(outerPitch * 0.017453292F, (float) left.f_82479_, (float) left.f_82480_,
                    (float) left.f_82481_);
        }

        return new UniversalLivingEntityRenderOverride.Transform(
                frame.playerFeet(),
                Vec3.f_82478_,
                jointRotation,
                bodyYaw,
                0.0F,
                bodyYaw,
                bodyYaw,
                false);
    }

    /**
     * Builds the frame for one partial tick. The local player's own roller uses the stored local
     * ages and yaws interpolated here; any other roller uses the entity's own visual age and the
     * plan's fixed yaw.
     */
    public static VisualFrame getVisualFrame(RoadRollerEntity roadRoller, float partialTick) {
        if (roadRoller == null) {
            return null;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        float clampedPartialTick = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        // All of these must hold, so a roller the local player owns but the controller has not yet
        // seeded still uses the entity's own timeline.
        boolean localVisual = minecraft.f_91074_ != null
                && roadRoller.isOwnedBy(minecraft.f_91074_.m_20148_())
                && localSequenceWasActive
                && roadRoller.m_20148_().equals(localRoadRollerUuid)
                && localVisualAge >= 0.0F
                && !Float.isNaN(localVisualYaw);

        float age;
        float visualYaw;
        if (localVisual) {
            // The ages are floored at 0 because the reset value of -1 must not pull the
            // interpolation negative.
            float interpolatedAge = Mth.m_14179_(clampedPartialTick, Math.max(0.0F, localPreviousVisualAge), Math.max(0.0F, localVisualAge));
            age = resolveAnimationTimelineAge(minecraft, clampedPartialTick, interpolatedAge);
            visualYaw = Mth.m_14179_(clampedPartialTick, localPreviousVisualYaw, localVisualYaw);
        } else {
            age = roadRoller.getVisualSequenceAge(clampedPartialTick);
            visualYaw = roadRoller.getMotionPlan().yaw();
        }
        return buildVisualFrame(roadRoller, age, visualYaw);
    }

    private static VisualFrame buildVisualFrame(RoadRollerEntity roadRoller, float age, float visualYaw) {
        if (roadRoller == null) {
            return null;
        }
        return buildVisualFrame(roadRoller.getMotionPlan(), age, visualYaw);
    }

    private static VisualFrame buildVisualFrame(TheWorldRoadRollerMotion.MotionPlan plan,
                                                float age,
                                                float visualYaw) {
        if (plan == null) {
            return null;
        }
        // Ages are clamped to 0..460, so a path is never sampled outside the timeline.
        float clampedAge = Mth.m_14036_(age, 0.0F, 460.0F);
        Vec3 playerFeet = TheWorldRoadRollerMotion.playerPosition(plan, clampedAge);
        Vec3 roadRollerPosition = TheWorldRoadRollerMotion.roadRollerForPlayerFeetAtYaw(
                plan, playerFeet, clampedAge, visualYaw);
        float bodyYaw = TheWorldRoadRollerMotion.playerBodyYaw(visualYaw);
        return new VisualFrame(clampedAge, visualYaw, playerFeet, roadRollerPosition, bodyYaw);
    }

    /**
     * Returns the local player's frame, or the forced cinematic frame when the player owns no
     * active roller, or null once the local roller has completed.
     */
    public static VisualFrame getLocalVisualFrame(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return null;
        }
        RoadRollerEntity roadRoller = findLocalSequence(minecraft);
        if (roadRoller == null) {
            return getForcedCinematicFrame(partialTick);
        }
        if (completedLocalRoadRollerUuid != null && completedLocalRoadRollerUuid.equals(roadRoller.m_20148_())) {
            return null;
        }
        return getVisualFrame(roadRoller, partialTick);
    }

    /**
     * Same priority as getLocalVisualFrame, but it returns only the authored feet position for a
     * given age.
     */
    public static Vec3 getLocalAuthoredPlayerPosition(float age) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return null;
        }
        float clampedAge = Mth.m_14036_(age, 0.0F, 460.0F);
        RoadRollerEntity roadRoller = findLocalSequence(minecraft);
        if (roadRoller == null) {
            if (forcedCinematicPlan == null || forcedCinematicOwnerUuid == null) return null;
            return TheWorldRoadRollerMotion.playerPosition(forcedCinematicPlan, clampedAge);
        }
        if (completedLocalRoadRollerUuid != null && completedLocalRoadRollerUuid.equals(roadRoller.m_20148_())) {
            return null;
        }
        return roadRoller.getAuthoredPlayerPosition(clampedAge);
    }

    public static void handleForcedCinematic(S2CRoadRollerCinematicPacket packet) {
        // An inactive packet clears the forced state only when it names the current forced caster,
        // so an end packet for another caster leaves it alone.
        if (packet == null || packet.casterUuid() == null) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (!packet.active()) {
            if (packet.casterUuid().equals(forcedCinematicOwnerUuid)) {
                clearForcedCinematicState();
            }
            return;
        }
        // The caster's own client skips the packet, since it already runs the sequence from its
        // roller entity.
        if (minecraft.f_91074_ != null && packet.casterUuid().equals(minecraft.f_91074_.m_20148_())) {
            return;
        }

        forcedCinematicOwnerUuid = packet.casterUuid();
        forcedCinematicPlan = packet.motionPlan();
        // For example a packet age of 10 stores 10 with a previous age of 9, so the first
        // interpolation still moves.
        forcedVisualAge = Mth.m_14036_(packet.sequenceAge(), 0.0F, 460.0F);
        forcedPreviousVisualAge = Math.max(0.0F, forcedVisualAge - 1.0F);
    }

    /**
     * Steps the forced timeline one unit per tick; the state is cleared on the tick after it
     * reaches 460, not on the tick it gets there.
     */
    private static void tickForcedCinematic() {
        if (forcedCinematicOwnerUuid == null || forcedCinematicPlan == null) return;
        float lifetime = 460.0F;
        if (forcedVisualAge >= lifetime) {
            clearForcedCinematicState();
            return;
        }
        forcedPreviousVisualAge = Math.max(0.0F, forcedVisualAge);
        forcedVisualAge = Math.min(lifetime, forcedVisualAge + 1.0F);
    }

    private static VisualFrame getForcedCinematicFrame(float partialTick) {
        if (forcedCinematicOwnerUuid == null || forcedCinematicPlan == null || forcedVisualAge < 0.0F) {
            return null;
        }
        float clampedPartialTick = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        float age = Mth.m_14179_(clampedPartialTick, forcedPreviousVisualAge, forcedVisualAge);
        age = Mth.m_14036_(age, 0.0F, 460.0F);
        return buildVisualFrame(forcedCinematicPlan, age, forcedCinematicPlan.yaw());
    }

    private static void clearForcedCinematicState() {
        forcedCinematicOwnerUuid = null;
        forcedCinematicPlan = null;
        forcedVisualAge = -1.0F;
        forcedPreviousVisualAge = -1.0F;
    }

    /**
     * Returns the yaw the local sequence should face: the cutscene camera's locked yaw while that
     * camera is active, seeded from the last local yaw; otherwise the camera's yaw, or the
     * player's yaw when there is no camera. It returns 0 without a player.
     */
    private static float currentViewYaw(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91074_ == null) {
            return 0.0F;
        }
        if (TheWorldRoadRollerCutsceneCamera.isActive()) {
            float cameraYaw = Float.isNaN(localVisualYaw) ? minecraft.f_91074_.m_146908_() : localVisualYaw;
            return TheWorldRoadRollerCutsceneCamera.getLockedMachineYaw(cameraYaw);
        }
        Camera camera = minecraft.f_91063_ == null ? null : minecraft.f_91063_.m_109153_();
        return camera != null ? camera.m_90590_() : minecraft.f_91074_.m_146908_();
    }

    /**
     * Uses the running animation's tick as the timeline age, so that the path stays in step with
     * the animation. The clamped fallback is used when there is no player, no active animation, or
     * a negative or non-finite tick.
     */
    private static float resolveAnimationTimelineAge(Minecraft minecraft,
                                                    float partialTick,
                                                    float fallbackAge) {
        float clampedFallback = Mth.m_14036_(fallbackAge, 0.0F, 460.0F);
        if (minecraft == null || minecraft.f_91074_ == null) {
            return clampedFallback;
        }
        if (!ClientPlayerAnimationHandler.isAnimationActive(minecraft.f_91074_, "the_world_road_roller")) {
            return clampedFallback;
        }
        float animationTick = ClientPlayerAnimationHandler.getActiveAnimationTick(
                minecraft.f_91074_,
                Mth.m_14036_(partialTick, 0.0F, 1.0F));
        if (animationTick < 0.0F || !Float.isFinite(animationTick)) {
            return clampedFallback;
        }
        return Mth.m_14036_(animationTick, 0.0F, 460.0F);
    }

    /**
     * Seeds a restarted animation from the local timeline for the local player's own roller, so a
     * restart does not jump to the entity's age. Other owners use the entity's age, floored at 0.
     */
    private static int expectedAnimationTick(Player owner, RoadRollerEntity roadRoller) {
        if (owner == Minecraft.m_91087_().f_91074_
                && localSequenceWasActive
                && roadRoller.m_20148_().equals(localRoadRollerUuid)
                && localVisualAge >= 0.0F) {
            return Math.max(0, Mth.m_14143_(localVisualAge));
        }
        return Math.max(0, roadRoller.getSequenceAge());
    }

    private static void lockVisualFacing(Player player, float yaw, boolean replaceSimulationYaw) {
        // Body and head yaw, together with their previous values, are set to the same angle, which
        // removes any interpolated turning between frames.
        float normalizedYaw = Mth.m_14177_(yaw);
        if (replaceSimulationYaw) {
            player.m_146922_(normalizedYaw);
            player.f_19859_ = normalizedYaw;
        }
        player.m_5618_(normalizedYaw);
        player.f_20884_ = normalizedYaw;
        player.m_5616_(normalizedYaw);
        player.f_20886_ = normalizedYaw;
    }

    /**
     * The wrapped difference is added to the previous yaw, so the result can go past ±180 and stay
     * continuous; a NaN previous yaw means no history, so the current yaw is used as it is.
     */
    private static float continuousYaw(float previousYaw, float currentYaw) {
        if (Float.isNaN(previousYaw)) {
            return currentYaw;
        }
        return previousYaw + Mth.m_14177_(currentYaw - previousYaw);
    }

    /**
     * Does nothing unless a local timeline was seeded. The captured flags are kept only while the
     * player's own checks still allow them; otherwise collision and gravity are turned back on.
     * Clearing the controller state here is what lets the next sequence seed afresh.
     */
    private static void restoreLocalPhysics(Minecraft minecraft) {
        if (!localSequenceWasActive || minecraft.f_91074_ == null) {
            return;
        }
        boolean restoredNoGravity = restoreNoGravity && (minecraft.f_91074_.m_5833_() || minecraft.f_91074_.m_150110_().f_35935_);
        boolean restoredNoPhysics = restoreNoPhysics && minecraft.f_91074_.m_5833_();
        minecraft.f_91074_.f_19794_ = restoredNoPhysics;
        minecraft.f_91074_.m_20242_(restoredNoGravity);
        minecraft.f_91074_.m_20256_(Vec3.f_82478_);
        minecraft.f_91074_.f_19789_ = 0.0F;
        clearLocalControllerState();
    }

    private static void clearLocalControllerState() {
        localSequenceWasActive = false;
        restoreNoGravity = false;
        restoreNoPhysics = false;
        localRoadRollerUuid = null;
        localVisualAge = -1.0F;
        localPreviousVisualAge = -1.0F;
        localVisualYaw = Float.NaN;
        localPreviousVisualYaw = Float.NaN;
    }

    public static boolean isLocalSequenceActive() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return false;
        // The && terms bind before ||, so the method is true for a found local roller, or for a
        // forced cinematic with a plan and an age in 0..460.
        return findLocalSequence(minecraft) != null
                || forcedCinematicOwnerUuid != null
                && forcedCinematicPlan != null
                && forcedVisualAge >= 0.0F
                && forcedVisualAge <= 460.0F;
    }

    public static boolean isSequenceActiveFor(Player player) {
        // Checked only for a player whose level passes that level's own check; the scan then skips
        // the completed local roller, as the other lookups do.
        if (player == null || player.m_9236_() == null || !player.m_9236_().m_5776_()) {
            return false;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return false;
        }
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity instanceof RoadRollerEntity roadRoller
                    && roadRoller.isSequenceActive()
                    && roadRoller.isOwnedBy(player.m_20148_())
                    && (completedLocalRoadRollerUuid == null
                    || !completedLocalRoadRollerUuid.equals(roadRoller.m_20148_()))) {
                return true;
            }
        }
        return false;
    }

    private static RoadRollerEntity findLocalSequence(Minecraft minecraft) {
        return minecraft.f_91074_ == null ? null : findSequenceForOwner(minecraft, minecraft.f_91074_.m_20148_());
    }

    /**
     * For the local player, the roller already being controlled always wins, and a completed one
     * is skipped. Otherwise the lowest sequence age wins; for example with ages 3 and 3 and entity
     * ids 10 and 12, the roller with id 12 is chosen.
     */
    private static RoadRollerEntity findSequenceForOwner(Minecraft minecraft, UUID ownerUuid) {
        if (minecraft == null || minecraft.f_91073_ == null || ownerUuid == null) {
            return null;
        }
        UUID localPlayerUuid = minecraft.f_91074_ == null ? null : minecraft.f_91074_.m_20148_();
        RoadRollerEntity selected = null;
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (!(entity instanceof RoadRollerEntity roadRoller)
                    || !roadRoller.isSequenceActive()
                    || !roadRoller.isOwnedBy(ownerUuid)
                    || ownerUuid.equals(localPlayerUuid)
                    && completedLocalRoadRollerUuid != null
                    && completedLocalRoadRollerUuid.equals(roadRoller.m_20148_())) {
                continue;
            }
            if (ownerUuid.equals(localPlayerUuid)
                    && localRoadRollerUuid != null
                    && localRoadRollerUuid.equals(roadRoller.m_20148_())) {
                return roadRoller;
            }
            // Otherwise prefer the lowest sequence age, breaking ties by the higher entity id
            if (selected == null
                    || roadRoller.getSequenceAge() < selected.getSequenceAge()
                    || roadRoller.getSequenceAge() == selected.getSequenceAge()
                    && roadRoller.m_19879_() > selected.m_19879_()) {
                selected = roadRoller;
            }
        }
        return selected;
    }

    /**
     * One sampled moment of a sequence: the clamped age, the yaw used, the player's feet, the
     * roller position placed for those feet at that yaw, and the derived body yaw.
     */
    public record VisualFrame(float age, float visualYaw, Vec3 playerFeet,
                              Vec3 roadRollerPosition, float playerBodyYaw) {
    }
}
