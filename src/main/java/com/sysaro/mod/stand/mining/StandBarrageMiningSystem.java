/*
 * Lets a player's stand mine blocks in front of it during a punch or kick barrage, one step of
 * damage per server tick. tick resolves the stand and its mining profile, keeps one MiningSession
 * per player UUID in SESSIONS bound to a single ServerLevel, and feeds each target position to
 * mineOneTick. mineOneTick accumulates progress in a BlockProgress and shows it as crack overlays
 * under a synthetic breaker id. When progress reaches 1 the block goes through breakBlock, which
 * posts a Forge BreakEvent before removing it and dropping items and experience. tickSavedCracks
 * periodically resends overlays and prunes stale entries, and clear discards a session together
 * with its overlays.
 */
package com.sysaro.mod.stand.mining;

import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.theworld.TheWorldRushGeometry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.level.BlockEvent;

public final class StandBarrageMiningSystem {
    /**
     * Keyed by player UUID; each session's blocks map holds the overlay state that clearCracks
     * must wipe when the entry is dropped.
     */
    private static final Map<UUID, MiningSession> SESSIONS = new HashMap<UUID, MiningSession>();
    // Set while a barrage break event is posted, so listeners can recognise it
    private static final ThreadLocal<UUID> ACTIVE_BARRAGE_BREAKER = new ThreadLocal<UUID>();
    // Synthetic breaker ids for crack overlays, counting down from a large negative value
    private static final AtomicInteger NEXT_BREAKER_ID = new AtomicInteger(-1000000000);

    private StandBarrageMiningSystem() {
    }

    /**
     * Any failed guard on the owner, a missing stand or a disabled profile discards the session,
     * so overlays vanish as soon as the barrage can no longer mine.
     */
    public static void tick(ServerPlayer owner, BarrageShape shape) {
        if (owner == null || shape == null || !owner.m_6084_() || owner.m_5833_()) {
            StandBarrageMiningSystem.clear(owner);
            return;
        }
        AbstractStandEntity stand = StandManager.findOwnedStand(owner);
        StandBarrageMiningProfile profile = stand == null ? StandBarrageMiningProfile.DISABLED : stand.getBarrageMiningProfile();
        if (profile == null || !profile.enabled()) {
            StandBarrageMiningSystem.clear(owner);
            return;
        }
        ServerLevel level = owner.m_284548_();
        MiningSession session = SESSIONS.computeIfAbsent(owner.m_20148_(), ignored -> new MiningSession(level));
        // A session belongs to one level; after the owner changes level, the old overlays are
        // cleared in the old level and progress restarts, because the BlockPos keys refer to the
        // old level.
        if (session.level != level) {
            StandBarrageMiningSystem.clearCracks(session);
            session = new MiningSession(level);
            SESSIONS.put(owner.m_20148_(), session);
        }
        // Targets are rebuilt every tick from the stand's current position and body rotation, so
        // turning changes which blocks advance; blocks left out keep their progress until their
        // state changes or the session is cleared.
        Set<BlockPos> targets = shape == BarrageShape.KICK ? StandBarrageMiningSystem.createKickTargets(stand) : StandBarrageMiningSystem.createPunchTargets(stand);
        for (BlockPos pos : targets) {
            StandBarrageMiningSystem.mineOneTick(owner, profile, session, pos);
        }
    }

    public static void pause(ServerPlayer owner) {
    }

    public static void clear(ServerPlayer owner) {
        if (owner == null) {
            return;
        }
        MiningSession removed = SESSIONS.remove(owner.m_20148_());
        StandBarrageMiningSystem.clearCracks(removed);
    }

