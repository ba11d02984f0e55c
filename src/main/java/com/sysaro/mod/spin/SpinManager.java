/*
 * Runs the server side of Spin training: how far a player has read in the lesson book, which
 * lessons they have completed, their companion horse, and a per-player spin gauge. Lasting
 * progress and the gauge are read and written through SpinData. Short-lived charge state is kept
 * in SpinRuntime.State: the charging and ready flags, gauge subunits, the decay timer and the
 * complete golden rotation. Book views and lesson completions move the progress forward and hand
 * out a steel ball, a saddle and a horse along the way. Each call to tickSpinCharge moves the
 * gauge one step: charging raises it up to a cap set by observations, and after a hold it decays.
 * Changes are pushed to the client with ModNetwork.sendSpinSync.
 */
package com.sysaro.mod.spin;

import com.sysaro.mod.combat.CombatModeData;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.registry.ModItems;
import com.sysaro.mod.vampire.VampireData;
import com.sysaro.mod.vampire.VampireManager;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;

public final class SpinManager {
    private SpinManager() {
    }

    /**
     * Clamps the page into 1..6 and ignores pages past what completed lessons unlock. For example,
     * 1 completed lesson unlocks up to page 3, so page 4 returns early. Page 2 starts training
     * only once, page 3 spawns the horse once lesson 1 is done, and page 6 marks lesson five read
     * once lesson 4 is done. Any accepted page sends a sync, even when no branch ran.
     */
    public static void onBookPageViewed(ServerPlayer player, int page) {
        if (player == null || !isHoldingLessonBook(player)) {
            return;
        }
        int clamped = Math.max(1, Math.min(6, page));
        int unlockedPage = highestUnlockedBookPage(SpinData.getCompletedLessons(player));
        if (clamped > unlockedPage) {
            return;
        }
        if (clamped == 2 && !SpinData.hasStartedBook(player)) {
            beginSpinTraining(player);
        } else if (clamped == 3 && SpinData.hasCompletedLesson(player, 1)) {
            ensureCompanionHorse(player);
        } else if (clamped == 6 && SpinData.hasCompletedLesson(player, 4)) {
            SpinData.setLessonFiveRead(player, true);
        }
        ModNetwork.sendSpinSync(player);
    }

    /**
     * True when either of the two stacks from m_21205_ and m_21206_ is the lesson note item.
     */
    private static boolean isHoldingLessonBook(ServerPlayer player) {
        return player.m_21205_().m_150930_(ModItems.SPIN_LESSON_NOTE.get())
                || player.m_21206_().m_150930_(ModItems.SPIN_LESSON_NOTE.get());
    }

    /**
     * Clears vampire state and turns combat mode off before setting the Spin flags.
     * onBookPageViewed calls this only while hasStartedBook is false.
     */
    private static void beginSpinTraining(ServerPlayer player) {
        if (VampireData.isVampire(player)) {
            VampireManager.resetVampire(player);
        }
        CombatModeData.setCombatMode(player, false);
        SpinData.setSpinUser(player, true);
        SpinData.setBookStarted(player, true);
        ensureSteelBall(player);
        player.m_5661_(Component.m_237115_("message.jojo.spin.training_started"), false);
    }

    /**
     * Grants full progress without going through the book. Runtime and horse-controller state are
     * cleared first so that an earlier charge does not carry over. Then every progress flag is
     * set, stamina is set to 1000 and the gauge starts empty.
     */
    public static void configureFullyUnlockedForCommand(ServerPlayer player) {
        if (player == null) {
            return;
        }
        SpinRuntime.clear(player);
        SpinHorseController.clear(player);
        SpinData.setSpinUser(player, true);
        SpinData.setBookStarted(player, true);
        SpinData.setCompletedLessons(player, 5);
        SpinData.setCorpseLeftArmBound(player, true);
        SpinData.setObservedSunflower(player, true);
        SpinData.setObservedNautilus(player, true);
        SpinData.setLessonFiveRead(player, true);
        SpinData.setHorseStamina(player, 1000);
        SpinData.setSpinGauge(player, 0);
        ensureSteelBall(player);
        ensureCompanionHorse(player);
        ModNetwork.sendSpinSync(player);
    }

    /**
     * Adds one steel ball only when the inventory holds none. If the m_36054_ call returns false,
     * the stack is passed to m_36176_ instead so the ball is not lost.
     */
    public static void ensureSteelBall(ServerPlayer player) {
        if (player == null || player.m_150109_().m_36063_(new ItemStack(ModItems.STEEL_BALL.get()))) {
            return;
        }
        ItemStack ball = new ItemStack(ModItems.STEEL_BALL.get());
        if (!player.m_150109_().m_36054_(ball)) {
            player.m_36176_(ball, false);
        }
    }

