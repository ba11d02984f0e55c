/*
 * Holds entities and the local camera still on the client while a time stop runs. Each client tick
 * records a pose per qualifying entity, keyed by entity id, and writes that pose back into the
 * entity every tick until the entity stops qualifying; then its stored motion is restored. The
 * START phase only syncs the pose map. The END phase also switches sound through m_120391_ and
 * m_120407_, pins the local player's rotation, and syncs again. One render fraction is captured
 * per time stop and shared by every pose taken during it, and the public getters let rendering
 * read it in place of the live fraction.
 */
package com.sysaro.mod.client.stand;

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
public final class TheWorldClientTimeStopFreeze {
    /**
     * Entity id to captured pose; entries exist only while isTimeStopActive() holds and are
     * removed once an entity stops qualifying or the stop ends.
     */
    private static final Map<Integer, FrozenTransform> FROZEN_TRANSFORMS = new HashMap<>();
    /**
     * Edge flag so m_120391_ runs once when the freeze starts rather than every tick, and
     * m_120407_ only on the way out.
     */
    private static boolean soundPausedByTimeStop;
    /**
     * Set on the first END tick of a local freeze, and the angles below are captured then;
     * clearing it on unfreeze makes the next freeze take fresh angles.
     */
    private static boolean cameraRotationFrozen;
    private static float frozenYaw;
    private static float frozenPitch;
    /**
     * True once a time stop has captured its render fraction; reset by releaseFrozenTransforms so
     * each new stop captures again.
     */
    private static boolean renderClockFrozen;
    private static float frozenWorldRenderPartialTick;

    private TheWorldClientTimeStopFreeze() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Syncing on both phases re-applies every pose at the start and end of each tick; the
        // early return keeps sound and camera handling to one run per tick.
        if (event.phase == TickEvent.Phase.START) {
            synchronizeFrozenTransforms(minecraft);
            return;
        }

        // Needs a loaded world, so leaving the world while frozen makes this false and takes the
        // resume branch.
        boolean shouldPauseSound = minecraft.f_91073_ != null && TheWorldClientData.isFrozenByTimeStop();
        if (shouldPauseSound && !soundPausedByTimeStop) {
            minecraft.m_91106_().m_120391_();
            soundPausedByTimeStop = true;
        } else if (!shouldPauseSound && soundPausedByTimeStop) {
            // When m_91104_() is true the resume call is skipped but the flag is still cleared, so
            // no later tick issues it.
            if (!minecraft.m_91104_()) {
                minecraft.m_91106_().m_120407_();
            }
            soundPausedByTimeStop = false;
        }

