/*
 * Checks, on Dev's own client, that cutscene cameras take over the view and give it back. The
 * first test sends the Road Roller cinematic start and stop packets straight to Dev for a joined
 * caster. The second reaches the same cutscene through Dev's keys and samples his height and
 * camera pitch each tick. The third right-clicks a Stone Mask and compares the first drawn frame
 * with the cutscene's camera entity. Each test restores Dev in a finally block.
 */
package com.sysaro.mod.client.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.registry.ModItems;
import com.sysaro.mod.stand.theworld.TheWorldRoadRollerMotion;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RoadRollerCutsceneCameraTest {
    /** One frame drawn; the camera it was drawn from. */
    private static Camera frame() {
        // Drawing a frame runs the camera setup, so the camera read next reflects the cutscene at
        // partial tick 0.5.
        Minecraft.m_91087_().f_91063_.render(0.5F);
        return Minecraft.m_91087_().f_91063_.m_109153_();
    }

    @Test
    void forcedCinematicTakesTheCameraUntilItsStopPacket() {
        ServerPlayer dev = JojoTestHost.dev();
        ServerPlayer caster = JojoTestHost.join("CamRoadRollerCaster");
        Minecraft minecraft = Minecraft.m_91087_();
        JojoTestHost.resetDev();
        // Read after resetDev, which sets first person, so the restore check below expects first
        // person.
        CameraType before = minecraft.f_91066_.m_92176_();
        try {
            Vec3 feet = dev.m_20182_();
            // The caster is a joined player, not Dev, so only the client's handling of the packet
            // runs, not The World's skill.
            ModNetwork.sendRoadRollerCinematicStart(dev, caster, new TheWorldRoadRollerMotion.MotionPlan(
                    feet, feet.m_82520_(0, 0, 6), feet.f_82480_ + 8, feet.f_82480_ + 12, feet.f_82480_ + 10, 0.0F), 0);
            JojoTestHost.tick(20);
            Camera shot = frame();
            assertTrue(TheWorldRoadRollerCutsceneCamera.isActive());
            assertEquals(CameraType.THIRD_PERSON_BACK, minecraft.f_91066_.m_92176_());
            // resetDev set Dev's client pitch to 0, so a non-zero pitch can only come from the
            // cutscene shot.
            assertNotEquals(0.0F, shot.m_90589_(), "the authored shot replaced the live angles");

            ModNetwork.sendRoadRollerCinematicStop(dev, caster.m_20148_());
            JojoTestHost.tick(1);
            frame();
            assertFalse(TheWorldRoadRollerCutsceneCamera.isActive());
            assertEquals(before, minecraft.f_91066_.m_92176_(), "the player's view type is restored");
        } finally {
            // Sent again so the cutscene also ends when an assertion failed before the first stop.
            ModNetwork.sendRoadRollerCinematicStop(dev, caster.m_20148_());
            JojoTestHost.tick(1);
            minecraft.f_91066_.m_92157_(before);
            JojoTestHost.leave(caster);
        }
    }

    /** Dev stops time with G held, then G again calls his Road Roller; its cutscene lasts 460 ticks. */
    @Test
    void devsOwnRoadRollerCarriesHimUpAndItsCameraMoves() {
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            JojoTestHost.command(JojoTestHost.dev(), "/jojo stand give Dev the_world");
            JojoTestHost.tap(ModKeyMappings.VAMPIRE_COMBAT_TOGGLE);
            JojoTestHost.tap(ModKeyMappings.STAND_TOGGLE);
            JojoTestHost.tick(41);
            // Holding G for 5 ticks stops time; the tap after the release then calls the Road
            // Roller.
            ModKeyMappings.POWER_SKILL_5.press();
            JojoTestHost.tick(5);
            ModKeyMappings.POWER_SKILL_5.release();
            JojoTestHost.tick(1);
            JojoTestHost.tap(ModKeyMappings.POWER_SKILL_5);
            double highest = 0.0D;
            Set<Float> pitches = new HashSet<>();
            // 470 ticks cover the 460-tick cutscene with 10 to spare.
            for (int i = 0; i < 470; i++) {
                JojoTestHost.tick(1);
                highest = Math.max(highest, minecraft.f_91074_.m_20186_());
                pitches.add(frame().m_90589_());
            }
            // Expects a peak near 128, within 8 blocks either way.
            assertEquals(128.0D, highest, 8.0D, "carried up");
            // resetDev placed Dev at y 0, so ending within half a block of it means he came back
            // down.
            assertEquals(0.0D, JojoTestHost.dev().m_20186_(), 0.5D, "and landed");
            // More than 100 distinct pitches across the frames means the shot kept moving.
            assertTrue(pitches.size() > 100, "the shot moved: " + pitches.size());
        } finally {
            JojoTestHost.resetDev();
        }
    }

    /** Dev's right click with a Stone Mask starts its cutscene, which takes the camera from the first frame on. */
    @Test
    void stoneMaskCutscenesFirstFrameIsDrawnFromItsCamera() {
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            // Slot 0 is the selected hotbar slot, since resetDev selected it, so the mask is in
            // Dev's main hand.
            JojoTestHost.dev().m_150109_().m_6836_(0, new ItemStack(ModItems.STONE_MASK.get()));
            JojoTestHost.tick(1);
            JojoTestHost.tap(minecraft.f_91066_.f_92095_);
            Camera shot = frame();
            Entity camera = minecraft.m_91288_();
            assertNotSame(minecraft.f_91074_, camera, "the cutscene's camera entity");
            // Uses the same 0.5 partial tick as frame, so both positions are taken at the same
            // moment.
            assertEquals(camera.m_20299_(0.5F), shot.m_90583_(), "the frame was drawn from it");
        } finally {
            // Gives the cutscene 300 ticks to run before Dev is reset.
            JojoTestHost.tick(300);
            JojoTestHost.resetDev();
        }
    }
}
