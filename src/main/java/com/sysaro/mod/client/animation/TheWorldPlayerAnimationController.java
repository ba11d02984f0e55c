/*
 * Runs once at the end of every client tick and picks a player animation for each player whose The
 * World stand is alive in the client level, based on that stand's action state. First it indexes
 * stands by owner UUID. Then, for each player, it may turn the body toward the shoulder-camera
 * crosshair or line it up with the stand. Next it maps the state to an animation name and starts
 * that animation only when it differs from what LAST_ASSIGNED records. Last, cache entries for
 * players that were not handled this tick are stopped and dropped.
 */
package com.sysaro.mod.client.animation;

import com.sysaro.mod.client.camera.CombatShoulderCamera;
import com.sysaro.mod.client.event.RoadRollerClientMovement;
import com.sysaro.mod.client.sequence.StandArrowUseSequence;
import com.sysaro.mod.client.sequence.StoneMaskUseSequence;
import com.sysaro.mod.client.stand.TheWorldClientData;
import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.entity.TheWorldStandEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(
        modid = "jojo",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class TheWorldPlayerAnimationController {
    /**
     * Last animation assigned per player, so the same animation isn't started again every tick.
     */
    private static final Map<UUID, String> LAST_ASSIGNED = new HashMap<>();

    private TheWorldPlayerAnimationController() { }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the work runs once per tick, after the client has
        // updated entities.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no level loaded, the cache is emptied so that UUIDs left over from an earlier world
        // cannot suppress animations later.
        if (level == null) {
            LAST_ASSIGNED.clear();
            return;
        }

        // Build a quick UUID -> stand map so we can look up the stand for each player in O(1).
        Map<UUID, AbstractStandEntity> standsByOwner = new HashMap<>();
        // Only living The World stands that report an owner are indexed; putIfAbsent keeps the
        // first stand seen if one owner has several.
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof TheWorldStandEntity stand)) continue;
            if (!stand.m_6084_()) continue;
            stand.getOwnerUuid().ifPresent(uuid -> standsByOwner.putIfAbsent(uuid, stand));
        }

        // Track which owners are handled this tick so stale entries can be cleaned up below.
        Set<UUID> activeOwners = new HashSet<>();

        for (Player player : level.m_6907_()) {
            // Road roller sequence animations must not be overwritten here.
            if (ClientPlayerAnimationHandler.isAnimationActive(player, "the_world_road_roller")
                    || RoadRollerClientMovement.isSequenceActiveFor(player)) {
                // Marking the owner active keeps the eviction loop away from them, and dropping
                // the cache entry makes the stand animation start fresh once the sequence ends.
                activeOwners.add(player.m_20148_());
                LAST_ASSIGNED.remove(player.m_20148_());
                continue;
            }

            AbstractStandEntity stand = standsByOwner.get(player.m_20148_());
            // No stand → nothing to animate.
            if (stand == null) continue;
            // During the stone mask or arrow sequences the local player is skipped without being
            // marked active, so the eviction loop stops any cached stand animation and clears the
            // entry.
            if (player == mc.f_91074_
                    && (StoneMaskUseSequence.isActive() || StandArrowUseSequence.isActive())) continue;
            activeOwners.add(player.m_20148_());

            StandActionState state = stand.getActionState();
            // Crosshair facing is limited to the local player because it reads the local camera
            // and local client data; rush alignment applies to every player.
            if (player == mc.f_91074_ && shouldFaceShoulderCrosshair(state)) {
                faceShoulderCrosshair(mc, player);
            } else if (state == StandActionState.PUNCH_RUSH || state == StandActionState.KICK_RUSH) {
                // Keep the player's body facing the same way as the stand during rushes.
                lockBodyForwardWithStand(player, stand);
            }

            String animationName = animationFor(player, state);

            String previous = LAST_ASSIGNED.get(player.m_20148_());

            if (animationName == null) {
                // Only call stopJojoAnimation if we actually have something cached to stop.
                if (previous != null && ClientPlayerAnimationHandler.isAnimationActive(player, previous)) {
                    // A stop is issued only while the cached animation is still playing, so an
                    // animation started by other code is left alone.
                    ClientPlayerAnimationHandler.stopJojoAnimation(player);
                }
                LAST_ASSIGNED.remove(player.m_20148_());
                continue;
            }

            // Already playing the correct animation — nothing to do.
            if (animationName.equals(previous)
                    && ClientPlayerAnimationHandler.isAnimationActive(player, animationName)) continue;

            // The cache is updated only when the start succeeds, so a failed start is tried again
            // on the next tick.
            if (ClientPlayerAnimationHandler.playAnimationIfChanged(player, animationName)) {
                LAST_ASSIGNED.put(player.m_20148_(), animationName);
            }
        }

        // Evict cache entries for players that were not handled this tick.
        Iterator<Map.Entry<UUID, String>> it = LAST_ASSIGNED.entrySet().iterator();
        // Entries are removed through the iterator; removing from the map directly inside this
        // loop would throw ConcurrentModificationException.
        while (it.hasNext()) {
            Map.Entry<UUID, String> entry = it.next();
            if (activeOwners.contains(entry.getKey())) continue;
            // If the player is no longer in the level, the entry is simply dropped without a stop
            // call.
            Player player = level.m_46003_(entry.getKey());
            if (player != null && ClientPlayerAnimationHandler.isAnimationActive(player, entry.getValue())) {
                ClientPlayerAnimationHandler.stopJojoAnimation(player);
            }
            it.remove();
        }
    }

    /**
     * Unlisted states, and the idle-like states while the player moves, return null, which makes
     * onClientTick stop the cached animation and clear the entry.
     */
    private static String animationFor(Player player, StandActionState state) {
        // Each state maps to its own animation; punch and kick rushes keep The World idle.
        return switch (state) {
            case COUNTER_READY -> "the_world_checkmate_ready";
            case COUNTER_ATTACK -> "the_world_checkmate_hit";
            case TIME_STOP_CAST -> "the_world_time_stop_long";
            case TIME_STOP_SHORT -> "the_world_time_stop_short";
            case NORMAL_KNIFE_THROW_1 -> "the_world_knife_throw_1";
            case NORMAL_KNIFE_THROW_2 -> "the_world_knife_throw_2";
            case PUNCH_RUSH, KICK_RUSH -> "the_world_idle";
            case IDLE, FOLLOWING, SUMMONING, DESUMMONING -> isStationary(player)
                    ? "the_world_idle"
                    : null; // No animation while the player is moving.
            default -> null;
        };
    }

    private static boolean shouldFaceShoulderCrosshair(StandActionState state) {
        // True while a time stop is being cast but is not yet active, provided it is charging or
        // isSkillHeld(5) is true.
        boolean chargingNormalTimeStop = state == StandActionState.TIME_STOP_CAST
                && !TheWorldClientData.isTimeStopActive()
                && (TheWorldClientData.isTimeStopCharging() || TheWorldClientData.isSkillHeld(5));
        // Also true when the local player owns a time stop that is not a counter time stop and is
        // charging a knife, holds skill 2, or is in either knife throw state.
        boolean usingNormalTimeStopKnife = TheWorldClientData.isLocalTimeStopOwner()
                && !TheWorldClientData.isCounterTimeStop()
                && (TheWorldClientData.isKnifeCharging()
                || TheWorldClientData.isSkillHeld(2)
                || state == StandActionState.NORMAL_KNIFE_THROW_1
                || state == StandActionState.NORMAL_KNIFE_THROW_2);
        return chargingNormalTimeStop || usingNormalTimeStopKnife;
    }

    /**
     * Turns the local player's body toward the point under the shoulder-camera crosshair. It
     * returns without changes if the level, the player or the shoulder camera is missing, or if
     * the camera is not ready.
     */
    private static void faceShoulderCrosshair(Minecraft mc, Player player) {
        if (mc == null || mc.f_91073_ == null || player == null || !CombatShoulderCamera.isActive()) return;
        Camera camera = mc.f_91063_.m_109153_();
        if (camera == null || !camera.m_90593_()) return;

        Vector3f joCameraLook = camera.m_253058_();
        Vec3 crosshairDirection = new Vec3(joCameraLook.x(), joCameraLook.y(), joCameraLook.z());
        // A near-zero camera look vector falls back to the player's own view vector; if that is
        // also zero, nothing is rotated.
        if (crosshairDirection.m_82556_() < 1.0E-6D) {
            crosshairDirection = player.m_20252_(1.0F);
        }
        if (crosshairDirection.m_82556_() < 1.0E-6D) return;
        crosshairDirection = crosshairDirection.m_82541_();

        Vec3 cameraPos = camera.m_90583_();
        // The ray runs 96 blocks from the camera, hits block colliders and ignores fluids; on a
        // miss, the ray's end point is used as the aim point.
        double range = 96.0D;
        Vec3 crosshairTarget = cameraPos.m_82549_(crosshairDirection.m_82490_(range));
        BlockHitResult terrainHit = mc.f_91073_.m_45547_(new ClipContext(
                cameraPos,
                crosshairTarget,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
        Vec3 aimPoint = terrainHit.m_6662_() == HitResult.Type.MISS ? crosshairTarget : terrainHit.m_82450_();
        // The anchor sits at 58% of the bounding-box height above the feet, about 1.04 blocks for
        // a 1.8-block-tall player.
        Vec3 actorAnchor = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.58D, 0.0D);
        // The vertical component is zeroed. If the aim point lies straight above or below the
        // anchor, the horizontal part of the look direction is used instead.
        Vec3 bodyFacing = aimPoint.m_82546_(actorAnchor).m_82542_(1.0D, 0.0D, 1.0D);
        if (bodyFacing.m_82556_() < 1.0E-6D) {
            bodyFacing = crosshairDirection.m_82542_(1.0D, 0.0D, 1.0D);
        }
        if (bodyFacing.m_82556_() < 1.0E-6D) return;

        // atan2(-x, z) in radians times 57.295776 gives degrees: facing (0,0,1) gives 0° and
        // facing (-1,0,0) gives 90°. The previous-tick body yaw is also set so the rendered body
        // does not blend in from the old yaw.
        float bodyYaw = (float) (Mth.m_14136_(-bodyFacing.f_82479_, bodyFacing.f_82481_) * 57.295776F);
        player.m_5618_(bodyYaw);
        player.f_20884_ = bodyYaw;
    }

    private static void lockBodyForwardWithStand(Player player, AbstractStandEntity stand) {
        // Both the current and the previous body yaw are set to the stand's body yaw, so the
        // player renders facing the same way as the stand.
        float forwardYaw = stand.f_20883_;
        player.m_5618_(forwardYaw);
        player.f_20884_ = forwardYaw;
    }

    /** Treated as stationary when not sprinting and the horizontal speed is almost zero. */
    private static boolean isStationary(Player player) {
        if (player == null) return false;
        // Sprinting counts as moving even if the measured velocity is tiny.
        if (player.m_20142_()) return false;
        Vec3 v = player.m_20184_();
        double horizontalSq = v.m_165925_();
        // A squared limit of 0.0001 means a horizontal speed under 0.01 blocks per tick; vertical
        // motion is ignored, so jumping or falling in place still counts as stationary.
        return horizontalSq < 0.0001D;
    }
}
