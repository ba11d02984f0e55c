/*
 * Drives the Spin lesson book and lesson progression end to end on a test host. Using the lesson
 * note opens the book screen on the client, and turning pages sends the page number to the server.
 * SpinManager then grants items, a companion horse or lesson credit, depending on how many lessons
 * SpinData records. Page requests are capped by highestUnlockedBookPage, which depends only on the
 * completed lesson count. Lessons must be completed one after another, and the only jump allowed
 * is from two to four. Tests that drive Dev's real client restore him with resetDev in a finally
 * block.
 */
package com.sysaro.mod.spin;

import static com.sysaro.mod.JojoTestHost.chatContains;
import static com.sysaro.mod.spin.SpinTestKit.count;
import static com.sysaro.mod.spin.SpinTestKit.hold;
import static com.sysaro.mod.spin.SpinTestKit.page;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.screen.SpinLessonBookScreen;
import com.sysaro.mod.client.spin.SpinClientData;
import com.sysaro.mod.registry.ModItems;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SpinBookLessonTest {
    /**
     * Runs after each test so the players joined here are gone before the next test joins its own
     * at other coordinates.
     */
    @AfterEach
    void leave() {
        JojoTestHost.leaveAll();
    }

    @Test
    void usingTheNoteOpensTheBookAndTurningToPageTwoStartsTraining() {
        ServerPlayer dev = JojoTestHost.dev();
        try {
            // The book screen appears on the client only one tick after the note is used, so the
            // tick must come before the current screen is read.
            JojoTestHost.useItem(dev, ModItems.SPIN_LESSON_NOTE.get());
            JojoTestHost.tick(1);
            Screen book = Minecraft.m_91087_().f_91080_;
            assertInstanceOf(SpinLessonBookScreen.class, book);
            assertTrue(dev.m_21205_().m_150930_(ModItems.SPIN_LESSON_NOTE.get()), "the note is not used up");
            assertFalse(SpinData.hasStartedBook(dev), "page 1 is reported on open and starts nothing");
            // the "next page" button, bottom right of the 338x224 book
            assertTrue(book.m_6375_((book.f_96543_ + 338) / 2 - 40, (book.f_96544_ + 224) / 2 - 20, 0));
            // The click above lands at x = (480 + 338) / 2 - 40 = 369 on a 480-wide screen and
            // turns to page two. Reaching page two starts training: the player becomes a Spin
            // user, gets exactly one steel ball and is sent the training message.
            assertTrue(SpinData.isSpinUser(dev) && SpinData.hasStartedBook(dev));
            assertEquals(1, count(dev, ModItems.STEEL_BALL.get()));
            assertTrue(chatContains(dev, "message.jojo.spin.training_started"));
            // The started-book flag reaches the client only after a tick, so the client-side check
            // has to wait for it.
            JojoTestHost.tick(1);
            assertTrue(SpinClientData.hasStartedBook(), "the sync reached Dev's client");
            assertFalse(book.m_6375_((book.f_96543_ + 338) / 2 - 40, (book.f_96544_ + 224) / 2 - 20, 0),
                    "with no lesson the book ends at page 2");
        } finally {
            JojoTestHost.resetDev();
        }
    }

    @Test
    void pagesNeedTheNoteHeldAndStopAtTheHighestUnlockedPage() {
        // This player is not a Spin user and holds nothing yet, so the first page request is
        // refused for want of the note.
        ServerPlayer player = JojoTestHost.joinAt("SpinRPages", 3000, 0, 0);
        page(player, 2);
        assertFalse(SpinData.hasStartedBook(player), "no note held");
        // A ball goes into slot 0 before the note goes into slot 40, the off-hand slot, so the
        // page-two grant can be checked not to add a second ball.
        hold(player, 0, ModItems.STEEL_BALL.get());
        player.m_150109_().m_6836_(40, new ItemStack(ModItems.SPIN_LESSON_NOTE.get()));
        // Page 9 is folded down to 6, and 6 is over the cap of 2 for zero lessons, so nothing
        // starts.
        page(player, 9);
        assertFalse(SpinData.hasStartedBook(player), "page 9 folds to 6, beyond the cap of 2");
        page(player, 2);
        assertTrue(SpinData.hasStartedBook(player), "the note in the off hand counts");
        assertEquals(1, count(player, ModItems.STEEL_BALL.get()), "no second ball when one is held");

        page(player, 3);
        assertTrue(SpinData.getCompanionHorseUuid(player).isEmpty(), "page 3 is beyond the cap without lesson 1");
        // Caps for 0 to 5 completed lessons: for example, 2 lessons and 3 lessons both give 5, so
        // no lesson count leaves page 4 as the highest page.
        assertEquals(List.of(2, 3, 5, 5, 6, 6), IntStream.rangeClosed(0, 5)
                .map(SpinManager::highestUnlockedBookPage).boxed().toList(), "page 4 is never the cap");
        // Four lessons raise the cap to 6, so the same page 9 refused above now reads as page 6,
        // the lesson-five page.
        SpinData.setCompletedLessons(player, 4);
        page(player, 9);
        assertTrue(SpinData.hasReadLessonFive(player), "page 9 reads as page 6");
    }

    @Test
    void pageThreeGivesOneCompanionHorseAndOneSaddle() {
        ServerPlayer player = SpinTestKit.spinUser("SpinRHorse", 3100, 0, 1);
        // The note goes into slot 1 and slot 1 is then selected, so the note is the held item when
        // the page is requested.
        hold(player, 1, ModItems.SPIN_LESSON_NOTE.get());
        player.m_150109_().f_35977_ = 1;
        // Page 3 is requested twice to check that the second request neither spawns a second horse
        // nor gives a second saddle.
        page(player, 3);
        page(player, 3);
        Horse horse = SpinManager.findCompanionHorse(player);
        assertNotNull(horse);
        assertEquals(player.m_20148_(), horse.m_21805_(), "tamed to the player");
        // Counts every loaded horse owned by the player; exactly one may exist.
        assertEquals(1, player.m_284548_().getAllEntities().stream().filter(e -> e instanceof Horse h
                && player.m_20148_().equals(h.m_21805_())).count());
        assertEquals(1, count(player, Items.f_42450_));
        // The horse leaves the world but its UUID stays in SpinData, so the next page-3 request
        // meets a stored but unloaded horse.
        horse.m_146870_();
        JojoTestHost.tick(1);
        page(player, 3);
        assertEquals(1, count(player, Items.f_42450_), "the saddle is given once");
        assertEquals(horse.m_20148_(), SpinData.getCompanionHorseUuid(player).orElseThrow(),
                "a stored horse that is not loaded is not replaced");
    }

    @Test
    void lessonsCompleteInOrderExceptTheSkipFromTwoToFour() {
        ServerPlayer outsider = JojoTestHost.join("SpinROutsider");
        // completeLesson returns false when it refuses. A non-Spin user is refused, and a Spin
        // user is refused any lesson other than the next one, except 4 right after 2.
        assertFalse(SpinManager.completeLesson(outsider, 1), "not a Spin user");
        ServerPlayer player = SpinTestKit.spinUser("SpinROrder", 3200, 0, 0);
        assertFalse(SpinManager.completeLesson(player, 2));
        assertTrue(SpinManager.completeLesson(player, 1));
        assertFalse(SpinManager.completeLesson(player, 1), "no repeat");
        assertFalse(SpinManager.completeLesson(player, 3));
        assertTrue(SpinManager.completeLesson(player, 2));
        assertFalse(chatContains(player, "lesson_three_skipped"));
        assertTrue(SpinManager.completeLesson(player, 4));
        assertTrue(chatContains(player, "message.jojo.spin.lesson_three_skipped"));
        assertFalse(SpinManager.completeLesson(player, 4), "no repeat");
        assertTrue(SpinManager.completeLesson(player, 5));
        // Five is the last lesson, so 6 is refused and the count stays at 5.
        assertFalse(SpinManager.completeLesson(player, 6));
        assertEquals(5, SpinData.getCompletedLessons(player));
        assertTrue(chatContains(player, "message.jojo.spin.lesson_complete"));
    }
}
