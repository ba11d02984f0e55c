/*
 * Checks vampire state through the server and Dev's client. It covers the sunburn rules, the
 * hidden night vision, the stun's locks on attacking, jumping and using items, and the freeze
 * skill on a mob. It also covers the packets that show stun and freeze on Dev's client, and which
 * vampire data outlives login, dimension change and death. Tests that use Dev reset him in
 * finally, and tests that change the shared level's day time or blocks put them back in finally.
 * The AfterEach removes the joined players.
 */
package com.sysaro.mod.vampire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.effect.VampireFrozenClientEffects;
import com.sysaro.mod.client.vampire.VampireClientData;
import com.sysaro.mod.network.C2SToggleVampireCombatPacket;
import com.sysaro.mod.network.C2SVampireBasicAttackPacket;
import com.sysaro.mod.network.C2SVampireSkillCastPacket;
import com.sysaro.mod.registry.ModItems;
import com.sysaro.mod.vampire.skill.VampireFrozenState;
import com.sysaro.mod.vampire.skill.VampireSkillRuntime;
import com.sysaro.mod.vampire.skill.VampireSkillSlot;
import com.sysaro.mod.vampire.skill.impl.LaserSkill;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VampireStateTest {
    @AfterEach
    void leave() {
        JojoTestHost.leaveAll();
    }

    @Test
    void sunBurnsAVampireSeenBySkyInDaylight() {
        double x = VampireTestKit.spot();
        ServerPlayer vampire = VampireTestKit.vampire("VpStSun", x, 0);
        ServerPlayer human = VampireTestKit.player("VpStSunHuman", x + 5, 0);
        // The day time is saved for restoring, with 1000 used as daytime and 14000 as night below.
        long dayTime = VampireTestKit.level().getDayTime();
        BlockPos roof = BlockPos.m_274561_(x, 70, 0);
        try {
            VampireTestKit.level().m_8615_(1000);
            JojoTestHost.tick(1);
            // The kit gave a helmet, so daylight alone does not set burning. The helmet is then
            // taken off, and each other shelter is tried in turn with a single tick.
            assertFalse(vampire.m_6060_(), "helmet");
            vampire.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            // A block straight above at y 70 cuts the sky.
            VampireTestKit.level().setBlock(roof, Blocks.f_50069_.m_49966_());
            JojoTestHost.tick(1);
            assertFalse(vampire.m_6060_(), "roofed");
            VampireTestKit.level().setBlock(roof, Blocks.f_50016_.m_49966_());
            // This is the weather that the rain check covers, and the next weather call undoes it
            // before night is tried.
            VampireTestKit.level().m_8606_(0, 6000, true, false);
            JojoTestHost.tick(1);
            assertFalse(vampire.m_6060_(), "rain");
            VampireTestKit.level().m_8606_(6000, 0, false, false);
            VampireTestKit.level().m_8615_(14000);
            JojoTestHost.tick(1);
            assertFalse(vampire.m_6060_(), "night");
            VampireTestKit.level().m_8615_(1000);
            JojoTestHost.tick(1);
            // With no helmet, no block above, no rain and daytime, the vampire burns while the
            // human five blocks away does not.
            assertTrue(vampire.m_6060_());
            assertFalse(human.m_6060_());
        } finally {
            // Time and block are restored even when an assertion fails, so later tests see the
            // same world.
            VampireTestKit.level().m_8615_(dayTime);
            VampireTestKit.level().setBlock(roof, Blocks.f_50016_.m_49966_());
        }
    }

    @Test
    void nightVisionIsKeptHiddenAndDroppedWithVampirism() {
        ServerPlayer vampire = VampireTestKit.vampire("VpStNight", VampireTestKit.spot(), 0);
        // After 100 ticks the night vision must be present with more than 200 ticks left, m_19571_
        // true and m_19572_ false, and the instance's text goes into the failure message.
        JojoTestHost.tick(100);
        MobEffectInstance vision = vampire.m_21124_(MobEffects.f_19611_);
        assertNotNull(vision);
        assertTrue(vision.m_19557_() > 200 && vision.m_19571_() && !vision.m_19572_(), vision.toString());
        // Removing the race drops that night vision on the next tick. One added by hand with its
        // own flags survives a tick.
        JojoTestHost.command(vampire, "/jojo race remove VpStNight");
        JojoTestHost.tick(1);
        assertNull(vampire.m_21124_(MobEffects.f_19611_));
        vampire.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 100, 0, false, true));
        JojoTestHost.tick(1);
        assertNotNull(vampire.m_21124_(MobEffects.f_19611_), "a potion's night vision stays");
    }

    @Test
    void stunnedEntitiesCannotAttackJumpOrUseItems() {
        double x = VampireTestKit.spot();
        ServerPlayer vampire = VampireTestKit.vampire("VpStStun", x, 0);
        ServerPlayer target = VampireTestKit.player("VpStStunned", x, 1.5);
        // The first combo hit stuns for 16 ticks, kept under the persistent-data key checked here.
        JojoTestHost.send(vampire, new C2SVampireBasicAttackPacket());
        assertEquals(16, target.getPersistentData().m_128451_("jojo.vampire_stun_ticks"));
        // While stunned, the target's hit on the vampire is refused, the knife use passes and
        // m_6117_ stays false.
        assertFalse(vampire.m_6469_(target.m_269291_().m_269075_(target), 3));
        assertEquals(InteractionResult.PASS, JojoTestHost.useItem(target, ModItems.THROWING_KNIFE.get()));
        assertFalse(target.m_6117_());
        // After 16 ticks the key is removed entirely rather than left at zero, and the same
        // actions work again.
        JojoTestHost.tick(16);
        assertFalse(target.getPersistentData().m_128441_("jojo.vampire_stun_ticks"));
        assertEquals(InteractionResult.CONSUME, JojoTestHost.useItem(target, ModItems.THROWING_KNIFE.get()));
        assertTrue(vampire.m_6469_(target.m_269291_().m_269075_(target), 3));
    }

    @Test
    void devsAttackAndJumpKeysDoNothingWhileHeIsStunned() {
        // The vampire stands 1.5 blocks behind the origin where Dev is, so its punch lands on Dev,
        // and the horse 3 blocks ahead is the target of Dev's own keys.
        ServerPlayer vampire = VampireTestKit.vampire("VpStDevPuncher", 0, -1.5);
        vampire.m_6034_(0, 0, -1.5);
        Horse horse = new Horse(EntityType.f_20457_, VampireTestKit.level());
        horse.m_7678_(0, 0, 3, 0, 0);
        VampireTestKit.level().m_7967_(horse);
        // Dev, at the origin facing +Z, looks 30 degrees down: his crosshair is on the horse, out of the punch's reach.
        Minecraft.m_91087_().f_91074_.m_146926_(30.0F);
        float health = horse.m_21223_();
        try {
            JojoTestHost.send(vampire, new C2SVampireBasicAttackPacket());
            assertTrue(VampireStunHandler.isStunned(JojoTestHost.dev()));
            // Tapping the attack key while stunned leaves the horse's health unchanged.
            JojoTestHost.tap(Minecraft.m_91087_().f_91066_.f_92096_);
            assertEquals(health, horse.m_21223_());
            KeyMapping jump = Minecraft.m_91087_().f_91066_.f_92089_;
            double height = JojoTestHost.dev().m_20186_();
            // Jump is held for three ticks, and while stunned Dev's height may not rise.
            jump.press();
            JojoTestHost.tick(3);
            jump.release();
            assertTrue(JojoTestHost.dev().m_20186_() <= height + 1.0E-6D, "no jump while stunned");
            JojoTestHost.tick(30); // the stun ends and Dev, knocked back towards the horse, stands
            JojoTestHost.tap(Minecraft.m_91087_().f_91066_.f_92096_);
            // One point of damage from the vanilla hit, and then a rise of over half a block from
            // the jump, show both keys work again after the stun.
            assertEquals(health - 1.0F, horse.m_21223_(), "the vanilla hit once the stun is over");
            height = JojoTestHost.dev().m_20186_();
            jump.press();
            JojoTestHost.tick(3);
            jump.release();
            assertTrue(JojoTestHost.dev().m_20186_() > height + 0.5D, "a jump once it is over");
        } finally {
            // Dev is reset even on failure, so his state does not leak into other tests.
            JojoTestHost.resetDev();
        }
    }

    @Test
    void freezeLocksAMobAndRestoresItsFlags() {
        double x = VampireTestKit.spot();
        ServerPlayer vampire = VampireTestKit.vampire("VpStFreeze", x, 0);
        Horse horse = horse(x, 2);
        // Skill 2 is cast first, and the horse's hit on the vampire then returns false and leaves
        // the horse frozen.
        JojoTestHost.send(vampire, new C2SVampireSkillCastPacket(2));
        assertFalse(vampire.m_6469_(horse.m_269291_().m_269333_(horse), 3));
        assertTrue(horse.m_21525_() && horse.m_20068_(), "no AI, no gravity");
        // A velocity set on the frozen horse is undone within one tick: its position stays (x, 0,
        // 2) and its velocity is zero.
        horse.m_20334_(1, 1, 1);
        JojoTestHost.tick(1);
        assertEquals(new Vec3(x, 0, 2), horse.m_20182_());
        assertEquals(Vec3.f_82478_, horse.m_20184_());
        // The horse is still frozen 319 ticks after the hit and released on tick 320, with both
        // flags cleared and nothing left in its persistent data.
        JojoTestHost.tick(318);
        assertTrue(VampireFrozenState.isFrozen(horse));
        JojoTestHost.tick(1);
        assertFalse(horse.m_21525_() || horse.m_20068_(), "flags restored");
        assertEquals(new CompoundTag(), horse.getPersistentData(), "no lock keys left");
    }

    @Test
    void stunAndFreezePacketsReachDevsClient() {
        double x = VampireTestKit.spot();
        ServerPlayer dev = JojoTestHost.dev();
        ServerPlayer vampire = VampireTestKit.vampire("VpStClient", x, 0);
        Horse horse = horse(x, 2);
        try {
            // Dev is healed, has f_19802_ zeroed and is moved 1.5 blocks ahead of the vampire so
            // the punch lands on him, and one tick later his client reports the stun.
            dev.m_21153_(dev.m_21233_());
            dev.f_19802_ = 0;
            dev.f_8906_.m_9774_(x, 0, 1.5, 0, 0);
            JojoTestHost.send(vampire, new C2SVampireBasicAttackPacket());
            JojoTestHost.tick(1);
            assertTrue(VampireClientData.isLocallyStunned());
            // Fifteen more ticks bring the 16-tick stun to its end before the freeze part starts.
            JojoTestHost.tick(15);

            // At 300 blocks away Dev is too far to track the horse, so the freeze made while he is
            // there does not reach his client.
            dev.f_8906_.m_9774_(x + 300, 0, 0, 0, 0);
            JojoTestHost.tick(1);
            JojoTestHost.send(vampire, new C2SVampireSkillCastPacket(2));
            vampire.m_6469_(horse.m_269291_().m_269333_(horse), 3);
            JojoTestHost.tick(16);
            assertFalse(VampireFrozenClientEffects.isFrozen(horse.m_19879_()), "too far to see it");
            // Once Dev is 20 blocks away, his client learns of the freeze on the next tick. The
            // vampire's hit then shatters it, and the client drops it a tick later.
            dev.f_8906_.m_9774_(x, 0, 20, 0, 0);
            JojoTestHost.tick(1);
            assertTrue(VampireFrozenClientEffects.isFrozen(horse.m_19879_()), "seen once Dev comes near");
            horse.m_6469_(vampire.m_269291_().m_269075_(vampire), 1);
            JojoTestHost.tick(1);
            assertFalse(VampireFrozenClientEffects.isFrozen(horse.m_19879_()), "shattered");
        } finally {
            JojoTestHost.resetDev();
        }
    }

    @Test
    void onlyTheVampireFlagOutlivesLoginDimensionChangeAndDeath() {
        double x = VampireTestKit.spot();
        ServerPlayer vampire = VampireTestKit.vampire("VpStLife", x, 0);
        ServerPlayer puncher = VampireTestKit.vampire("VpStLifePuncher", x, -1.5);
        // The puncher stands behind the victim, so the victim is still stunned when he leaves.
        JojoTestHost.send(puncher, new C2SVampireBasicAttackPacket());
        assertTrue(VampireStunHandler.isStunned(vampire));
        // Rejoining keeps only the vampire flag, and stun and combat mode start cleared at login
        // even though the kit's command had turned combat on.
        JojoTestHost.leave(vampire);
        vampire = JojoTestHost.joinAt("VpStLife", x, 0, 0);
        assertTrue(VampireData.isVampire(vampire), "kept in his saved data");
        assertFalse(VampireStunHandler.isStunned(vampire) || VampireData.isCombatMode(vampire), "login");

        // Combat mode is turned on and skill 3 cast, so there is combat mode, super armor and a
        // cooldown to lose.
        JojoTestHost.send(vampire, new C2SToggleVampireCombatPacket());
        JojoTestHost.send(vampire, new C2SVampireSkillCastPacket(3));
        // Moving to the Level.f_46429_ level clears all three.
        vampire.m_5489_(JojoTestHost.game().server.m_129880_(Level.f_46429_));
        assertFalse(LaserSkill.isSuperArmorActive(vampire) || VampireData.isCombatMode(vampire), "dimension change");
        assertEquals(0, VampireSkillRuntime.getCooldown(vampire, VampireSkillSlot.SKILL_3), "cooldown dropped");

        JojoTestHost.send(vampire, new C2SToggleVampireCombatPacket());
        JojoTestHost.send(vampire, new C2SVampireSkillCastPacket(3));
        // The same set-up is then lost to death, and after two ticks the respawned copy keeps only
        // the flag.
        vampire.m_6469_(vampire.m_269291_().m_287172_(), 1000);
        JojoTestHost.tick(2);
        ServerPlayer reborn = JojoTestHost.online(vampire);
        assertTrue(VampireData.isVampire(reborn));
        assertFalse(VampireData.isCombatMode(reborn) || LaserSkill.isSuperArmorActive(reborn), "death");
        assertEquals(0, VampireSkillRuntime.getCooldown(reborn, VampireSkillSlot.SKILL_3), "death");
    }

    @Test
    void devsClientIsResyncedInTheNetherAndAfterHisRespawn() {
        ServerPlayer dev = JojoTestHost.dev();
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            // Giving the race puts Dev in combat mode, which his client shows a tick later.
            JojoTestHost.command(dev, "/jojo race give Dev vampire");
            JojoTestHost.tick(1);
            assertTrue(VampireClientData.isCombatMode());
            // After the move his client's level is f_46429_ and combat mode shows off.
            dev.m_5489_(JojoTestHost.game().server.m_129880_(Level.f_46429_));
            JojoTestHost.tick(1);
            assertEquals(Level.f_46429_, minecraft.f_91073_.m_46472_());
            assertFalse(VampireClientData.isCombatMode(), "dimension change");

            // Combat mode is set on again so death has something to clear. After respawning in
            // f_46428_, his client still says vampire but not combat mode.
            JojoTestHost.setDevCombatMode(true);
            dev.m_6469_(dev.m_269291_().m_287172_(), 1000);
            JojoTestHost.tick(2);
            assertEquals(Level.f_46428_, minecraft.f_91073_.m_46472_());
            assertTrue(VampireData.isVampire(JojoTestHost.dev()) && VampireClientData.isVampire());
            assertFalse(VampireClientData.isCombatMode(), "death");
        } finally {
            JojoTestHost.resetDev();
        }
    }

    /**
     * Puts a horse at (x, 0, z) in the shared test level with yaw and pitch 0.
     */
    private static Horse horse(double x, double z) {
        Horse horse = new Horse(EntityType.f_20457_, VampireTestKit.level());
        horse.m_7678_(x, 0, z, 0, 0);
        VampireTestKit.level().m_7967_(horse);
        return horse;
    }
}
