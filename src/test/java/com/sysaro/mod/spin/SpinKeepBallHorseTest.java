/*
 * Checks that a Spin user keeps the steel ball through death, that dropping the ball from Dev's
 * client needs a confirming second press, and that an owned companion horse is pulled back and
 * shielded from its owner. Deaths come from direct damage. Because the clone is a different
 * object, the respawned player is looked up again through the test host. dropsAt and take are
 * small world and inventory probes shared by these checks.
 */
package com.sysaro.mod.spin;

import static com.sysaro.mod.spin.SpinTestKit.count;
import static com.sysaro.mod.spin.SpinTestKit.hold;
import static com.sysaro.mod.spin.SpinTestKit.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.registry.ModItems;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SpinKeepBallHorseTest {
    @AfterEach
    void leave() {
        JojoTestHost.leaveAll();
    }

    /**
     * Lists the item of every item entity close to the player; after a death, this shows what was
     * dropped.
     */
    private static List<Item> dropsAt(ServerPlayer player) {
        return player.m_284548_().getAllEntities().stream()
                .filter(e -> e instanceof ItemEntity && e.m_20280_(player) < 4.0D)
                .map(e -> ((ItemEntity) e).m_32055_().m_41720_()).toList();
    }

    /**
     * Empties a slot and returns what was in it.
     */
    private static ItemStack take(ServerPlayer player, int slot) {
        ItemStack stack = player.m_150109_().m_8020_(slot);
        player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        return stack;
    }

    @Test
    void aSpinUsersBallIsKeptThroughDeathAndTheCloneKeepsTheSpinData() {
        ServerPlayer player = SpinTestKit.spinUser("SpinRDeath", 6100, 0, 3);
        // The ball goes into slot 4 and slot 0 is emptied, so the single ball counted after
        // respawn can only be the slot-4 one. The sunflower is there to prove that other items
        // still drop.
        hold(player, 4, ModItems.STEEL_BALL.get());
        take(player, 0);
        hold(player, 2, Items.f_42206_);
        SpinData.setObservedNautilus(player, true);
        // A 100-point hit kills the player.
        player.m_6469_(player.m_269291_().m_269264_(), 100.0F);
        assertEquals(List.of(Items.f_42206_), dropsAt(player), "the ball is not dropped");

        // Two ticks let the respawn happen; online then returns the new player object for the same
        // name.
        JojoTestHost.tick(2);
        ServerPlayer respawned = JojoTestHost.online(player);
        assertNotSame(player, respawned, "respawned as a new player");
        assertTrue(respawned.m_150109_().m_8020_(4).m_150930_(ModItems.STEEL_BALL.get()), "back in its slot");
        assertEquals(1, count(respawned, ModItems.STEEL_BALL.get()));
        assertTrue(SpinData.isSpinUser(respawned) && SpinData.hasStartedBook(respawned));
        assertEquals(3, SpinData.getCompletedLessons(respawned));
        assertTrue(SpinData.hasObservedNautilus(respawned));
        // The retained-ball entry in persistent data is removed once the ball is restored.
        assertFalse(respawned.getPersistentData().m_128441_("jojo.spin_retained_steel_balls"));

        // A plain player's ball drops like any other item, which shows that keeping it depends on
        // being a Spin user.
        ServerPlayer plain = JojoTestHost.joinAt("SpinRDeathPlain", 6120, 0, 0);
        hold(plain, 0, ModItems.STEEL_BALL.get());
        plain.m_6469_(plain.m_269291_().m_269264_(), 100.0F);
        assertEquals(List.of(ModItems.STEEL_BALL.get()), dropsAt(plain), "only Spin users keep theirs");
    }

    @Test
    void devsDropKeyOnHisBallAsksFirstAndASecondPressWithinSixtyTicksDropsIt() {
        ServerPlayer dev = JojoTestHost.dev();
        KeyMapping drop = Minecraft.m_91087_().f_91066_.f_92094_;
        try {
            JojoTestHost.command(dev, "/jojo race give Dev spin");
            JojoTestHost.tick(1);
            assertTrue(dev.m_21205_().m_150930_(ModItems.STEEL_BALL.get()), "the ball is in his hand");
            // Only chat lines added after the first tap are searched for the confirmation prompt.
            int lines = dev.getChatLines().size();
            JojoTestHost.tap(drop);
            assertTrue(dev.m_21205_().m_150930_(ModItems.STEEL_BALL.get()), "put back");
            assertTrue(dev.getChatLines().subList(lines, dev.getChatLines().size())
                    .contains("[actionbar] message.jojo.spin.confirm_steel_ball_drop"));
            // Sixty ticks after the prompt the confirmation has run out, so this press only asks
            // again and the ball is put back.
            JojoTestHost.tick(60);
            JojoTestHost.tap(drop);
            assertTrue(dev.m_21205_().m_150930_(ModItems.STEEL_BALL.get()), "the confirmation ran out");
            // Fifty ticks fall inside the sixty-tick window opened by the previous press, so this
            // press drops the ball.
            JojoTestHost.tick(50);
            JojoTestHost.tap(drop);
            assertEquals(0, count(dev, ModItems.STEEL_BALL.get()));
            assertEquals(List.of(ModItems.STEEL_BALL.get()), dropsAt(dev));
        } finally {
            JojoTestHost.resetDev();
        }
    }

    @Test
    void aFarOwnedHorseIsBroughtBackAndItsOwnerCannotHurtIt() {
        ServerPlayer player = SpinTestKit.spinUser("SpinRRecall", 6300, 0, 2);
        Horse horse = SpinManager.ensureCompanionHorse(player);
        // The horse is placed at z 40, away from its owner, and within 11 ticks it must be close
        // to the player again.
        horse.m_6034_(6300, 0, 40);
        assertTrue(tickUntil(11, () -> horse.m_20280_(player) < 16.0D), "recalled to the player's side");
        // The tracked-horses list holds compounds (NBT tag type 10), and the Horse UUID in its
        // first entry must be this horse.
        assertEquals(horse.m_20148_(), player.getPersistentData().m_128437_("jojo.spin_tracked_horses", 10)
                .m_128728_(0).m_128342_("Horse"));
        // Damage from its owner is refused, and the horse stays at full health.
        assertFalse(horse.m_6469_(player.m_269291_().m_269075_(player), 4.0F));
        assertEquals(horse.m_21233_(), horse.m_21223_());
    }
}