    /**
     * Lessons must be done in order: the lesson must be completed + 1, except that 4 may follow 2.
     * For example, completed 2 and lesson 4 stores 4 and sends the skip message. The range check
     * runs after the order check, so lesson 6 with 5 completed is rejected. Players who are not
     * Spin users always get false.
     */
    public static boolean completeLesson(ServerPlayer player, int lesson) {
        if (player == null || !SpinData.isSpinUser(player)) {
            return false;
        }
        int completed = SpinData.getCompletedLessons(player);
        boolean normalNext = lesson == completed + 1;
        // Lesson four may be completed directly after lesson two, skipping lesson three.
        boolean lessonThreeSkip = completed == 2 && lesson == 4;
        if (!normalNext && !lessonThreeSkip) {
            return false;
        }
        if (lesson < 1 || lesson > 5) {
            return false;
        }
        SpinData.setCompletedLessons(player, lesson);
        if (lessonThreeSkip) {
            player.m_5661_(Component.m_237115_("message.jojo.spin.lesson_three_skipped"), false);
        }
        player.m_5661_(Component.m_237110_("message.jojo.spin.lesson_complete", lesson), false);
        ModNetwork.sendSpinSync(player);
        return true;
    }

    /**
     * Maps completed lessons, clamped to 0..5, to the last page that can be read: 0→2, 1→3, 2 or
     * 3→5, 4 or 5→6.
     */
    public static int highestUnlockedBookPage(int completedLessons) {
        int completed = Math.max(0, Math.min(5, completedLessons));
        if (completed >= 4) {
            return 6;
        }
        if (completed >= 2) {
            return 5;
        }
        return 2 + completed;
    }

