/*
 * Keeps a client-side table of players moving through a Tusk wormhole, keyed by entity id and
 * filled by update with a unit surface normal, a target id and the game time of the call. Entries
 * older than STALE_TICKS are ignored by getFresh and purged by the tick handler, and the table is
 * emptied on logout or when no level exists. Render code queries it to tilt and turn the body onto
 * the surface, hide the stand during the Act 3 X clips, clip body pixels against a plane and aim
 * at the stored target. Hand-entry and travel holes are found by scanning nearby owned
 * TuskRotationHoleEntity instances, not from the table.
 */
package com.sysaro.mod.client.animation;

import com.sysaro.mod.entity.TuskRotationHoleEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TuskWormholeClientState {
    /**
     * Maximum age of an entry in game ticks: an entry updated at time 100 is fresh through 108 and
     * dropped at 109, so updates must keep arriving.
     */
    private static final int STALE_TICKS = 8;
    /**
     * Distance along the surface normal from the hole surface to the camera focus during the doing
     * clip.
     */
    private static final double CAMERA_SURFACE_OFFSET = 0.82D;
    /**
     * Animation tick of the ready clips from which the stand is hidden.
     */
    private static final float STAND_ENTRY_HIDE_TICK = 30f;
    /**
     * Number of ticks at the start of the done and shoot clips during which the stand stays
     * hidden.
     */
    private static final float STAND_EXIT_HIDDEN_TICKS = 12f;

    /**
     * Entity id to the latest wormhole state, shared by every static query below.
     */
    private static final Map<Integer, WormholeState> ACTIVE = new HashMap<>();
    
    private TuskWormholeClientState() {}

    /**
     * An inactive update or a missing level removes the entry; a non-finite or near-zero normal is
     * ignored and leaves any earlier entry to age out. Valid normals are normalized before they
     * are stored.
     */
    public static void update(int playerId, boolean active, Vec3 surfaceNormal, int targetId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!active || minecraft.f_91073_ == null) { ACTIVE.remove(playerId); return; }
        if (!isFinite(surfaceNormal) || surfaceNormal.m_82556_() < 1.0E-6D) return;
        ACTIVE.put(playerId, new WormholeState(surfaceNormal.m_82541_(), targetId, minecraft.f_91073_.m_46467_()));
    }
    public static boolean isActive(LivingEntity entity) { return getFresh(entity) != null; }
    /**
     * Detected from nearby hole entities rather than ACTIVE, so it needs no update call.
     */
    public static boolean isAct3HandWormholeActive(LivingEntity entity) { return findOwnedHandEntryHole(entity) != null;
    }
    public static HumanoidArm getAct3HandWormholeArm(LivingEntity entity) {
        TuskRotationHoleEntity hole = findOwnedHandEntryHole(entity);
        // Null when there is no hole, otherwise the side the hole fires from.
        return hole == null ? null : (hole.isFiringRight() ? HumanoidArm.RIGHT : HumanoidArm.LEFT);
    }
    /**
     * False unless the owner has a fresh entry. Ready clips hide the stand from tick 30 on, the
     * doing clip always hides it, and the done and shoot clips hide it for their first 12 ticks or
     * while the tick is negative.
     */
    public static boolean shouldHideStand(Player owner, float partialTick) {
        if (owner == null || getFresh(owner) == null) return false;

        float animationTick = ClientPlayerAnimationHandler.getActiveAnimationTick(owner, partialTick);
        if (ClientPlayerAnimationHandler.isAnimationActive(owner, "tusk_act3_x_ready_right")
                || ClientPlayerAnimationHandler.isAnimationActive(owner, "tusk_act3_x_ready_left")) {
            return animationTick >= 0.0f && animationTick >= STAND_ENTRY_HIDE_TICK;
        }
        if (ClientPlayerAnimationHandler.isAnimationActive(owner, "tusk_act3_x_doing")) return true;
        if (ClientPlayerAnimationHandler.isAnimationActive(owner, "tusk_act3_x_done") || ClientPlayerAnimationHandler.isAnimationActive(owner, "tusk_act3_x_shoot_right") || ClientPlayerAnimationHandler.isAnimationActive(owner, "tusk_act3_x_shoot_left")) {
            return animationTick < 0.0f || animationTick < STAND_EXIT_HIDDEN_TICKS;
        }

        // Outside the wormhole animations, follow the owner's own invisibility.
        return owner.m_20145_();
    }
    /**
     * A hand-entry hole takes priority: the plane sits at the firing arm's fresh midpoint when
     * there is one, otherwise at the hole's smoothed surface, both with radius 0.205. A travel
     * hole gives a radius-0 plane only during the ready, done and shoot clips; null means no
     * clipping.
     */
    public static BodyClipPlane getBodyClipPlane(LivingEntity entity, float partialTick) {
        if (!(entity instanceof Player player) || entity.m_9236_() == null) return null;

        TuskRotationHoleEntity handEntryHole = findOwnedHandEntryHole(entity);
        if (handEntryHole != null) {
            if (entity instanceof AbstractClientPlayer clientPlayer) {
                TuskAct1PalmAnchor.ArmMidpoint midpoint = TuskAct1PalmAnchor.getFreshArmMidpoint(
                        clientPlayer, handEntryHole.isFiringRight());
                if (midpoint != null) {
                    return new BodyClipPlane(midpoint.position(), midpoint.normal(),
                            0.205D);
                }
            }
            return new BodyClipPlane(
                    handEntryHole.getSmoothedAct3SurfacePosition(partialTick),
                    handEntryHole.getSmoothedAct3SurfaceNormal(partialTick),
                    0.205D);
        }

        if (!usesWormholeBodyClipping(player)) return null;
        TuskRotationHoleEntity hole = findOwnedTravelHole(entity);
        if (hole == null) return null;
        return new BodyClipPlane(hole.getSmoothedAct3SurfacePosition(partialTick),
                hole.getSmoothedAct3SurfaceNormal(partialTick), 0.0D);
    }
    /**
     * Travel-hole surface pushed out 0.82 blocks along its normal, only while the doing clip
     * plays; null otherwise.
     */
    public static Vec3 getDoingCameraFocus(LivingEntity entity, float partialTick) {
        if (!(entity instanceof Player player)
                || !ClientPlayerAnimationHandler.isAnimationActive(player, "tusk_act3_x_doing")) return null;
        TuskRotationHoleEntity hole = findOwnedTravelHole(entity);
        if (hole == null) return null;
        Vec3 normal = hole.getSmoothedAct3SurfaceNormal(partialTick);
        return hole.getSmoothedAct3SurfacePosition(partialTick).m_82549_(normal.m_82490_(CAMERA_SURFACE_OFFSET));
    }

    private static boolean usesWormholeBodyClipping(Player player) {
        return ClientPlayerAnimationHandler.isAnimationActive(player, "tusk_act3_x_ready_right")
                || ClientPlayerAnimationHandler.isAnimationActive(player, "tusk_act3_x_ready_left")
                || ClientPlayerAnimationHandler.isAnimationActive(player, "tusk_act3_x_done")
                || ClientPlayerAnimationHandler.isAnimationActive(player, "tusk_act3_x_shoot_right")
                || ClientPlayerAnimationHandler.isAnimationActive(player, "tusk_act3_x_shoot_left");
    }
    /**
     * Nearest owned travel hole within the bounding box grown by 4 blocks, compared by squared
     * distance; null when none is found.
     */
    private static TuskRotationHoleEntity findOwnedTravelHole(LivingEntity entity) {
        if (entity == null || entity.m_9236_() == null) return null;
        return entity.m_9236_().m_6443_(TuskRotationHoleEntity.class, entity.m_20191_().m_82400_(4.0D),
                        hole -> hole.isAct3TravelHole() && hole.isOwnedBy(entity)).stream()
                .min((first, second) -> Double.compare(first.m_20280_(entity), second.m_20280_(entity)))
                .orElse(null);
    }
    /**
     * Same search within 2.5 blocks for hand-entry holes, skipping collapsing ones so a closing
     * hole no longer counts as open.
     */
    private static TuskRotationHoleEntity findOwnedHandEntryHole(LivingEntity entity) {
        if (entity == null || entity.m_9236_() == null) return null;
        return entity.m_9236_().m_6443_(TuskRotationHoleEntity.class, entity.m_20191_().m_82400_(2.5D),
                        hole -> hole.isAct3HandEntryHole() && !hole.isCollapsing() && hole.isOwnedBy(entity)).stream()
                .min((first, second) -> Double.compare(first.m_20280_(entity), second.m_20280_(entity)))
                .orElse(null);
    }
    /**
     * Applies only to near-vertical walls; a normal whose Y part is 0.25 or more in magnitude
     * keeps the fallback. atan2 of the into-surface vector is converted from radians to degrees:
     * normal (1,0,0) gives into-surface (-1,0,0), and atan2(1, 0) gives 90 degrees.
     */
    public static float resolveRenderedRootYaw(LivingEntity entity, float fallbackYaw) {
        WormholeState state = getFresh(entity);
        if (state == null || Math.abs(state.surfaceNormal.f_82480_) >= 0.25D) return fallbackYaw;
        Vec3 intoSurface = state.surfaceNormal.m_82490_(-1.0D);
        return (float) (Mth.m_14136_(-intoSurface.f_82479_, intoSurface.f_82481_) * 57.2957763671875D);
    }
    /**
     * Rotates the model so its up axis matches the surface normal, pivoting 0.9 blocks above the
     * origin. Angles of 1e-4 radians or less skip the rotation, and when up and normal point in
     * opposite directions the cross product vanishes, so the X axis is used for a half-turn flip.
     */
    public static void applyRootOrientation(LivingEntity entity, PoseStack poseStack) {
        WormholeState state = getFresh(entity);
        if (state == null || poseStack == null) return;
        Vec3 modelUp = new Vec3(0.0D, 1.0D, 0.0D);
        double angle = Math.acos(Mth.m_14008_(modelUp.m_82526_(state.surfaceNormal), -1.0D, 1.0D));
        if (angle <= 1.0E-4D) return;
        Vec3 axis = modelUp.m_82537_(state.surfaceNormal);
        if (axis.m_82556_() <= 1.0E-8D) axis = new Vec3(1.0D, 0.0D, 0.0D); else axis = axis.m_82541_();
        poseStack.m_85837_(0.0D, 0.9D, 0.0D);
        poseStack.m_252781_(new Quaternionf().fromAxisAngleRad((float) axis.f_82479_, (float) axis.f_82480_, (float) axis.f_82481_, (float) angle));
        poseStack.m_85837_(0.0D, -0.9D, 0.0D);
    }
    /**
     * Unit vector from the player's eyes to the stored target's eyes. Returns the zero vector when
     * there is no fresh state, a negative target id, a missing, non-living or dead target, or
     * coinciding eye positions.
     */
    public static Vec3 getAutomaticAimDirection(LivingEntity player) {
        WormholeState state = getFresh(player);
        if (state == null || state.targetId < 0 || player.m_9236_() == null) return Vec3.f_82478_;
        Entity target = player.m_9236_().m_6815_(state.targetId);
        if (!(target instanceof LivingEntity living) || !living.m_6084_()) return Vec3.f_82478_;
        Vec3 direction = living.m_146892_().m_82546_(player.m_146892_());
        return direction.m_82556_() <= 1.0E-8D ? Vec3.f_82478_ : direction.m_82541_();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Purges stale entries once per tick so the map does not keep players whose updates have
        // stopped.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) { ACTIVE.clear(); return; }
        long now = minecraft.f_91073_.m_46467_();
        Iterator<Map.Entry<Integer, WormholeState>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) if (now - iterator.next().getValue().updatedGameTime > STALE_TICKS) iterator.remove();
    }
    @SubscribeEvent public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) { ACTIVE.clear(); }
    /**
     * Compares against the entity's own level time, so an entry reads as stale after STALE_TICKS
     * even before the tick purge removes it.
     */
    private static WormholeState getFresh(LivingEntity entity) {
        if (entity == null || entity.m_9236_() == null) return null;
        WormholeState state = ACTIVE.get(entity.m_19879_());
        return state == null || entity.m_9236_().m_46467_() - state.updatedGameTime > STALE_TICKS ? null : state;
    }
    private static boolean isFinite(Vec3 value) { return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_); }
    private static float smoothStep(float edge0, float edge1, float value) {
        if (edge0 == edge1) return value < edge0 ? 0f : 1f;
        float t = Mth.m_14036_((value - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }
    /**
     * surfaceNormal is stored at unit length; a negative targetId means there is no target.
     */
    private record WormholeState(Vec3 surfaceNormal, int targetId, long updatedGameTime) {}

    /** Client-side world-space plane used to clip body pixels that should travel through a wormhole. */
    public record BodyClipPlane(Vec3 surfacePosition, Vec3 surfaceNormal, double clipRadius) {}
}
