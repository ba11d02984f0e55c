package com.sysaro.mod.client.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.network.ModNetwork;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class HitboxDebugTest {
    private static int boxesAfterFrame() throws ReflectiveOperationException {
        Minecraft.m_91087_().f_91063_.render(0.0F);
        var field = VampireAttackHitboxDebugRenderer.class.getDeclaredField("BOXES");
        field.setAccessible(true);
        return ((List<?>) field.get(null)).size();
    }

    @Test
    void attackBoxFromTheServerIsKeptForFourTicks() throws ReflectiveOperationException {
        JojoTestHost.tick(4);
        assertEquals(0, boxesAfterFrame(), "boxes other tests' punches sent have expired");
        ModNetwork.sendVampireAttackHitboxDebugToTracking(JojoTestHost.dev(), new AABB(0, 0, 1, 1, 2, 3), true);
        JojoTestHost.tick(1);
        assertEquals(1, boxesAfterFrame());
        JojoTestHost.tick(3);
        assertEquals(1, boxesAfterFrame());
        JojoTestHost.tick(1);
        assertEquals(0, boxesAfterFrame(), "expired boxes are pruned at the next frame");
    }
}
