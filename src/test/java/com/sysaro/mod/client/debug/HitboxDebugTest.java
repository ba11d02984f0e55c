package com.sysaro.mod.client.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.network.ModNetwork;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class HitboxDebugTest {
    private static int boxesAfterFrame() throws ReflectiveOperationException {
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES,
                new PoseStack(), new Matrix4f(), 0.0F, Minecraft.m_91087_().f_91063_.m_109153_()));
        var field = VampireAttackHitboxDebugRenderer.class.getDeclaredField("BOXES");
        field.setAccessible(true);
        return ((List<?>) field.get(null)).size();
    }

    @Test
    void attackBoxFromTheServerIsKeptForFourTicks() throws ReflectiveOperationException {
        JojoTestHost.tick(4);
        assertEquals(0, boxesAfterFrame(), "boxes other tests' punches sent have expired");
        ModNetwork.sendVampireAttackHitboxDebugToTracking(JojoTestHost.dev(), new AABB(0, 0, 1, 1, 2, 3), true);
        assertEquals(1, boxesAfterFrame());
        JojoTestHost.tick(3);
        assertEquals(1, boxesAfterFrame());
        JojoTestHost.tick(1);
        assertEquals(0, boxesAfterFrame(), "expired boxes are pruned at the next frame");
    }
}
