package com.sysaro.mod.client.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.effect.TheWorldRoadRollerExplosionVfx;
import com.sysaro.mod.client.effect.TuskAct1SummonVfx;
import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.entity.TuskRotationHoleEntity;
import com.sysaro.mod.network.C2SStandTogglePacket;
import com.sysaro.mod.stand.StandTestRig;
import com.sysaro.mod.stand.theworld.TheWorldTimeStopManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Frames drawn while an effect is on Dev's screen, started by a player's keys (Dev's, or another's client). */
class FrameVfxTest {
    @AfterEach
    void resetDev() {
        JojoTestHost.resetDev();
    }

    /** Per frame, whether the overlays projected at the level's last stage had something to draw for the GUI pass. */
    private static final List<Boolean> SUMMON_QUADS = new ArrayList<>();
    /**
     * The same per-frame record for the road roller explosion's pending billboard.
     */
    private static final List<Boolean> EXPLOSION_QUADS = new ArrayList<>();

    /** Registered once the game has started, after the mod's listeners, so at the same priority it runs after them. */
    @BeforeAll
    static void watchTheLastStage() {
        JojoTestHost.game();
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, RenderLevelStageEvent.class, event -> {
            // Other stages also fire every frame; sampling only this one keeps exactly one entry
            // per frame.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                SUMMON_QUADS.add(!((List<?>) read(TuskAct1SummonVfx.class, "SCREEN_OVERLAY_QUADS")).isEmpty());
                EXPLOSION_QUADS.add(read(TheWorldRoadRollerExplosionVfx.class, "pendingQuad") != null);
            }
        });
    }

    private static Object read(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test instead of reading as empty.
            throw new AssertionError(e);
        }
    }

    /** The game ticks, with a frame drawn after each; no frame logs a failure. */
    private static void framesFor(int ticks) {
        // Cleared on every call, so the lists hold only the frames of the latest call.
        SUMMON_QUADS.clear();
        EXPLOSION_QUADS.clear();
        for (int i = 0; i < ticks; i++) {
            JojoTestHost.tick(1);
            int failures = EventBus.FAILURES.size();
            Minecraft.m_91087_().f_91063_.render(0.5F);
            // The message is built lazily and names the first failure this frame added.
            assertEquals(failures, EventBus.FAILURES.size(), () -> EventBus.FAILURES.get(failures).toString());
        }
    }

    private static void hold(KeyMapping key, int ticks) {
        // The key stays down for the given ticks. One more frame follows the release, so the
        // key-up is drawn too.
        key.press();
        framesFor(ticks);
        key.release();
        framesFor(1);
    }

    /** Seen from Dev's eyes his own summon is centred on him, so another player's, in front of him, is drawn. */
    @Test
    void tuskAct1SummonOfAPlayerInFrontIsDrawn() {
        ServerPlayer other = JojoTestHost.joinAt("FrameTusk", 0.0D, 0.0D, 5.0D);
        try {
            JojoTestHost.command(other, "/jojo stand give FrameTusk tusk");
            JojoTestHost.send(other, new C2SStandTogglePacket());
            // The first 30 frames must include the summon's overlay. The last of the next 60 must
            // have none left.
            framesFor(30);
            assertTrue(SUMMON_QUADS.contains(true), "the summon's flipbook was projected on screen");
            framesFor(60);
            assertFalse(SUMMON_QUADS.get(SUMMON_QUADS.size() - 1), "and stops with its presentation");
        } finally {
            JojoTestHost.leaveAll();
        }
    }

    /** The caster stands 30 blocks in front of Dev, out of the explosion's reach and its cinematic. */
    @Test
    void roadRollerExplosionInFrontIsDrawn() {
        ServerPlayer caster = StandTestRig.owner("FrameRoller", 0.0D);
        try {
            caster.m_6034_(0.0D, 0.0D, 30.0D);
            StandTestRig.skill(caster, 5, 1);
            framesFor(10);
            StandTestRig.skill(caster, 5, 2);
            StandTestRig.skill(caster, 5, 0);
            // 460 frames run the explosion through to its end, so the last frame has no billboard.
            framesFor(460);
            assertTrue(EXPLOSION_QUADS.contains(true), "the explosion's billboard was projected on screen");
            assertFalse(EXPLOSION_QUADS.get(EXPLOSION_QUADS.size() - 1), "and is gone once it has played");
        } finally {
            JojoTestHost.leaveAll();
        }
    }

    /** A wall five blocks in front of Dev, who faces +Z from the origin. */
    private static void wall(BlockState state) {
        for (int x = -2; x <= 2; x++) {
            for (int y = 0; y <= 3; y++) {
                // All blocks go in at z 5, five blocks in front of Dev.
                JojoTestHost.game().level.setBlock(new BlockPos(x, y, 5), state);
            }
        }
    }

    /** Dev summons Tusk by key, evolves it to Act 2 and shoots a nail straight ahead, with a frame after each tick. */
    private static void devShootsAnAct2Nail() {
        JojoTestHost.command(JojoTestHost.dev(), "/jojo stand give Dev tusk");
        // Frames follow each key: 30 through the summon, 60 through Act 2's change and 2 after the
        // shot.
        hold(ModKeyMappings.STAND_TOGGLE, 1);
        framesFor(30);
        JojoTestHost.setDevCombatMode(true);
        hold(ModKeyMappings.POWER_SKILL_5, 1);
        framesFor(60);
        hold(ModKeyMappings.POWER_SKILL_1, 1);
        framesFor(2);
    }

    @Test
    void rotationHoleOfDevsNailOnAWallIsDrawn() {
        wall(Blocks.f_50069_.m_49966_());
        try {
            devShootsAnAct2Nail();
            assertFalse(JojoTestHost.game().level.m_6443_(TuskRotationHoleEntity.class,
                    JojoTestHost.dev().m_20191_().m_82400_(8.0D), hole -> true).isEmpty(), "Act 2's nail left a hole");
            // Ten frames with the hole present. framesFor fails on any listener failure logged
            // while it is drawn.
            framesFor(10);
        } finally {
            // The wall is replaced in the finally block, so later tests never meet it.
            wall(Blocks.f_50016_.m_49966_());
        }
    }

    /** Dev's Act 2 nail at a player five blocks in front of him leaves a hole on that player. */
    @Test
    void rotationHoleOfDevsNailOnAPlayerIsDrawn() {
        ServerPlayer target = JojoTestHost.joinAt("FrameHoleTarget", 0.0D, 0.0D, 5.0D);
        try {
            devShootsAnAct2Nail();
            assertFalse(JojoTestHost.game().level.m_6443_(TuskRotationHoleEntity.class, target.m_20191_().m_82400_(2.0D),
                    hole -> hole.isAttachedToTarget() && hole.getTargetLivingEntity() == target).isEmpty(),
                    "Act 2's nail left a hole on the player");
            framesFor(10);
        } finally {
            JojoTestHost.leaveAll();
        }
    }

    /** What the game logs as errors while it plays. */
    private static String errorsLoggedWhile(Runnable play) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush, so every line reaches the buffer before System.err is put back.
        System.setErr(new PrintStream(log, true));
        try {
            play.run();
        } finally {
            // Restored even if play throws, so later output is not swallowed.
            System.setErr(err);
        }
        // Only lines containing ERROR are kept, joined without separators. No errors compares
        // equal to the empty string.
        return log.toString().lines().filter(line -> line.contains("ERROR")).reduce("", String::concat);
    }

    /** Dev with The World summoned, in combat mode. */
    private static void theWorldSummoned() {
        JojoTestHost.command(JojoTestHost.dev(), "/jojo stand give Dev the_world");
        JojoTestHost.setDevCombatMode(true);
        hold(ModKeyMappings.STAND_TOGGLE, 1);
        // 41 frames after the summon key before any skill key is used.
        framesFor(41);
    }

    @Test
    void devsTimeStopScreenEffectIsMade() {
        theWorldSummoned();
        // The time stop must both log no error and leave Dev as its owner.
        assertEquals("", errorsLoggedWhile(() -> hold(ModKeyMappings.POWER_SKILL_5, 5)));
        assertTrue(TheWorldTimeStopManager.isOwner(JojoTestHost.dev()));
    }

    @Test
    void devsTeleportScreenEffectIsMade() {
        theWorldSummoned();
        assertEquals("", errorsLoggedWhile(() -> hold(ModKeyMappings.POWER_SKILL_1, 1)));
    }
}
