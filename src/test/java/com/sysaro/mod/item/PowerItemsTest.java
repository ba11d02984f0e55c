/*
 * Drives the mod's items through the test host: item use on the server, tick-counted server
 * sequences, cooldowns, the dev player's client input and rendering, and spin packets sent as a
 * player. The stone mask sequence converts its user after 280 ticks, the stand arrow's sequence
 * acts at 200 ticks and ends 20 ticks after that, and the throwing knife's damage depends on how
 * long it was charged. Joined players are removed after each test, and tests that change the dev
 * player's hands reset him in a finally block so that a failed assertion still restores him for
 * later tests.
 */
package com.sysaro.mod.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.camera.CombatShoulderCamera;
import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.client.renderer.StandArrowFallingRenderer;
import com.sysaro.mod.client.screen.SpinLessonBookScreen;
import com.sysaro.mod.client.sequence.StandArrowUseSequence;
import com.sysaro.mod.combat.CombatModeData;
import com.sysaro.mod.entity.projectile.ThrownKnifeEntity;
import com.sysaro.mod.network.C2SSpinActionPacket;
import com.sysaro.mod.registry.ModItems;
import com.sysaro.mod.sequence.StandArrowServerSequence;
import com.sysaro.mod.sequence.StoneMaskServerSequence;
import com.sysaro.mod.spin.SpinRuntime;
import com.sysaro.mod.stand.StandArrowAcquisition;
import com.sysaro.mod.stand.StandArrowAcquisition.Status;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.vampire.VampireData;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PowerItemsTest {
    @AfterEach
    void cleanUp() {
        JojoTestHost.leaveAll();
    }

    @Test
    void stoneMaskMakesAVampireAfter280TicksAndRefusesVampires() {
        ServerPlayer player = JojoTestHost.join("ItemMaskUser");
        // CONSUME only starts the 280-tick sequence; the conversion happens later, on a tick.
        assertEquals(InteractionResult.CONSUME, JojoTestHost.useItem(player, ModItems.STONE_MASK.get()));
        assertTrue(StoneMaskServerSequence.isActive(player));
        // Health is read before and after the call with 5.0F, and the assertion requires it to be
        // unchanged while the mask sequence is active.
        float health = player.m_21223_();
        player.m_6469_(player.m_269291_().m_269264_(), 5.0F);
        assertEquals(health, player.m_21223_());
        // At 279 ticks the player is not yet a vampire; the 280th tick ends the sequence and turns
        // on both the vampire flag and combat mode.
        JojoTestHost.tick(279);
        assertFalse(VampireData.isVampire(player));
        JojoTestHost.tick(1);
        assertFalse(StoneMaskServerSequence.isActive(player));
        assertTrue(VampireData.isVampire(player) && CombatModeData.isCombatMode(player));
        assertTrue(player.m_21205_().m_41619_());
        assertTrue(player.getChatLines().contains("[actionbar] message.jojo.vampire_awakened"));

        // A player who is already a vampire gets FAIL, no new sequence, and the already-vampire
        // action-bar message.
        assertEquals(InteractionResult.FAIL, JojoTestHost.useItem(player, ModItems.STONE_MASK.get()));
        assertFalse(StoneMaskServerSequence.isActive(player));
        assertTrue(player.getChatLines().contains("[actionbar] message.jojo.vampire_already_vampire"));
    }

    @Test
    void standArrowRunsItsSequenceUnderCooldown() {
        ServerPlayer player = JojoTestHost.join("ItemArrowUser");
        Item arrow = ModItems.STAND_ARROW.get();
        // Using the arrow starts the server sequence and puts the arrow item on cooldown straight
        // away.
        assertEquals(InteractionResult.CONSUME, JojoTestHost.useItem(player, arrow));
        assertTrue(StandArrowServerSequence.isActive(player));
        assertTrue(player.m_36335_().m_41519_(arrow));
        // The arrow is still in the main hand at tick 199; tick 200 ends the attempt with the
        // no-Stand chat message.
        JojoTestHost.tick(199);
        assertTrue(player.m_21205_().m_150930_(arrow));
        JojoTestHost.tick(1);
        assertTrue(player.m_21205_().m_41619_());
        assertTrue(player.getChatLines().contains("[chat] You used the Stand Arrow, but no Stand appeared."));
        // The sequence and the cooldown last 20 more ticks after the result and then clear
        // together.
        JojoTestHost.tick(20);
        assertFalse(StandArrowServerSequence.isActive(player));
        assertFalse(player.m_36335_().m_41519_(arrow));

        assertEquals(InteractionResult.CONSUME, JojoTestHost.useItem(player, arrow));
        // After a fresh use, f_35977_ is set to 1; on the next tick the sequence stops and the
        // arrow is still at index 0 of f_35974_.
        player.m_150109_().f_35977_ = 1;
        JojoTestHost.tick(1);
        assertFalse(StandArrowServerSequence.isActive(player));
        assertTrue(player.m_150109_().f_35974_.get(0).m_150930_(arrow));
    }

    @Test
    void standArrowStartsDevsClientCutscene() {
        LocalPlayer client = JojoTestHost.game().clientPlayer;
        // One tick below lets the server-side hand change reach the client before the use key is
        // tapped.
        JojoTestHost.dev().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.STAND_ARROW.get()));
        try {
            JojoTestHost.tick(1);
            JojoTestHost.tap(Minecraft.m_91087_().f_91066_.f_92095_);
            assertTrue(StandArrowUseSequence.isActive());
            // The combat toggle is tapped while the cutscene runs and must not change combat mode,
            // because input is locked.
            JojoTestHost.tap(ModKeyMappings.VAMPIRE_COMBAT_TOGGLE);
            assertFalse(CombatModeData.isCombatMode(JojoTestHost.dev()), "input locked");
            Minecraft.m_91087_().f_91067_.scroll(1.0D);
            JojoTestHost.tick(1);
            assertEquals(0, JojoTestHost.dev().m_150109_().f_35977_, "the wheel is held too");
            assertTrue(CombatShoulderCamera.isActive());
            // This advances to just before DISCARD_TICK, at which point the falling-arrow renderer
            // must already be active.
            JojoTestHost.tick(StandArrowUseSequence.DISCARD_TICK - 2);
            assertTrue(StandArrowFallingRenderer.isActive());
            Minecraft.m_91087_().f_91063_.render(1.0F); // the falling arrow, drawn by the arrow's own renderer
            assertTrue(client.m_21205_().m_41619_());
            // Twenty more ticks carry the client sequence past its end.
            JojoTestHost.tick(20);
            assertFalse(StandArrowUseSequence.isActive());
        } finally {
            JojoTestHost.resetDev();
        }
    }

    /** Dev's main hand is empty, so his right click tries his off hand. */
    @Test
    void devsRightClickTriesTheOffHandWhereTheArrowRefusesAndTheNoteOpensTheBook() {
        ServerPlayer dev = JojoTestHost.dev();
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            dev.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.STAND_ARROW.get()));
            JojoTestHost.tick(1);
            JojoTestHost.tap(minecraft.f_91066_.f_92095_);
            // Neither the client cutscene nor the server sequence may start when the arrow is in
            // the off hand.
            assertFalse(StandArrowUseSequence.isActive() || StandArrowServerSequence.isActive(dev), "refused in the off hand");
            dev.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.SPIN_LESSON_NOTE.get()));
            JojoTestHost.tick(1);
            JojoTestHost.tap(minecraft.f_91066_.f_92095_);
            // The lesson note, unlike the arrow, works from the off hand and opens the book
            // screen.
            assertInstanceOf(SpinLessonBookScreen.class, minecraft.f_91080_, "either hand opens the book");
        } finally {
            JojoTestHost.resetDev();
        }
    }

    @Test
    void standArrowAwakensOnlyVampiresWithoutAStand() {
        ServerPlayer player = JojoTestHost.join("ItemArrowVampire");
        // Owning The World makes the arrow fail with an action-bar message and leaves no cooldown
        // on the item.
        JojoTestHost.command(player, "/jojo stand give ItemArrowVampire the_world");
        assertEquals(InteractionResult.FAIL, JojoTestHost.useItem(player, ModItems.STAND_ARROW.get()));
        assertTrue(player.getChatLines().contains("[actionbar] You already have a Stand"));
        assertFalse(player.m_36335_().m_41519_(ModItems.STAND_ARROW.get()));
        JojoTestHost.command(player, "/jojo stand remove");

        // With no Stand and no vampire flag the player is INELIGIBLE, before any attempt at
        // awakening.
        assertEquals(Status.INELIGIBLE, StandArrowAcquisition.tryAwaken(player).status());
        VampireData.setVampire(player, true);
        Status status = Status.NO_AWAKENING;
        // tryAwaken can return NO_AWAKENING on a given call, so it is retried up to 64 times and
        // must reach AWAKENED within them.
        for (int i = 0; i < 64 && status == Status.NO_AWAKENING; i++) {
            status = StandArrowAcquisition.tryAwaken(player).status();
        }
        assertEquals(Status.AWAKENED, status);
        assertTrue(StandManager.ownsTheWorld(player));
        // Once The World is owned, further tries report ALREADY_OWNED.
        assertEquals(Status.ALREADY_OWNED, StandArrowAcquisition.tryAwaken(player).status());
    }

    @Test
    void throwingKnifeThrowsOnReleaseScaledByCharge() {
        ServerPlayer player = JojoTestHost.join("ItemKnifeUser");
        Item knife = ModItems.THROWING_KNIFE.get();
        // Releasing straight after use throws nothing and sets no cooldown, so an uncharged throw
        // costs nothing.
        JojoTestHost.useItem(player, knife);
        JojoTestHost.releaseUse(player);
        assertTrue(knives(player).isEmpty());
        assertFalse(player.m_36335_().m_41519_(knife));

        JojoTestHost.useItem(player, knife);
        // After 8 ticks of charge, the release throws exactly one knife whose KnifeDamage reads
        // 9.0.
        JojoTestHost.tick(8);
        JojoTestHost.releaseUse(player);
        List<ThrownKnifeEntity> thrown = knives(player);
        assertEquals(1, thrown.size());
        CompoundTag tag = new CompoundTag();
        thrown.get(0).m_7380_(tag);
        assertEquals(9.0F, tag.m_128457_("KnifeDamage"));
        // The knife stays in the hand after the throw, goes on cooldown, and a further use during
        // the cooldown returns PASS.
        assertTrue(player.m_21205_().m_150930_(knife));
        assertTrue(player.m_36335_().m_41519_(knife));
        assertEquals(InteractionResult.PASS, JojoTestHost.useItem(player, knife));
    }

    private static List<ThrownKnifeEntity> knives(ServerPlayer owner) {
        // Keeps thrown knives from the player's level that are not m_213877_ and whose m_19749_ is
        // this owner, so knives thrown by other players or in other tests are not counted.
        return owner.m_284548_().getAllEntities().stream()
                .filter(e -> e instanceof ThrownKnifeEntity k && !k.m_213877_() && k.m_19749_() == owner)
                .map(ThrownKnifeEntity.class::cast).toList();
    }

    @Test
    void spinActionsNeedTheSteelBallInTheMainHand() {
        ServerPlayer player = JojoTestHost.join("ItemBallUser");
        JojoTestHost.command(player, "/jojo race give ItemBallUser spin");
        // With f_41583_ in the main hand, CHARGE_START is refused and the steel-ball requirement
        // is shown on the action bar.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        JojoTestHost.send(player, new C2SSpinActionPacket(C2SSpinActionPacket.CHARGE_START));
        assertFalse(SpinRuntime.state(player).isCharging());
        assertTrue(player.getChatLines().contains("[actionbar] message.jojo.spin.requires_steel_ball"));

        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.STEEL_BALL.get()));
        // The same packet starts a charge once a steel ball is in the main hand; the release that
        // follows ends the charge before the test finishes.
        JojoTestHost.send(player, new C2SSpinActionPacket(C2SSpinActionPacket.CHARGE_START));
        assertTrue(SpinRuntime.state(player).isCharging());
        JojoTestHost.send(player, new C2SSpinActionPacket(C2SSpinActionPacket.CHARGE_RELEASE));
    }
}
