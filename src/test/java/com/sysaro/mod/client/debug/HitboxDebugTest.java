/*
 * Drives the client through real key presses and drawn frames to check the vampire attack hitbox
 * debug view. One test toggles the view with F3+B while a The World rush is active. The other
 * sends a hitbox from the server and counts how many ticks the renderer keeps it. boxesAfterFrame
 * draws a frame before it reads the private BOXES list by reflection, so pruning done during a
 * frame is already applied when the boxes are counted.
 */
package com.sysaro.mod.client.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.StandTestRig;
import com.sysaro.mod.stand.entity.TheWorldStandEntity;

import java.util.List;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.eventbus.EventBus;

import org.junit.jupiter.api.Test;

class HitboxDebugTest {
    private static int boxesAfterFrame() throws ReflectiveOperationException {
        // The frame comes first because the test expects expired boxes to be dropped when a frame
        // is drawn; counting without it could still include them.
        Minecraft.m_91087_().f_91063_.render(0.0F);
        var field = VampireAttackHitboxDebugRenderer.class.getDeclaredField("BOXES");
        field.setAccessible(true);
        return ((List<?>) field.get(null)).size();
    }

    /** F3 held while B is pressed, as the keyboard gives them. */
    private static void f3AndB() {
        KeyboardHandler keyboard = Minecraft.m_91087_().keyboardHandler;
        // F3 goes down first and comes up last, so B is both pressed and released while F3 is
        // still down.
        keyboard.keyPress(292, true);
        keyboard.keyPress(66, true);
        keyboard.keyPress(66, false);
        keyboard.keyPress(292, false);
    }

    /**
     * A player's The World rushes in front of Dev: F3+B turns on the hitbox view the rush renderer draws by, a frame
     * draws the rush's boxes, and F3+B again turns it off.
     */
    @Test
    void f3AndBShowTheRushHitboxes() {
        ServerPlayer owner = StandTestRig.owner("HitboxRush", 0.0D);
        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
        try {
            // Moving the owner five blocks along +Z puts the stand in front of Dev at the origin,
            // inside the search box checked below.
            owner.m_6034_(0.0D, 0.0D, 5.0D);
            // The skill call must leave the stand in PUNCH_RUSH, and one tick lets that state
            // reach Dev's client, which the assert confirms.
            StandTestRig.skill(owner, 3, 1);
            JojoTestHost.tick(1);
            assertEquals(1, Minecraft.m_91087_().f_91073_.m_6443_(TheWorldStandEntity.class, new AABB(-8, -8, -8, 8, 8, 16),
                    stand -> stand.getActionState() == StandActionState.PUNCH_RUSH).size(), "the rush is on Dev's client");
            f3AndB();
            assertTrue(dispatcher.m_114377_());
            // The failure count is taken just before the frame, so any listener exception thrown
            // while the rush boxes are drawn shows up as growth in the list.
            int failures = EventBus.FAILURES.size();
            Minecraft.m_91087_().f_91063_.render(0.5F);
            assertEquals(failures, EventBus.FAILURES.size());
            f3AndB();
            assertFalse(dispatcher.m_114377_());
        } finally {
            JojoTestHost.leaveAll();
        }
    }

    @Test
    void attackBoxFromTheServerIsKeptForFourTicks() throws ReflectiveOperationException {
        // Four ticks first let boxes sent by earlier tests expire, so the count starts at zero
        // whatever ran before.
        JojoTestHost.tick(4);
        assertEquals(0, boxesAfterFrame(), "boxes other tests' punches sent have expired");
        ModNetwork.sendVampireAttackHitboxDebugToTracking(JojoTestHost.dev(), new AABB(0, 0, 1, 1, 2, 3), true);
        JojoTestHost.tick(1);
        assertEquals(1, boxesAfterFrame());
        // Traced from the send: after ticks 1 and 4 the box is still counted, and after tick 5 it
        // is gone, which makes a lifetime of four ticks.
        JojoTestHost.tick(3);
        assertEquals(1, boxesAfterFrame());
        JojoTestHost.tick(1);
        assertEquals(0, boxesAfterFrame(), "expired boxes are pruned at the next frame");
    }
}
