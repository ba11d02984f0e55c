/*
 * Tracks glide states received per entity id and keeps each one only while it is refreshed within
 * STALE_TICKS game ticks. Renderers use a state to face the body into the surface and tilt the
 * model 90 degrees whenever the surface normal is near-horizontal. update stores or drops an entry
 * and, for the local player, pushes the stored velocity at once. onClientTick prunes stale entries
 * at tick end and reapplies the velocity every tick while an entry remains. localGravityOwnerId
 * records which local player had m_20242_(true) applied, so only that player is reset on removal,
 * staleness, world unload or logout.
 */
package com.sysaro.mod.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side glide state for Tusk, keyed by entity id; drives the local player's motion while gliding.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TuskGlideClientState {
    /**
     * An entry last updated at game time 100 is still used at 105 (difference 5) and is dropped or
     * ignored from 106 on.
     */
    private static final int STALE_TICKS = 5;
    /**
     * Filled only by update and pruned by onClientTick, getFresh and the logout and unload paths;
     * keys are entity ids, so entries from another level are never matched by level.
     */
    private static final Map<Integer, GlideState> ACTIVE = new HashMap<>();
    /**
     * Integer.MIN_VALUE means no local player currently holds the state set by applyLocalMotion.
     */
    private static int localGravityOwnerId = Integer.MIN_VALUE;

    private TuskGlideClientState() {
    }

    public static void update(int entityId, boolean active, Vec3 normal, Vec3 lookPlane, Vec3 velocity) {
        Minecraft minecraft = Minecraft.m_91087_();
        // A deactivation, or any packet while no level is loaded, removes the entry and gives back
        // the local player's state if that player owned it.
        if (!active || minecraft.f_91073_ == null) {
            ACTIVE.remove(entityId);
            releaseLocalGravity(minecraft.f_91074_, entityId);
            return;
        }
        // Non-finite vectors or a near-zero normal are ignored without touching the existing
        // entry, which then expires after STALE_TICKS unless a valid update follows.
        if (!isFinite(normal) || normal.m_82556_() < 1.0e-6D || !isFinite(lookPlane) || !isFinite(velocity)) {
            return;
        }
        long now = minecraft.f_91073_.m_46467_();
        // The normal is normalized outright because the check above already rules out zero length;
        // a zero-length lookPlane becomes the zero vector.
        GlideState state = new GlideState(normal.m_82541_(), safeNormalize(lookPlane), velocity, now);
        ACTIVE.put(entityId, state);
        // The local player gets the velocity in the same frame the packet arrives, not one tick
        // later.
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == entityId) {
            applyLocalMotion(minecraft.f_91074_, state);
        }
    }

    public static boolean isActive(LivingEntity entity) {
        return getFresh(entity) != null;
    }

    public static float resolveRenderedRootYaw(LivingEntity entity, float fallbackYaw) {
        GlideState state = getFresh(entity);
        // Only a near-horizontal normal counts as a wall, so floor or ceiling glides keep the
        // caller's yaw.
        if (!isWallAttached(state)) {
            return fallbackYaw;
        }

        // The body must face the wall.
        Vec3 intoWall = state.normal.m_82490_(-1.0D);
        // Negating the normal gives the direction into the wall, and the angle from m_14136_ is
        // multiplied into degrees for the returned yaw.
        return (float) (Mth.m_14136_(-intoWall.f_82479_, intoWall.f_82481_) * 57.2957763671875D);
    }

    public static void applyRootPitch(LivingEntity entity, PoseStack poseStack) {
        GlideState state = getFresh(entity);
        if (!isWallAttached(state) || poseStack == null) {
            return;
        }

        // Tip the model 90 degrees about X, pivoting 0.9 blocks above its origin.
        poseStack.m_85837_(0.0D, 0.9D, 0.0D);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        poseStack.m_85837_(0.0D, -0.9D, 0.0D);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, after the START phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // With no level, every entry is cleared and the owner is handed back, so nothing carries
        // over to the next world.
        if (minecraft.f_91073_ == null) {
            releaseLocalGravity(minecraft.f_91074_, localGravityOwnerId);
            ACTIVE.clear();
            return;
        }

        long now = minecraft.f_91073_.m_46467_();
        Iterator<Map.Entry<Integer, GlideState>> iterator = ACTIVE.entrySet().iterator();
        // Removal goes through the iterator, because removing from ACTIVE directly while iterating
        // its entry set would throw.
        while (iterator.hasNext()) {
            Map.Entry<Integer, GlideState> entry = iterator.next();
            if (now - entry.getValue().updatedGameTime > STALE_TICKS) {
                int entityId = entry.getKey();
                iterator.remove();
                releaseLocalGravity(minecraft.f_91074_, entityId);
            }
        }

        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }

        // Reapplying each tick holds the player on the stored velocity until the entry goes stale.
        GlideState state = ACTIVE.get(player.m_19879_());
        if (state != null) {
            applyLocalMotion(player, state);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        Minecraft minecraft = Minecraft.m_91087_();
        releaseLocalGravity(minecraft.f_91074_, localGravityOwnerId);
        ACTIVE.clear();
    }

    private static GlideState getFresh(LivingEntity entity) {
        if (entity == null || entity.m_9236_() == null) {
            return null;
        }
        GlideState state = ACTIVE.get(entity.m_19879_());
        long now = entity.m_9236_().m_46467_();
        // Uses the entity's own level time, so a stale entry not yet pruned by the tick handler is
        // already treated as inactive here.
        return state != null && now - state.updatedGameTime <= STALE_TICKS ? state : null;
    }

    private static boolean isWallAttached(GlideState state) {
        // A normal of (1, 0, 0) counts as a wall; (0, 1, 0), or any normal with a y component of
        // 0.25 or more in magnitude, does not.
        return state != null && Math.abs(state.normal.f_82480_) < 0.25D;
    }

    private static void applyLocalMotion(LocalPlayer player, GlideState state) {
        acquireLocalGravity(player);
        player.m_20242_(true);
        player.m_20256_(state.velocity);
        // Zeroed on every application, not only the first.
        player.f_19789_ = 0.0F;
    }

    private static void acquireLocalGravity(LocalPlayer player) {
        if (player == null) {
            return;
        }

        int entityId = player.m_19879_();
        if (localGravityOwnerId == entityId) {
            return;
        }

        // Before a new id takes ownership, the old owner is released, and that only succeeds if it
        // is still the current local player.
        releaseLocalGravity(Minecraft.m_91087_().f_91074_, localGravityOwnerId);
        localGravityOwnerId = entityId;
    }

    private static void releaseLocalGravity(LocalPlayer player, int entityId) {
        // Nothing changes unless the given id is both the recorded owner and the current local
        // player's id.
        if (player == null || localGravityOwnerId == Integer.MIN_VALUE || localGravityOwnerId != entityId
                || player.m_19879_() != entityId) {
            return;
        }

        // When m_5833_() is true or f_35935_ is set, m_20242_ is left as it is, but ownership is
        // still cleared.
        if (!player.m_5833_() && !player.m_150110_().f_35935_) {
            player.m_20242_(false);
        }
        localGravityOwnerId = Integer.MIN_VALUE;
    }

    private static Vec3 safeNormalize(Vec3 vector) {
        // Returns the zero vector instead of dividing by a near-zero length.
        return vector.m_82556_() < 1.0e-6D ? Vec3.f_82478_ : vector.m_82541_();
    }

    private static boolean isFinite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.f_82479_)
                && Double.isFinite(vector.f_82480_)
                && Double.isFinite(vector.f_82481_);
    }

    private record GlideState(Vec3 normal, Vec3 direction, Vec3 velocity, long updatedGameTime) {
    }
}
