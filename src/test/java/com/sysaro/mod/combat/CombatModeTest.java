/*
 * Exercises combat mode across server data, client sync and the client's shoulder camera, along
 * with the rules that replace vanilla left clicks for powered players. Players toggle through
 * packets or key taps and are checked on both sides, and cleanUp runs leaveAll and resetDev after
 * every test. The camera test also writes the side to a config file and imitates a restart by
 * clearing the camera's static fields. The hits and breaks helpers measure a vanilla attack and a
 * block break directly in the world.
 */
package com.sysaro.mod.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.camera.CombatShoulderCamera;
import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.client.vampire.VampireClientData;
import com.sysaro.mod.network.C2SToggleVampireCombatPacket;
import com.sysaro.mod.registry.ModItems;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.vampire.VampireData;
import com.sysaro.mod.vampire.VampireStunHandler;

import java.lang.reflect.Field;
import java.nio.file.Files;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CombatModeTest {
    @AfterEach
    void cleanUp() {
        JojoTestHost.leaveAll();
        JojoTestHost.resetDev();
    }

    @Test
    void combatKeyTogglesDevOnServerAndClient() {
        ServerPlayer dev = JojoTestHost.dev();
        // Setting a combo of 3 first shows that entering combat mode resets it to 0.
        VampireData.setComboIndex(dev, 3);
        JojoTestHost.tap(ModKeyMappings.VAMPIRE_COMBAT_TOGGLE);
        assertTrue(CombatModeData.isCombatMode(dev));
        assertTrue(VampireClientData.isCombatMode());
        assertEquals(0, VampireData.getComboIndex(dev));
        JojoTestHost.tap(ModKeyMappings.VAMPIRE_COMBAT_TOGGLE);
        assertFalse(CombatModeData.isCombatMode(dev));
        assertFalse(VampireClientData.isCombatMode());
    }

    @Test
    void toggleIsRefusedWhileStunnedOrTransforming() {
        ServerPlayer player = JojoTestHost.join("CombatToggleLocks");
        VampireStunHandler.stun(player, 40);
        JojoTestHost.send(player, new C2SToggleVampireCombatPacket());
        assertFalse(CombatModeData.isCombatMode(player));
        // Clearing the stun first means that only the mask's transformation can refuse the next
        // toggle.
        VampireStunHandler.clear(player);

        JojoTestHost.useItem(player, ModItems.STONE_MASK.get());
        JojoTestHost.send(player, new C2SToggleVampireCombatPacket());
        assertFalse(CombatModeData.isCombatMode(player));

        // A player with neither lock toggles in, which shows the refusals above came from the
        // locks.
        ServerPlayer free = JojoTestHost.join("CombatToggleFree");
        JojoTestHost.send(free, new C2SToggleVampireCombatPacket());
        assertTrue(CombatModeData.isCombatMode(free));
    }

    @Test
    void combatModeFallsBackToTheLegacyKeyUntilWritten() {
        ServerPlayer player = JojoTestHost.join("CombatLegacyKey");
        CompoundTag tag = player.getPersistentData();
        // Removing the new key leaves only the legacy key, and the reader falls back to it.
        tag.m_128473_("jojo.combat_mode");
        tag.m_128379_("jojo.vampire_combat_mode", true);
        assertTrue(CombatModeData.isCombatMode(player));
        // Once the new key exists it wins, even when it says false and the legacy key says true.
        tag.m_128379_("jojo.combat_mode", false);
        assertFalse(CombatModeData.isCombatMode(player));
        // Writing through setCombatMode removes the legacy key and stores the value under the new
        // one.
        CombatModeData.setCombatMode(player, true);
        assertFalse(tag.m_128441_("jojo.vampire_combat_mode"));
        assertTrue(tag.m_128471_("jojo.combat_mode"));
    }

    @Test
    void shoulderCameraFollowsCombatPowerAndItsSideSurvivesARestart() throws Exception {
        Minecraft minecraft = Minecraft.m_91087_();
        CameraType before = minecraft.f_91066_.m_92176_();
        ServerPlayer dev = JojoTestHost.dev();
        // Dev's current head item is kept so the finally block can put it back after the mask.
        ItemStack head = dev.m_6844_(EquipmentSlot.HEAD);
        dev.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.STONE_MASK.get()));
        JojoTestHost.command(dev, "/jojo race give Dev vampire");
        JojoTestHost.tick(1);
        assertTrue(CombatShoulderCamera.isActive());
        assertEquals(CameraType.THIRD_PERSON_BACK, minecraft.f_91066_.m_92176_());

        // The starting side is read rather than assumed, because it comes from a saved config and
        // may be either.
        boolean right = CombatShoulderCamera.isCameraOnRightShoulder();
        try {
            JojoTestHost.tap(ModKeyMappings.COMBAT_CAMERA_SIDE_TOGGLE);
            assertEquals(!right, CombatShoulderCamera.isCameraOnRightShoulder());
            // The toggle writes the new side to the config file at once, as left or right.
            assertTrue(Files.readString(minecraft.f_91069_.toPath().resolve("config/jojo-combat-camera.properties"))
                    .contains("side=" + (right ? "left" : "right")));
            // A restart: the camera's state as a new game has it, before its first tick reads the saved side.
            for (String name : new String[] {"settingsLoaded", "cameraOnRightShoulder"}) {
                Field field = CombatShoulderCamera.class.getDeclaredField(name);
                field.setAccessible(true);
                // With both flags false, the next tick has to read the saved file again to report
                // the toggled side.
                field.setBoolean(null, false);
            }
            JojoTestHost.tick(1);
            assertEquals(!right, CombatShoulderCamera.isCameraOnRightShoulder());
            // Toggling again after the reload returns to the starting side and writes that side
            // back to the file.
            JojoTestHost.tap(ModKeyMappings.COMBAT_CAMERA_SIDE_TOGGLE);
            assertEquals(right, CombatShoulderCamera.isCameraOnRightShoulder());
        } finally {
            // Removing the race and ticking ends the shoulder camera; the checks after finally
            // expect the original camera type to be back.
            JojoTestHost.command(dev, "/jojo race remove Dev");
            JojoTestHost.tick(1);
            dev.m_8061_(EquipmentSlot.HEAD, head);
        }
        assertFalse(CombatShoulderCamera.isActive());
        assertEquals(before, minecraft.f_91066_.m_92176_());
    }

    @Test
    void cameraSideKeyTypedWhileTheBookIsOpenDoesNotFlipTheSide() {
        Minecraft minecraft = Minecraft.m_91087_();
        boolean right = CombatShoulderCamera.isCameraOnRightShoulder();
        // The note in hand and a tap of a vanilla key mapping open its book screen.
        JojoTestHost.dev().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SPIN_LESSON_NOTE.get()));
        JojoTestHost.tick(1);
        JojoTestHost.tap(minecraft.f_91066_.f_92095_);
        Screen book = minecraft.f_91080_;
        assertNotNull(book, "the note opened the book");
        // The side key is tapped while the screen is open, and the side is compared after the book
        // closes, so a press that was held back and fired later would also show.
        JojoTestHost.tap(ModKeyMappings.COMBAT_CAMERA_SIDE_TOGGLE);
        book.m_7933_(256, 0, 0); // Esc closes it
        JojoTestHost.tick(1);
        assertNull(minecraft.f_91080_);
        assertEquals(right, CombatShoulderCamera.isCameraOnRightShoulder());
    }

    @Test
    void vanillaLeftClickIsReplacedForPowersInCombat() {
        // The fight happens at x 9000, well away from Dev at the origin.
        ServerPlayer player = JojoTestHost.joinAt("CombatVanillaClick", 9000, 0, 0);
        player.f_8941_.m_143403_(GameType.CREATIVE);
        Horse horse = EntityType.f_20457_.m_20615_(player.m_284548_());
        horse.m_6034_(9000, 0, 2);
        player.m_284548_().m_7967_(horse);
        BlockPos pos = new BlockPos(9000, 0, 4);
        CombatModeData.setCombatMode(player, true);
        assertTrue(hits(player, horse), "combat mode alone keeps the vanilla hit");

        // A vampire in combat mode loses both the vanilla hit and the block break, and outside
        // combat mode both come back.
        VampireData.setVampire(player, true);
        assertFalse(hits(player, horse));
        assertFalse(breaks(player, pos));
        CombatModeData.setCombatMode(player, false);
        assertTrue(hits(player, horse));
        assertTrue(breaks(player, pos));

        // A stand user in combat mode with the stand summoned also loses both.
        VampireData.setVampire(player, false);
        CombatModeData.setCombatMode(player, true);
        JojoTestHost.command(player, "/jojo stand give CombatVanillaClick the_world");
        StandManager.summonOwnedStand(player);
        assertFalse(breaks(player, pos));
        assertFalse(hits(player, horse));

        // After horse.m_30637_ is called with the player, the same check refuses that player but
        // still lets Dev attack the horse.
        assertTrue(CombatTargetRules.canReceiveJojoAttack(player, horse));
        horse.m_30637_(player);
        assertFalse(CombatTargetRules.canReceiveJojoAttack(player, horse));
        assertTrue(CombatTargetRules.canReceiveJojoAttack(JojoTestHost.dev(), horse));
    }

    /** Whether the player's attack hurt the horse (its hurt time then runs out). */
    private static boolean hits(ServerPlayer player, Horse horse) {
        // Health is compared across the attack, and the eleven ticks let the hurt time pass so a
        // later call is not swallowed by it.
        float health = horse.m_21223_();
        JojoTestHost.attack(player, horse);
        JojoTestHost.tick(11);
        return horse.m_21223_() < health;
    }

    /** Whether the player's click broke a stone block put there. */
    private static boolean breaks(ServerPlayer player, BlockPos pos) {
        // The block is set to stone before the click and cleared afterwards, so each call starts
        // and ends with the spot in the same state whatever the result.
        player.m_284548_().setBlock(pos, Blocks.f_50069_.m_49966_());
        JojoTestHost.hitBlock(player, pos);
        boolean broken = player.m_284548_().m_8055_(pos).m_60795_();
        player.m_284548_().setBlock(pos, Blocks.f_50016_.m_49966_());
        return broken;
    }
}