    /**
     * Meant to be called every tick but works only once per 100 game ticks; the first run happens
     * at once after a session is created, because nextRefreshGameTime starts at the creation time.
     */
    public static void tickSavedCracks(ServerPlayer owner) {
        if (owner == null) {
            return;
        }
        MiningSession session = SESSIONS.get(owner.m_20148_());
        if (session == null) {
            return;
        }
        if (!owner.m_6084_() || owner.m_5833_() || session.level != owner.m_284548_()) {
            StandBarrageMiningSystem.clear(owner);
            return;
        }
        long gameTime = session.level.m_46467_();
        if (gameTime < session.nextRefreshGameTime) {
            return;
        }
        session.nextRefreshGameTime = gameTime + 100L;
        Iterator<Map.Entry<BlockPos, BlockProgress>> iterator = session.blocks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, BlockProgress> entry = iterator.next();
            BlockProgress progress = entry.getValue();
            BlockState current = session.level.m_8055_(entry.getKey());
            // A block that changed since mining began loses its overlay and its entry, so a later
            // barrage starts it from zero.
            if (current.m_60795_() || !current.equals(progress.state)) {
                session.level.m_6801_(progress.breakerId, entry.getKey(), -1);
                iterator.remove();
                continue;
            }
            // Entries with no stage sent yet, or reset after a denied break, have nothing to
            // resend.
            if (progress.crackStage < 0) continue;
            session.level.m_6801_(progress.breakerId, entry.getKey(), progress.crackStage);
        }
    }

    /**
     * True only while breakBlock is posting the BreakEvent on this thread for this player, which
     * lets listeners tell barrage breaks from ordinary ones.
     */
    public static boolean isBarrageBreak(Player player) {
        UUID active = ACTIVE_BARRAGE_BREAKER.get();
        return player != null && active != null && active.equals(player.m_20148_());
    }

    private static Set<BlockPos> createPunchTargets(AbstractStandEntity stand) {
        Vec3 forward = TheWorldRushGeometry.horizontalForward(stand.f_20883_);
        // right is forward turned a quarter turn in the horizontal plane, giving the sideways axis
        // for the three-wide rows.
        Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        int reach = Math.max(1, Mth.m_14165_(4.0));
        // Positions go outward by depth, bottom row before top, lateral -1 to 1; flooring can map
        // two offsets onto one block, which the set merges while keeping insertion order, so
        // nearer blocks are mined first each tick.
        LinkedHashSet<BlockPos> targets = new LinkedHashSet<BlockPos>(reach * 3 * 2);
        for (int depth = 1; depth <= reach; ++depth) {
            for (int height = 0; height < 2; ++height) {
                for (int lateral = -1; lateral <= 1; ++lateral) {
                    targets.add(StandBarrageMiningSystem.targetAt(stand, forward, right, depth, lateral, height));
                }
            }
        }
        return targets;
    }

    private static Set<BlockPos> createKickTargets(AbstractStandEntity stand) {
        Vec3 forward = TheWorldRushGeometry.horizontalForward(stand.f_20883_);
        Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        int reach = Math.max(1, Mth.m_14165_(4.0));
        LinkedHashSet<BlockPos> targets = new LinkedHashSet<BlockPos>(reach * 3 * 2);
        for (int depth = 1; depth <= reach; ++depth) {
            // Each step further out goes one block lower
            int stepY = -(depth - 1);
            // Example: depth 1 covers heights 0 and 1, while depth 3 covers -2 and -1, forming a
            // downward staircase.
            for (int height = 0; height < 2; ++height) {
                for (int lateral = -1; lateral <= 1; ++lateral) {
                    targets.add(StandBarrageMiningSystem.targetAt(stand, forward, right, depth, lateral, stepY + height));
                }
            }
        }
        return targets;
    }

    private static BlockPos targetAt(AbstractStandEntity stand, Vec3 forward, Vec3 right, int depth, int lateral, int heightOffset) {
        // The 0.01 lift keeps a stand whose y sits a hair below a whole number from selecting the
        // row under its feet.
        return BlockPos.m_274561_(stand.m_20185_() + forward.f_82479_ * depth + right.f_82479_ * lateral, stand.m_20186_() + 0.01 + heightOffset, stand.m_20189_() + forward.f_82481_ * depth + right.f_82481_ * lateral);
    }

    /**
     * Advances one block by one tick. Progress survives across ticks only while the block keeps
     * the same state; states where m_60795_() holds, unbreakable blocks and disallowed blocks drop
     * their entry and overlay.
     */
    private static void mineOneTick(ServerPlayer owner, StandBarrageMiningProfile profile, MiningSession session, BlockPos pos) {
        ServerLevel level = session.level;
        // Positions failing m_46739_ are skipped, and any stored progress is left as it is.
        if (!level.m_46739_(pos)) {
            return;
        }
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) {
            StandBarrageMiningSystem.removeProgress(session, pos);
            return;
        }
        float hardness = state.m_60800_(level, pos);
        // Negative hardness or a failed permission check drops any stored progress.
        if (hardness < 0.0f || !StandBarrageMiningSystem.canAttemptBreak(owner, level, pos, state)) {
            StandBarrageMiningSystem.removeProgress(session, pos);
            return;
        }
        BlockProgress progress = session.blocks.get(pos);
        // A changed state restarts from zero with a fresh breaker id, so the old overlay is
        // cleared first under its old id.
        if (progress == null || !progress.state.equals(state)) {
            StandBarrageMiningSystem.removeProgress(session, pos);
            progress = new BlockProgress(state, NEXT_BREAKER_ID.getAndDecrement());
            session.blocks.put(pos.m_7949_(), progress);
        }
        // A denied block stays skipped until its state changes, which replaces the entry, or until
        // the session is cleared.
        if (progress.denied) {
            return;
        }
        StandBarrageMiningProfile.ToolSelection tool = profile.selectTool(state);
        // Forge listeners may override the tool's harvest verdict; the result sets both the speed
        // divisor and whether drops and experience happen.
        boolean canHarvest = ForgeEventFactory.doPlayerHarvestCheck(owner, state, tool.canHarvest());
        // Zero hardness breaks in one tick. Example otherwise: destroySpeed 6 and hardness 1.5
        // give 6 / 1.5 / 30 ≈ 0.133 per tick when harvestable, passing 1 on the eighth tick;
        // without harvest the divisor 100 gives 0.04, about 25 ticks.
        float increment = hardness == 0.0f ? 1.0f : tool.destroySpeed() / hardness / (float)(canHarvest ? 30 : 100);
        progress.amount += Math.max(0.0f, increment);
        // The stage is the tenths digit capped at 9: 0.133 gives 1 and 0.267 gives 2. It is sent
        // only when it changes and the block is not yet due to break.
        int crackStage = Math.min(9, (int)(progress.amount * 10.0f));
        if (crackStage != progress.crackStage && progress.amount < 1.0f) {
            level.m_6801_(progress.breakerId, pos, crackStage);
            progress.crackStage = crackStage;
        }
        if (progress.amount < 1.0f) {
            return;
        }
        BreakResult result = StandBarrageMiningSystem.breakBlock(owner, pos, state, tool.stack(), canHarvest);
        // The overlay is removed whatever the outcome.
        level.m_6801_(progress.breakerId, pos, -1);
        // SUCCESS and RETRY both drop the entry, so a retried block restarts from zero on its
        // current state next tick; DENIED keeps the entry, marked denied and with no overlay.
        if (result != BreakResult.SUCCESS && result != BreakResult.RETRY) {
            progress.amount = 0.0f;
            progress.crackStage = -1;
            progress.denied = true;
            return;
        }
        session.blocks.remove(pos);
    }

    /**
     * All three checks must pass: m_7966_ on the level, m_36187_ false for the owner's current
     * game type, and GameMasterBlock blocks only when owner.m_36337_() is true.
     */
    private static boolean canAttemptBreak(ServerPlayer owner, ServerLevel level, BlockPos pos, BlockState state) {
        if (!level.m_7966_(owner, pos)) {
            return false;
        }
        GameType gameType = owner.f_8941_.m_9290_();
        if (owner.m_36187_(level, pos, gameType)) {
            return false;
        }
        return !(state.m_60734_() instanceof GameMasterBlock) || owner.m_36337_();
    }

    private static BreakResult breakBlock(ServerPlayer owner, BlockPos pos, BlockState expectedState, ItemStack virtualTool, boolean canHarvest) {
        ServerLevel level = owner.m_284548_();
        BlockState currentState = level.m_8055_(pos);
        // States are compared by identity; a state that differs from the one mining began on
        // returns RETRY without posting any event.
        if (currentState != expectedState) {
            return BreakResult.RETRY;
        }
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, currentState, owner);
        // Default experience is offered only for harvestable breaks; listeners can change it
        // through the event, and its final value is what drops.
        int defaultExperience = canHarvest ? currentState.getExpDrop(level, level.f_46441_, pos, 0, 0) : 0;
        event.setExpToDrop(defaultExperience);
        // Set just around the post and removed in finally, so an exception from a listener cannot
        // leave the flag set for later breaks.
        ACTIVE_BARRAGE_BREAKER.set(owner.m_20148_());
        try {
            MinecraftForge.EVENT_BUS.post(event);
        }
        finally {
            ACTIVE_BARRAGE_BREAKER.remove();
        }
        if (event.isCanceled()) {
            // The owner is sent the block's current state at this position so their view matches
            // the server.
            owner.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(level, pos));
            return BreakResult.DENIED;
        }
        // Listeners may have changed the block, so the state is read again before removal.
        currentState = level.m_8055_(pos);
        if (currentState != expectedState) {
            owner.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(level, pos));
            return BreakResult.RETRY;
        }
        BlockEntity blockEntity = level.m_7702_(pos);
        Block block = currentState.m_60734_();
        // The fluid state at pos is passed along; if the block refuses removal, the break counts
        // as DENIED.
        boolean removed = currentState.onDestroyedByPlayer(level, pos, owner, canHarvest, level.m_6425_(pos));
        if (!removed) {
            owner.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(level, pos));
            return BreakResult.DENIED;
        }
        block.m_6786_(level, pos, currentState);
        level.m_5898_(owner, 2001, pos, Block.m_49956_(currentState));
        // Drops happen only when harvesting is allowed, while experience depends only on the
        // event's final value being positive.
        if (canHarvest) {
            block.m_6240_(level, owner, pos, currentState, blockEntity, virtualTool.m_41777_());
        }
        if (event.getExpToDrop() > 0) {
            block.m_49805_(level, pos, event.getExpToDrop());
        }
        return BreakResult.SUCCESS;
    }

    /**
     * An overlay is cleared with stage -1 under the entry's own breaker id; a position with no
     * entry does nothing.
     */
    private static void removeProgress(MiningSession session, BlockPos pos) {
        BlockProgress removed = session.blocks.remove(pos);
        if (removed != null) {
            session.level.m_6801_(removed.breakerId, pos, -1);
        }
    }

    /**
     * Accepts null so clear can pass whatever remove returned; the map is emptied once the
     * overlays are cleared.
     */
    private static void clearCracks(MiningSession session) {
        if (session == null) {
            return;
        }
        for (Map.Entry<BlockPos, BlockProgress> entry : session.blocks.entrySet()) {
            session.level.m_6801_(entry.getValue().breakerId, entry.getKey(), -1);
        }
        session.blocks.clear();
    }

    public static enum BarrageShape {
        PUNCH,
        KICK;

    }

    /**
     * Per-player mining state tied to one level; blocks holds progress per position, and
     * nextRefreshGameTime schedules tickSavedCracks.
     */
    private static final class MiningSession {
        private final ServerLevel level;
        private final Map<BlockPos, BlockProgress> blocks = new HashMap<BlockPos, BlockProgress>();
        private long nextRefreshGameTime;

        private MiningSession(ServerLevel level) {
            this.level = level;
            this.nextRefreshGameTime = level.m_46467_();
        }
    }

    /**
     * Progress for one position: state is the state mining began on, amount grows toward 1,
     * crackStage is the last stage sent or -1 for none, and denied marks a block whose break was
     * refused.
     */
    private static final class BlockProgress {
        private final BlockState state;
        private final int breakerId;
        private float amount;
        private int crackStage = -1;
        private boolean denied;

        private BlockProgress(BlockState state, int breakerId) {
            this.state = state;
            this.breakerId = breakerId;
        }
    }

    /**
     * RETRY means the block changed before removal and progress restarts; DENIED means the event
     * was canceled or the block refused removal.
     */
    private static enum BreakResult {
        SUCCESS,
        DENIED,
        RETRY;

    }
}