        boolean shouldFreezeCamera = minecraft.f_91074_ != null && TheWorldClientData.isFrozenByTimeStop();
        if (shouldFreezeCamera) {
            if (!cameraRotationFrozen) {
                frozenYaw = minecraft.f_91074_.m_146908_();
                frozenPitch = minecraft.f_91074_.m_146909_();
                cameraRotationFrozen = true;
            }
            // The same yaw goes through three setters every tick, so any that changed during the
            // tick are put back.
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
        // With no world or no active stop, every held pose is released and the render clock is
        // reset.
        if (minecraft == null || minecraft.f_91073_ == null || !TheWorldClientData.isTimeStopActive()) {
            releaseFrozenTransforms(minecraft);
            return;
        }
        // Only the first sync of a stop captures the clamped fraction: m_91296_() returning 0.37
        // gives 0.37 for all poses of this stop, and 1.4 would give 1.0.
        if (!renderClockFrozen) {
            frozenWorldRenderPartialTick = Mth.m_14036_(minecraft.m_91296_(), 0.0f, 1.0f);
            renderClockFrozen = true;
        }
        Set<Integer> seen = new HashSet<>();
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (!TheWorldClientData.shouldFreezeEntity(entity)) {
                continue;
            }
            seen.add(entity.m_19879_());
            // Capture the pose once when the entity first freezes, then pin it there every tick
            FrozenTransform transform = FROZEN_TRANSFORMS.computeIfAbsent(entity.m_19879_(),
                    ignored -> FrozenTransform.capture(entity, frozenWorldRenderPartialTick));
            // Runs on every sync, not just at capture, so changes made to the entity between syncs
            // are overwritten.
            transform.enforce(entity);
        }
        // Release entities that are no longer frozen
        Iterator<Map.Entry<Integer, FrozenTransform>> iterator = FROZEN_TRANSFORMS.entrySet().iterator();
        // The iterator's remove lets entries be dropped while walking the map without a
        // ConcurrentModificationException.
        while (iterator.hasNext()) {
            Map.Entry<Integer, FrozenTransform> entry = iterator.next();
            if (seen.contains(entry.getKey())) {
                continue;
            }
            // The entity may have left the world; its entry is removed either way.
            Entity entity = minecraft.f_91073_.m_6815_(entry.getKey().intValue());
            if (entity != null) {
                entry.getValue().release(entity);
            }
            iterator.remove();
        }
    }

    private static void releaseFrozenTransforms(Minecraft minecraft) {
        // Reset even when the map is empty so the next stop captures a new fraction.
        renderClockFrozen = false;
        frozenWorldRenderPartialTick = 0.0f;
        if (FROZEN_TRANSFORMS.isEmpty()) {
            return;
        }
        // Without a world the entries are dropped with no release call.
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
     * Checked in order: a non-qualifying or null entity gets the clamped live value; one with a
     * stored pose gets the fraction it was captured at; one that qualifies but has no pose yet
     * gets the stop's fraction if captured, else live.
     */
    public static float getFrozenRenderPartialTick(Entity entity, float livePartialTick) {
        float live = Mth.m_14036_(livePartialTick, 0.0f, 1.0f);
        if (entity == null || !TheWorldClientData.shouldFreezeEntity(entity)) {
            return live;
        }
        FrozenTransform transform = FROZEN_TRANSFORMS.get(entity.m_19879_());
        if (transform != null) {
            return transform.renderPartialTick;
        }
        return renderClockFrozen ? frozenWorldRenderPartialTick : live;
    }

    /**
     * Frozen only while the stop is active and its fraction has been captured; otherwise the
     * clamped live value.
     */
    public static float getFrozenWorldRenderPartialTick(float livePartialTick) {
        float live = Mth.m_14036_(livePartialTick, 0.0f, 1.0f);
        return TheWorldClientData.isTimeStopActive() && renderClockFrozen ? frozenWorldRenderPartialTick : live;
    }

    /**
     * Applies the per-entity rule to the local player only while isFrozenByTimeStop() holds.
     */
    public static float getFrozenLocalRenderPartialTick(float livePartialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || !TheWorldClientData.isFrozenByTimeStop()) {
            return Mth.m_14036_(livePartialTick, 0.0f, 1.0f);
        }
        return getFrozenRenderPartialTick(minecraft.f_91074_, livePartialTick);
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Relies on the tick handler for the flag and angles; roll is forced to zero only while
        // frozen.
        if (!cameraRotationFrozen) {
            return;
        }
        event.setYaw(frozenYaw);
        event.setPitch(frozenPitch);
        event.setRoll(0.0f);
    }

    /**
     * x, y, z and the angles are values blended at renderPartialTick, and originalMotion is the
     * m_20184_() value at capture.
     */
    private record FrozenTransform(double x, double y, double z, float yaw, float pitch, float bodyYaw, float headYaw, Vec3 originalMotion,
            float renderPartialTick) {
        private static FrozenTransform capture(Entity entity, float partialTick) {
            float partial = Mth.m_14036_(partialTick, 0.0f, 1.0f);
            // Each angle comes from its (previous field, current value) pair at the clamped
            // fraction, so the pose matches what was on screen at that fraction.
            float yaw = Mth.m_14189_(partial, entity.f_19859_, entity.m_146908_());
            float pitch = Mth.m_14179_(partial, entity.f_19860_, entity.m_146909_());
            // Non-living entities have no body or head fields here, so both fall back to the
            // blended yaw.
            float body = entity instanceof LivingEntity living
                    ? Mth.m_14189_(partial, living.f_20884_, living.f_20883_)
                    : yaw;
            float head = entity instanceof LivingEntity livingHead
                    ? Mth.m_14189_(partial, livingHead.f_20886_, livingHead.f_20885_)
                    : yaw;
            return new FrozenTransform(
                    Mth.m_14139_(partial, entity.f_19790_, entity.m_20185_()),
                    Mth.m_14139_(partial, entity.f_19791_, entity.m_20186_()),
                    Mth.m_14139_(partial, entity.f_19792_, entity.m_20189_()),
                    yaw, pitch, body, head, entity.m_20184_(), partial);
        }

        /**
         * Writing the same values into the current position, both previous-position field sets and
         * the previous angles means any blend between them yields the same pose, and zero motion
         * is set each time.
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

        /**
         * Previous fields are set equal to current ones so the first frame after release shows no
         * blend from an older pose.
         */
        private void release(Entity entity) {
            entity.m_20256_(originalMotion);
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