    /**
     * Returns the stored horse if it is found and m_6084_ is true. If a UUID is stored but no such
     * horse is found, it returns null and spawns no replacement. Only when no UUID is stored is a
     * new horse created. The saddle grant runs on every path that gets past the null player check
     * and the search for an existing horse.
     */
    public static Horse ensureCompanionHorse(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        Horse existing = findCompanionHorse(player);
        if (existing != null && existing.m_6084_()) {
            grantCompanionSaddleOnce(player);
            return existing;
        }
        if (SpinData.getCompanionHorseUuid(player).isPresent()) {
            grantCompanionSaddleOnce(player);
            return null;
        }
        ServerLevel level = player.m_284548_();
        Horse horse = EntityType.f_20457_.m_20615_(level);
        if (horse == null) {
            return null;
        }
        // Places the horse two blocks away along the direction from m_6350_().m_122424_(), centred
        // on the block at the height of the MOTION_BLOCKING_NO_LEAVES heightmap in that column.
        BlockPos base = player.m_20183_().m_5484_(player.m_6350_().m_122424_(), 2);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base.m_123341_(), base.m_123343_());
        horse.m_7678_(base.m_123341_() + 0.5D, y, base.m_123343_() + 0.5D, player.m_146908_(), 0.0F);
        horse.m_30637_(player);
        horse.m_21530_();
        horse.m_6593_(null);
        horse.m_20340_(false);
        // The UUID is stored only after the level accepts the entity, so a failed add leaves
        // nothing recorded and a later call can try again.
        if (!level.m_7967_(horse)) {
            return null;
        }
        SpinData.setCompanionHorseUuid(player, horse.m_20148_());
        grantCompanionSaddleOnce(player);
        ModNetwork.sendSpinSync(player);
        return horse;
    }

    /**
     * Gives the saddle at most once per player, tracked by the SpinData flag. The flag is set even
     * when the saddle goes through the m_36176_ fallback.
     */
    private static void grantCompanionSaddleOnce(ServerPlayer player) {
        if (SpinData.wasCompanionSaddleGranted(player)) {
            return;
        }
        ItemStack saddle = new ItemStack(Items.f_42450_);
        if (!player.m_150109_().m_36054_(saddle)) {
            player.m_36176_(saddle, false);
        }
        SpinData.setCompanionSaddleGranted(player, true);
    }

    /**
     * Looks in every server level for an entity with the stored UUID and returns the first Horse
     * found. As a side effect it strips the old translatable name from that horse.
     */
    public static Horse findCompanionHorse(ServerPlayer player) {
        Optional<UUID> uuid = SpinData.getCompanionHorseUuid(player);
        if (uuid.isEmpty()) {
            return null;
        }
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            Entity entity = level.m_8791_(uuid.get());
            if (entity instanceof Horse horse) {
                clearLegacyCompanionName(horse);
                return horse;
            }
        }
        return null;
    }

    /**
     * Removes the custom name only when it equals the component for the key
     * entity.jojo.spin_companion_horse, so other names are kept.
     */
    private static void clearLegacyCompanionName(Horse horse) {
        if (horse == null) {
            return;
        }
        Component custom = horse.m_7770_();
        if (custom != null && custom.equals(Component.m_237115_("entity.jojo.spin_companion_horse"))) {
            horse.m_6593_(null);
        }
        horse.m_20340_(false);
    }

    /**
     * Compares the stored companion UUID with the entity's UUID. It is false when no UUID is
     * stored.
     */
    public static boolean isCompanionHorse(ServerPlayer owner, Entity entity) {
        if (owner == null || entity == null) {
            return false;
        }
        return SpinData.getCompanionHorseUuid(owner)
                .map(entity.m_20148_()::equals)
                .orElse(false);
    }

    /**
     * A horse counts as owned if it is the companion or if its m_21805_ value equals the owner's
     * UUID.
     */
    public static boolean isOwnedHorse(ServerPlayer owner, Entity entity) {
        if (owner == null || !(entity instanceof Horse horse)) {
            return false;
        }
        return isCompanionHorse(owner, horse) || owner.m_20148_().equals(horse.m_21805_());
    }

    /**
     * Requires at least lesson 2. It starts button charging, cancels any pending decay so the
     * gauge holds while charging, and records whether the player is riding.
     */
    public static boolean beginGoldenRectangle(ServerPlayer player) {
        if (player == null || SpinData.getCompletedLessons(player) < 2) {
            return false;
        }
        SpinRuntime.State state = SpinRuntime.state(player);
        state.setGoldenRectangleCharging(true);
        state.setSpinChargeMounted(isMountedSpinCharge(player));
        state.cancelSpinDecay();
        state.rememberSpinVisualGauge(SpinData.getSpinGauge(player));
        ModNetwork.sendSpinSync(player);
        return true;
    }

    /**
     * Stops charging. A gauge of 900 or more marks the rectangle ready. Decay is scheduled after a
     * hold of 100 ticks at 900 or more, or 40 ticks below that, unless a complete rotation is
     * active. The result is the ready flag, which may already have been true from earlier.
     */
    public static boolean releaseGoldenRectangle(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        SpinRuntime.State state = SpinRuntime.state(player);
        state.setGoldenRectangleCharging(false);
        state.setSpinChargeMounted(false);
        int gauge = SpinData.getSpinGauge(player);
        if (gauge >= 900) {
            state.setGoldenRectangleReady(true);
        }
        if (gauge > 0 && !state.isCompleteGoldenRotationActive()) {
            state.scheduleSpinDecay(spinDecayHoldTicks(gauge));
        }
        ModNetwork.sendSpinSync(player);
        return state.isGoldenRectangleReady();
    }

    /**
     * Needs lesson 2, both observations, and either the ready flag or a gauge of at least 900.
     */
    public static boolean canFormGoldenRectangle(ServerPlayer player) {
        return player != null
                && SpinData.getCompletedLessons(player) >= 2
                && SpinData.hasObservedSunflower(player)
                && SpinData.hasObservedNautilus(player)
                && (SpinRuntime.state(player).isGoldenRectangleReady()
                        || SpinData.getSpinGauge(player) >= 900);
    }
    /**
     * The order of checks matters. An active complete rotation skips everything else. A player who
     * fails m_6084_ or has fewer than 2 lessons is reset to an empty gauge. Without charging the
     * gauge decays; otherwise it charges toward the cap.
     */
    public static void tickSpinCharge(ServerPlayer player) {
        if (player == null) {
            return;
        }
        SpinRuntime.State state = SpinRuntime.state(player);
        state.rememberSpinVisualGauge(SpinData.getSpinGauge(player));
        if (state.isCompleteGoldenRotationActive()) {
            state.cancelSpinDecay();
            if (state.tickCompleteGoldenRotation()) {
                expireCompleteGoldenRotation(player, state);
            }
            return;
        }
        boolean buttonCharging = state.isGoldenRectangleCharging();
        boolean naturalSpinCharging = canTrainLessonFive(player) && SpinHorseController.isNaturalSpinSprintActive(player);
        boolean charging = buttonCharging || naturalSpinCharging;
        if (!player.m_6084_() || SpinData.getCompletedLessons(player) < 2) {
            state.setGoldenRectangleCharging(false);
            state.setSpinChargeMounted(false);
            state.setGoldenRectangleReady(false);
            state.clearSpinVisualGauge();
            state.clearSpinGaugeSubunits();
            state.clearSpinDecay();
            SpinData.setSpinGauge(player, 0);
            ModNetwork.sendSpinSync(player);
            return;
        }
        if (!charging) {
            if (state.isSpinChargeMounted()) {
                state.setSpinChargeMounted(false);
            }
            tickSpinDecay(player, state);
            return;
        }
        state.cancelSpinDecay();
        int previous = SpinData.getSpinGauge(player);
        int cap = spinChargeCap(player, naturalSpinCharging);
        boolean mounted = isMountedSpinCharge(player);
        state.setSpinChargeMounted(mounted);
        // Subunits added per tick: 30 from the button alone, 75 from natural sprint, 100 when both
        // are active. The points that come back are added to the gauge and limited to the cap.
        int baseSubunitGain = naturalSpinCharging
                ? 75
                : 30;
        int chargeSubunitsPerTick = naturalSpinCharging && buttonCharging
                ? 100
                : baseSubunitGain;
        int current = previous;
        // When the gauge reaches the cap, leftover subunits are dropped so they cannot push it
        // past the cap later.
        if (previous < cap) {
            int gained = state.addSpinGaugeSubunits(chargeSubunitsPerTick);
            current = Math.min(cap, previous + gained);
            if (current >= cap) {
                state.clearSpinGaugeSubunits();
            }
            if (current != previous) {
                SpinData.setSpinGauge(player, current);
            }
        } else {
            state.clearSpinGaugeSubunits();
        }
        state.setGoldenRectangleReady(current >= 900);
        state.rememberSpinVisualGauge(current);
        boolean stageChanged = preparedStage(previous) != preparedStage(current);
        boolean rectangleChanged = previous < 900
                && current >= 900;
        // Syncs only when the value changed, and then only every third tick unless the stage
        // changed, 900 was crossed or the cap was reached.
        if (current != previous && (player.f_19797_ % 3 == 0 || stageChanged || rectangleChanged || current == cap)) {
            ModNetwork.sendSpinSync(player);
        }
    }

    /**
     * The first call with no decay scheduled only sets the hold and syncs. While
     * tickSpinDecayDelay returns true, the gauge is left as it is. After that each call takes off
     * 10 points, so a full 900 needs 90 calls after its 100-tick hold to reach 0.
     */
    private static void tickSpinDecay(ServerPlayer player, SpinRuntime.State state) {
        int previous = SpinData.getSpinGauge(player);
        if (previous <= 0) {
            state.clearSpinGaugeSubunits();
            state.clearSpinDecay();
            state.clearSpinVisualGauge();
            state.setGoldenRectangleReady(false);
            return;
        }
        if (!state.hasSpinDecayScheduled()) {
            if (previous >= 900) {
                state.setGoldenRectangleReady(true);
            }
            state.scheduleSpinDecay(spinDecayHoldTicks(previous));
            ModNetwork.sendSpinSync(player);
            return;
        }
        if (state.tickSpinDecayDelay()) {
            if (state.getSpinDecayDelayTicks() == 0 || player.f_19797_ % 10 == 0) {
                ModNetwork.sendSpinSync(player);
            }
            return;
        }

        int current = Math.max(0, previous - 10);
        if (current != previous) {
            SpinData.setSpinGauge(player, current);
        }
        state.setGoldenRectangleReady(current >= 900);
        // At 500 or below the remembered visual gauge is cleared.
        if (current <= 500) {
            state.clearSpinVisualGauge();
        }
        if (current == 0) {
            state.clearSpinGaugeSubunits();
            state.clearSpinDecay();
            state.clearSpinVisualGauge();
            state.setGoldenRectangleReady(false);
        }
        boolean rectangleChanged = previous >= 900
                && current < 900;
        boolean stageChanged = preparedStage(previous) != preparedStage(current);
        if (current == 0 || rectangleChanged || stageChanged || player.f_19797_ % 3 == 0) {
            ModNetwork.sendSpinSync(player);
        }
    }

    private static int spinDecayHoldTicks(int gauge) {
        return gauge >= 900
                ? 100
                : 40;
    }

    public static int spinChargeCap(ServerPlayer player) {
        boolean naturalSprint = player != null
                && canTrainLessonFive(player)
                && SpinHorseController.isNaturalSpinSprintActive(player);
        return spinChargeCap(player, naturalSprint);
    }

    /**
     * Cap by observations: none gives 249, one gives 499, both give 900. Both plus a natural
     * mounted sprint with lesson five trained gives 1000. The 249 cap keeps a charged gauge inside
     * the unstable range that isUnstableSpin checks.
     */
    private static int spinChargeCap(ServerPlayer player, boolean naturalSprint) {
        if (player == null) {
            return 0;
        }
        int observations = (SpinData.hasObservedSunflower(player) ? 1 : 0)
                + (SpinData.hasObservedNautilus(player) ? 1 : 0);
        if (observations == 0) {
            return 249;
        }
        if (observations == 1) {
            return 499;
        }
        if (naturalSprint && canTrainLessonFive(player)) {
            return 1000;
        }
        return 900;
    }

    /**
     * Unstable means a gauge from 1 to 249; an empty gauge is not unstable.
     */
    public static boolean isUnstableSpin(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        int current = SpinData.getSpinGauge(player);
        return current > 0 && current < 250;
    }

    /**
     * A gauge of 1000 or more maps to COMPLETE_GOLDEN_ROTATION; lower values go through
     * preparedStage. An active complete rotation forces that stage whatever the gauge is.
     */
    public static PreparedSpin preparedSpin(ServerPlayer player) {
        if (player == null) {
            return PreparedSpin.EMPTY;
        }
        int current = SpinData.getSpinGauge(player);
        SpinRuntime.State state = SpinRuntime.state(player);
        boolean completeActive = state.isCompleteGoldenRotationActive();
        SpinBalance.SpinStage stage = current >= 1000
                ? SpinBalance.SpinStage.COMPLETE_GOLDEN_ROTATION
                : preparedStage(current);
        return new PreparedSpin(
                current,
                completeActive ? SpinBalance.SpinStage.COMPLETE_GOLDEN_ROTATION : stage,
                state.isGoldenRectangleReady(),
                completeActive
        );
    }

    /**
     * Clears every charge flag, ends any complete rotation and empties the gauge, so each use
     * starts from zero.
     */
    public static void consumePreparedSpin(ServerPlayer player) {
        if (player == null) {
            return;
        }
        SpinRuntime.State state = SpinRuntime.state(player);
        state.setGoldenRectangleCharging(false);
        state.setSpinChargeMounted(false);
        state.setGoldenRectangleReady(false);
        state.clearSpinVisualGauge();
        state.clearSpinGaugeSubunits();
        state.clearSpinDecay();
        state.endCompleteGoldenRotation();
        SpinData.setSpinGauge(player, 0);
        ModNetwork.sendSpinSync(player);
    }

    /**
     * Needs the player riding as a horse's controlling rider, lesson five read, and at least 4
     * lessons completed.
     */
    private static boolean canTrainLessonFive(ServerPlayer player) {
        return player != null
                && isMountedSpinCharge(player)
                && SpinData.hasReadLessonFive(player)
                && SpinData.getCompletedLessons(player) >= 4;
    }

    /**
     * When the complete rotation's timer runs out, the gauge is set to 1000 and stays ready. Decay
     * is scheduled with a zero hold instead of the usual 100 ticks.
     */
    private static void expireCompleteGoldenRotation(ServerPlayer player, SpinRuntime.State state) {
        state.setGoldenRectangleCharging(false);
        state.setSpinChargeMounted(false);
        state.setGoldenRectangleReady(true);
        state.clearSpinGaugeSubunits();
        state.scheduleSpinDecay(0);
        SpinData.setSpinGauge(player, 1000);
        ModNetwork.sendSpinSync(player);
    }

    /**
     * Limits the value to 999 before classifying, so 1000 is staged as 999. The complete stage is
     * chosen separately in preparedSpin.
     */
    private static SpinBalance.SpinStage preparedStage(int gauge) {
        return SpinBalance.spinStage(Math.min(gauge, 999));
    }

    /**
     * True only while riding a Horse whose m_6688_ returns this same player.
     */
    private static boolean isMountedSpinCharge(ServerPlayer player) {
        return player.m_20202_() instanceof Horse horse && horse.m_6688_() == player;
    }

    /**
     * hasInfiniteImpactSpin is true with the ready flag or a gauge of at least 900. The impact
     * duration is 60 ticks only for the FORMING stage and 0 for every other stage.
     */
    public record PreparedSpin(int gauge, SpinBalance.SpinStage stage, boolean goldenRectangleComplete, boolean completeGoldenRotation) {
        private static final PreparedSpin EMPTY = new PreparedSpin(0, SpinBalance.SpinStage.EMPTY, false, false);

        public boolean hasInfiniteImpactSpin() {
            return goldenRectangleComplete || gauge >= 900;
        }

        public int impactSpinDurationTicks() {
            return stage == SpinBalance.SpinStage.FORMING ? 60 : 0;
        }
    }
}
