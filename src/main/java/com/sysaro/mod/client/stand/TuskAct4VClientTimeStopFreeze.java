/*
 * Holds entities and the local camera still on the client during this stand's time stop. Freeze
 * state comes from TuskAct4VTimeStopClientData. Each client tick captures a pose per qualifying
 * entity, keyed by entity id, and writes it back every tick until the entity drops out. The END
 * phase passes the local freeze flag to TuskAct4VSoundIsolation, pins the local player's rotation,
 * and syncs again. Each pose also keeps the entity's position as it stood at capture; on release
 * the entity may snap back to that position with zero motion instead of getting its old motion
 * back.
 */
package com.sysaro.mod.client.stand;

import com.sysaro.mod.client.sound.TuskAct4VSoundIsolation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TuskAct4VClientTimeStopFreeze {
    /**
     * Entity id to captured pose; filled only while isActive() holds and emptied when the stop
     * ends.
     */
    private static final Map<Integer, FrozenTransform> FROZEN_TRANSFORMS = new HashMap<>();
    /**
     * Set on the first END tick of a local freeze, with the angles below captured then; clearing
     * it lets the next freeze take fresh angles.
     */
    private static boolean cameraRotationFrozen;
    private static float frozenYaw;
    private static float frozenPitch;
    /**
     * Marks that the current stop has captured its shared render fraction; reset on release so a
     * new stop recaptures.
     */
    private static boolean renderClockFrozen;
    private static float frozenWorldRenderPartialTick;

    private TuskAct4VClientTimeStopFreeze() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Syncing on both phases re-applies every pose twice per tick; the return limits sound and
        // camera handling to END.
        if (event.phase == TickEvent.Phase.START) {
            synchronizeFrozenTransforms(minecraft);
            return;
        }

        // Passed every END tick, not only on change, together with m_91104_(); a null world counts
        // as not frozen.
        boolean shouldIsolateSound = minecraft.f_91073_ != null && TuskAct4VTimeStopClientData.isLocalFrozen();
        TuskAct4VSoundIsolation.update(shouldIsolateSound, minecraft.m_91104_());

        boolean shouldFreezeCamera = minecraft.f_91074_ != null && TuskAct4VTimeStopClientData.isLocalFrozen();
        if (shouldFreezeCamera) {
            if (!cameraRotationFrozen) {
                frozenYaw = minecraft.f_91074_.m_146908_();
                frozenPitch = minecraft.f_91074_.m_146909_();
                cameraRotationFrozen = true;
            }
            // All three yaw setters get the stored yaw each tick so none of them drifts during a
            // freeze.
            minecraft.f_91074_.m_146922_(frozenYaw);
            minecraft.f_91074_.m_5616_(frozenYaw);
            minecraft.f_91074_.m_5618_(frozenYaw);
            minecraft.f_91074_.m_146926_(frozenPitch);
        } else {
            cameraRotationFrozen = false;
        }

        synchronizeFrozenTransforms(minecraft);
    }

    private static void synchronizeFrozenTransforms(Minecraft minecraft) {
        // No world or no active stop releases all poses and resets the render clock.
        if (minecraft == null || minecraft.f_91073_ == null || !TuskAct4VTimeStopClientData.isActive()) {
            releaseFrozenTransforms(minecraft);
            return;
        }
        // First sync of a stop only: m_91296_() of 0.6 gives 0.6 for every pose captured in this
        // stop, and values outside 0 to 1 are clamped.
        if (!renderClockFrozen) {
            frozenWorldRenderPartialTick = Mth.m_14036_(minecraft.m_91296_(), 0.0f, 1.0f);
            renderClockFrozen = true;
        }
        Set<Integer> seen = new HashSet<>();
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (!TuskAct4VTimeStopClientData.shouldFreezeEntity(entity)) {
                continue;
            }
            seen.add(entity.m_19879_());
            // Capture the pose once when the entity first freezes, then pin it there every tick
            FrozenTransform transform = FROZEN_TRANSFORMS.computeIfAbsent(entity.m_19879_(),
                    ignored -> FrozenTransform.capture(entity, frozenWorldRenderPartialTick));
            // Re-applied every sync so movement from other code between syncs is undone.
            transform.enforce(entity);
        }
        // Release entities that are no longer frozen
        Iterator<Map.Entry<Integer, FrozenTransform>> iterator = FROZEN_TRANSFORMS.entrySet().iterator();
        // Entries not seen this pass are released and removed through the iterator, which avoids a
        // ConcurrentModificationException.
        while (iterator.hasNext()) {
            Map.Entry<Integer, FrozenTransform> entry = iterator.next();
            if (seen.contains(entry.getKey())) {
                continue;
            }
            // An id whose entity is gone is still removed, only without a release call.
            Entity entity = minecraft.f_91073_.m_6815_(entry.getKey().intValue());
            if (entity != null) {
                entry.getValue().release(entity);
            }
            iterator.remove();
        }
    }

    private static void releaseFrozenTransforms(Minecraft minecraft) {
        // Cleared even with an empty map so the next stop captures its own fraction.
        renderClockFrozen = false;
        frozenWorldRenderPartialTick = 0.0f;
        if (FROZEN_TRANSFORMS.isEmpty()) {
            return;
        }
        // Without a world the entries are dropped without restoring anything.
        if (minecraft != null && minecraft.f_91073_ != null) {
            for (Map.Entry<Integer, FrozenTransform> entry : FROZEN_TRANSFORMS.entrySet()) {
                Entity entity = minecraft.f_91073_.m_6815_(entry.getKey().intValue());
                if (entity != null) {
                    entry.getValue().release(entity);
                }
            }
        }
        FROZEN_TRANSFORMS.clear();
    }

    /**
     * A null or non-qualifying entity gets the clamped live value, an entity with a pose gets its
     * capture fraction, and one qualifying before its first capture gets the stop's fraction when
     * captured, else live.
     */
    public static float getFrozenRenderPartialTick(Entity entity, float livePartialTick) {
        float live = Mth.m_14036_(livePartialTick, 0.0f, 1.0f);
        if (entity == null || !TuskAct4VTimeStopClientData.shouldFreezeEntity(entity)) {
            return live;
        }
        FrozenTransform transform = FROZEN_TRANSFORMS.get(entity.m_19879_());
        if (transform != null) {
            return transform.renderPartialTick;
        }
        return renderClockFrozen ? frozenWorldRenderPartialTick : live;
    }

    /**
     * Frozen only while the stop is active and its fraction has been captured.
     */
    public static float getFrozenWorldRenderPartialTick(float livePartialTick) {
        float live = Mth.m_14036_(livePartialTick, 0.0f, 1.0f);
        return TuskAct4VTimeStopClientData.isActive() && renderClockFrozen ? frozenWorldRenderPartialTick : live;
    }

    /**
     * Uses the per-entity rule for the local player only while isLocalFrozen() holds.
     */
    public static float getFrozenLocalRenderPartialTick(float livePartialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || !TuskAct4VTimeStopClientData.isLocalFrozen()) {
            return Mth.m_14036_(livePartialTick, 0.0f, 1.0f);
        }
        return getFrozenRenderPartialTick(minecraft.f_91074_, livePartialTick);
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Flag and angles come from the tick handler; roll is zeroed only while frozen.
        if (!cameraRotationFrozen) {
            return;
        }
        event.setYaw(frozenYaw);
        event.setPitch(frozenPitch);
        event.setRoll(0.0f);
    }

    /**
     * x, y, z are blended at renderPartialTick for display, while logicalX, logicalY, logicalZ are
     * the unblended current position at capture, used only when release discards motion.
     */
    private record FrozenTransform(double x, double y, double z, double logicalX, double logicalY, double logicalZ,
            float yaw, float pitch, float bodyYaw, float headYaw, Vec3 originalMotion, float renderPartialTick) {
        private static FrozenTransform capture(Entity entity, float partialTick) {
            float partial = Mth.m_14036_(partialTick, 0.0f, 1.0f);
            // Each angle is taken from its (previous field, current value) pair at the clamped
            // fraction, matching the frame on screen when the freeze began.
            float yaw = Mth.m_14189_(partial, entity.f_19859_, entity.m_146908_());
            float pitch = Mth.m_14179_(partial, entity.f_19860_, entity.m_146909_());
            // Non-living entities lack body and head fields here, so both reuse the blended yaw.
            float body = entity instanceof LivingEntity living
                    ? Mth.m_14189_(partial, living.f_20884_, living.f_20883_)
                    : yaw;
            float head = entity instanceof LivingEntity livingHead
                    ? Mth.m_14189_(partial, livingHead.f_20886_, livingHead.f_20885_)
                    : yaw;
            // Position is blended the same way, for example halfway between the previous fields
            // and current position at 0.5, while the logical copy keeps the current position.
            return new FrozenTransform(
                    Mth.m_14139_(partial, entity.f_19790_, entity.m_20185_()),
                    Mth.m_14139_(partial, entity.f_19791_, entity.m_20186_()),
                    Mth.m_14139_(partial, entity.f_19792_, entity.m_20189_()),
                    entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    yaw, pitch, body, head, entity.m_20184_(), partial);
        }

        /**
         * Current position, both previous-position field sets and the previous angles all get the
         * same values, so any blend among them draws the same pose; motion is zeroed every call.
         */
        private void enforce(Entity entity) {
            entity.m_6034_(x, y, z);
            entity.f_19854_ = x;
            entity.f_19855_ = y;
            entity.f_19856_ = z;
            entity.f_19790_ = x;
            entity.f_19791_ = y;
            entity.f_19792_ = z;
            entity.m_146922_(yaw);
            entity.m_146926_(pitch);
            entity.f_19859_ = yaw;
            entity.f_19860_ = pitch;
            entity.m_20256_(Vec3.f_82478_);
            if (entity instanceof LivingEntity living) {
                living.f_20883_ = bodyYaw;
                living.f_20884_ = bodyYaw;
                living.f_20885_ = headYaw;
                living.f_20886_ = headYaw;
            }
        }

        private void release(Entity entity) {
            // When motion is discarded, snap back to the logical position captured at freeze time
            boolean discardMotion = TuskAct4VTimeStopClientData.shouldDiscardReleasedMotion(entity);
            // Snaps back to the unblended capture position, so display-only blending does not
            // become the entity's real position.
            if (discardMotion) {
                entity.m_6034_(logicalX, logicalY, logicalZ);
            }
            // Discarded motion becomes zero; otherwise the motion held at capture is restored.
            entity.m_20256_(discardMotion ? Vec3.f_82478_ : originalMotion);
            // Previous fields are read after any move above, so they match the final position and
            // the first frame does not blend from the pinned pose.
            entity.f_19854_ = entity.m_20185_();
            entity.f_19855_ = entity.m_20186_();
            entity.f_19856_ = entity.m_20189_();
            entity.f_19790_ = entity.m_20185_();
            entity.f_19791_ = entity.m_20186_();
            entity.f_19792_ = entity.m_20189_();
            entity.f_19859_ = entity.m_146908_();
            entity.f_19860_ = entity.m_146909_();
        }
    }
}
