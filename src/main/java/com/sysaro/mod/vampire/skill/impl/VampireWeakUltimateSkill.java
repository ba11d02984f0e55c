/*
 * Runs a grab-and-combo vampire skill on the server. A short forward rush searches each tick for
 * one living target, and the best-placed valid target it finds is captured into a scripted
 * 420-tick sequence of freezes, hits, vertical launches and a final ice shatter. Each caster's
 * state lives in a WeakState keyed by caster UUID in ACTIVE. CAPTURED_TARGETS maps each held
 * target back to its caster, so static queries from damage and death handlers can find the
 * sequence. The runtime drives start, tick, isFinished and stop; the caster is pinned and shielded
 * until sequence tick 400, and the target is held until tick 420. The three UUID sets mark targets
 * while this class applies its own damage, so its static checks can tell those hits from outside
 * damage.
 */
package com.sysaro.mod.vampire.skill.impl;

import com.sysaro.mod.combat.CombatTargetRules;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.stand.theworld.TheWorldCombatRuntime;
import com.sysaro.mod.vampire.VampireCombatHandler;
import com.sysaro.mod.vampire.VampireStunHandler;
import com.sysaro.mod.vampire.config.VampireWeakUltimateTuning;
import com.sysaro.mod.vampire.skill.VampireFrozenState;
import com.sysaro.mod.vampire.skill.VampireSkill;
import com.sysaro.mod.vampire.skill.VampireSkillContext;
import com.sysaro.mod.vampire.skill.VampireSkillRuntime;
import com.sysaro.mod.vampire.skill.VampireSkillSlot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class VampireWeakUltimateSkill implements VampireSkill {

    /**
     * Cooldown of 1200 ticks. cooldownStartsWhenSkillEnds defers it, and updateOwnerPhase starts
     * it as soon as the caster is freed at sequence tick 400.
     */
    private static final int COOLDOWN_TICKS = 400 * 3;
    /**
     * Upper bound returned by activeTicks. The rush ends by elapsed 60, and a capture runs 420
     * ticks from the capture tick, so a capture at elapsed 59 ends at 479 and isFinished normally
     * ends the skill before this cap.
     */
    private static final int MAX_ACTIVE_TICKS = 420 + 68;

    /**
     * Maps caster UUID to that caster's live state. start replaces the entry, stop removes it, and
     * every static query reads it.
     */
    private static final Map<UUID, WeakState> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Maps target UUID to caster UUID as an index for findActiveStateByTarget. Entries can go
     * stale, so readers still check the state. Removals use the two-argument form so one caster
     * never clears another caster's entry.
     */
    private static final Map<UUID, UUID> CAPTURED_TARGETS = new ConcurrentHashMap<>();
    private static final Set<UUID> INTERNAL_DAMAGE_TARGETS = ConcurrentHashMap.newKeySet(); // 스킬 내부 데미지 보호
    /**
     * Targets being hit through dealSequenceDamage's non-lethal path; an entry is held only for
     * the duration of the hurt call.
     */
    private static final Set<UUID> INTERNAL_NONLETHAL_DAMAGE_TARGETS = ConcurrentHashMap.newKeySet();
    /**
     * The target of the final ice shatter while its health is cut.
     * shouldPreventCapturedTargetDeath returns false for ids in this set, so the death can go
     * through.
     */
    private static final Set<UUID> FINAL_ICE_SHATTER_DAMAGE_TARGETS = ConcurrentHashMap.newKeySet();

    @Override
    public VampireSkillSlot slot() {
        return VampireSkillSlot.SKILL_5;
    }

    @Override
    public int cooldownTicks() {
        return COOLDOWN_TICKS;
    }

    @Override
    public boolean cooldownStartsWhenSkillEnds() {
        return true;
    }

    @Override
    public int activeTicks() {
        return MAX_ACTIVE_TICKS;
    }

    @Override
    public int inputLockTicks() {
        return 0;
    }

    /**
     * Input is blocked during the rush and during the captured sequence until the caster is freed
     * at tick 400. After that, the caster can act again while the target is still held.
     */
    @Override
    public boolean blocksInputWhileActive(VampireSkillContext context) {
        WeakState state = ACTIVE.get(context.player().m_20148_());
        if (state == null) {
            return false;
        }
        return !state.capturedOnce || !state.ownerReleased;
    }

    /**
     * Any leftover state for this caster is dropped and its target released first, so a restart
     * never leaves an earlier target frozen, stunned or without gravity.
     */
    @Override
    public void start(VampireSkillContext context) {
        ServerPlayer player = context.player();
        UUID id = player.m_20148_();
        WeakState oldState = ACTIVE.remove(id);

        if (oldState != null) {
            releaseTarget(oldState, false);
        }

        VampireCombatHandler.cancelPendingPunch(player);
        WeakState state = WeakState.beginRush(player);
        ACTIVE.put(id, state);
        ModNetwork.sendPlayerAnimationToTracking(player, "vampire_weak_ready");
    }

    /**
     * Before capture, each tick moves the caster forward and tries to grab. After capture, it runs
     * the timed script. sequenceTick is 0 on the capture tick, and the events test
     * sequenceEffectTick, which is one higher, so the event at 18 fires when sequenceTick is 17.
     * Each event pairs a flag with a >= test, so a skipped tick delays an event by one tick but
     * never loses or repeats it.
     */
    @Override
    public void tick(VampireSkillContext context, int elapsedTicks) {
        ServerPlayer player = context.player();
        WeakState state = ACTIVE.get(player.m_20148_());
        if (state == null) {
            return;
        }

        if (!state.capturedOnce) {
            Vec3 forward = tickRush(context, state);
            Optional<LivingEntity> grabbed = findGrabTarget(player, forward);
            // A grab is tried on every rush tick. Once a target is captured, the next call takes
            // the sequence branch.
            grabbed.ifPresent(target -> captureTarget(context, target, state, elapsedTicks));
            return;
        }

        if (state.released) {
            return;
        }

        LivingEntity target = state.target;
        int sequenceTick = Math.max(0, elapsedTicks - state.sequenceStartElapsed);
        int sequenceEffectTick = sequenceTick + 1;
        updateOwnerPhase(context, state, sequenceTick, sequenceEffectTick);

        // After the final shatter has killed the target, only the caster lock and the release at
        // tick 420 remain. The dead target is not pinned or damaged again.
        if (state.targetDeathResolved) {
            if (!state.ownerReleased) {
                state.applyOwnerLock(player, sequenceEffectTick);
            }
            if (sequenceTick >= 400 + 20 && !state.released) {
                releaseTarget(state, false);
            }
            return;
        }

        // 자연 사망 완벽방어는 "아직 최후의 얼음 파괴 전" 대상에게만 적용된다.
        // 최후의 얼음 파괴에서 공식 처형 경로를 탈 때는 이 가드를 해제한 뒤 사망 후 정리한다.
        ensureCapturedTargetSurvival(target);

        // This check runs after the revive above, so a target that only reached zero health is
        // restored first. A target that was removed or sits in another level, or a caster that
        // died or was removed, ends the skill early.
        if (!isCapturedTargetStillValid(player, target, state)) {
            state.finishedEarly = true;
            releaseTarget(state, false);
            return;
        }

        // Written again every tick so the index stays correct even if another path removed the
        // entry.
        CAPTURED_TARGETS.put(target.m_20148_(), player.m_20148_());

        // 매 틱 시전자와 대상 위치 고정
        if (!state.ownerReleased) {
            state.applyOwnerLock(player, sequenceEffectTick);
        }
        // Called again after some events and at the end of the tick. A vertical launch steps only
        // once per sequence tick, so the repeat calls only re-pin the target.
        state.applyTargetConstraint(sequenceEffectTick);

        // 18틱: 최초 프리징 비주얼.
        if (!state.initialFreezeShown && sequenceEffectTick >= 18) {
            state.initialFreezeShown = true;
            ModNetwork.sendVampireFreezerHandEffectToTracking(player, target, 18);
            playAt(target, SoundEvents.f_144203_, 1.0F, 0.72F);
            state.applyTargetConstraint(sequenceEffectTick);
        }

        // 50틱: 격파.
        if (!state.damage2_50Applied && sequenceEffectTick >= 50) {
            state.damage2_50Applied = true;
            // These fixed-time hits go through dealSequenceDamage, which keeps health at 1 or
            // above, or at a tiny chip floor when health is already 1 or less, so these hits alone
            // never kill. Hits during a launch keep the vertical speed through
            // isVerticalMotionActive.
            dealSequenceDamage(player, target, 4.0F, false, state.isVerticalMotionActive());
            playAt(target, SoundEvents.f_12316_, 0.95F, 0.90F);
        }

        if (!state.initialIceShattered && sequenceEffectTick >= 53) {
            state.initialIceShattered = true;
            state.applyTargetConstraint(sequenceEffectTick);
            playAt(target, SoundEvents.f_11983_, 1.25F, 1.14F);
        }

        if (!state.refreezeVisualShown && sequenceEffectTick >= 65) {
            state.refreezeVisualShown = true;
            ModNetwork.sendVampireFreezerHandEffectToTracking(player, target, 18);
            playAt(target, SoundEvents.f_144203_, 1.0F, 0.70F);
        }

        // 75틱: 타격과 함께 수직 넉백 시작
        if (!state.damage3_75Applied && sequenceEffectTick >= 75) {
            state.damage3_75Applied = true;
            dealSequenceDamage(player, target, 4.0F, false, false);
            // Starts a scripted rise and fall, which applyTargetConstraint steps. The launches at
            // 150 and 310 restart it with more speed, and the one at 310 holds the target at the
            // top.
            state.startVerticalKnockback(0.55D, false, sequenceEffectTick);
            playAt(target, SoundEvents.f_12316_, 1.0F, 0.88F);
        }

        // 튜닝 스케줄에 따른 연타
        while (state.nextPunchIndex < state.punchSchedule.length
                && sequenceEffectTick >= state.punchSchedule[state.nextPunchIndex]) {
            int punchIndex = state.nextPunchIndex++;
            dealSequenceDamage(player, target, 0.8F, false, state.isVerticalMotionActive());
            // 연타마다 음높이를 조금씩 바꾼다
            float pitch = 0.82F + ((punchIndex % 5) * 0.055F);
            playAt(target, SoundEvents.f_12318_, 0.5F, pitch);
        }

        if (!state.damage7_50Applied && sequenceEffectTick >= 150) {
            state.damage7_50Applied = true;
            dealSequenceDamage(player, target, 4.5F, false, false);
            state.startVerticalKnockback(0.62D, false, sequenceEffectTick);
            playAt(target, SoundEvents.f_12316_, 1.08F, 0.82F);
        }

        if (!state.damage12_00Applied && sequenceEffectTick >= 240) {
            state.damage12_00Applied = true;
            dealSequenceDamage(player, target, 5.0F, false, state.isVerticalMotionActive());
            playAt(target, SoundEvents.f_12316_, 1.05F, 0.78F);
        }

        if (!state.damage12_58Applied && sequenceEffectTick >= 252) {
            state.damage12_58Applied = true;
            dealSequenceDamage(player, target, 5.0F, false, state.isVerticalMotionActive());
            playAt(target, SoundEvents.f_12316_, 1.10F, 0.74F);
        }

        if (!state.damage15_50Applied && sequenceEffectTick >= 310) {
            state.damage15_50Applied = true;
            dealSequenceDamage(player, target, 8.0F, false, false);
            state.startVerticalKnockback(0.78D, true, sequenceEffectTick);
            playAt(target, SoundEvents.f_12316_, 1.35F, 0.66F);
        }

        // 345틱: 최후의 얼음 파괴. 체력 1을 직접 깎고, 0이 되면 사망 처리한다.
        if (!state.visualIceShattered && sequenceEffectTick >= 345) {
            state.visualIceShattered = true;
            // The shatter removes exactly 1 health outside the normal hurt path. It only kills a
            // target already at 1 health or less, which the capped hits before it can bring about.
            dealFinalIceShatterTrueDamage(player, target, state);
            playAt(target, SoundEvents.f_11983_, 1.85F, 0.74F);
            playAt(target, SoundEvents.f_11913_, 0.52F, 1.38F);
        }

        // Pinning again after all the damage calls undoes any push they caused before the tick
        // ends.
        if (!state.ownerReleased) {
            state.applyOwnerLock(player, sequenceEffectTick);
        }

        state.applyTargetConstraint(sequenceEffectTick);

        // The target is freed at sequence tick 420. updateOwnerPhase already freed the caster at
        // 400.
        if (sequenceTick >= 400 + 20 && !state.released) {
            releaseTarget(state, false);
        }
    }

    /**
     * Ends at once when there is no state or the target was lost. A rush that catches nothing
     * lasts 60 ticks, and a capture lasts 420 ticks from the capture tick, matching the release in
     * tick.
     */
    @Override
    public boolean isFinished(VampireSkillContext context, int elapsedTicks) {
        WeakState state = ACTIVE.get(context.player().m_20148_());
        if (state == null || state.finishedEarly) {
            return true;
        }

        if (!state.capturedOnce) {
            return elapsedTicks >= 60;
        }

        return elapsedTicks - state.sequenceStartElapsed >= 400 + 20;
    }

    /**
     * Releases the target and stops the caster's motion only if it was still pinned. It then
     * clears sprinting and the input lock, and sends empty cinematic and hand-effect packets (a
     * null target and zero values) to tracking clients.
     */
    @Override
    public void stop(VampireSkillContext context, StopReason reason) {
        ServerPlayer player = context.player();
        WeakState state = ACTIVE.remove(player.m_20148_());
        boolean wasCaptured = state != null && state.capturedOnce;
        boolean ownerWasLocked = state != null && !state.ownerReleased;

        if (state != null) {
            releaseTarget(state, false);
        }

        if (wasCaptured && ownerWasLocked) {
            zeroMotion(player);
        }
        player.m_6858_(false);
        VampireSkillRuntime.clearInputLock(player);
        ModNetwork.sendVampireWeakUltimateToTracking(player, null, 0, 0L);
        ModNetwork.sendVampireFreezerHandEffectToTracking(player, null, 0);
        if (player.m_6084_()) {
            ModNetwork.sendPlayerAnimationToTracking(player, "idle");
        }
    }

    /**
     * While the caster is pinned in a captured sequence, attacks on it are cancelled and its hurt
     * timers and motion are reset, and true reports the event as handled. Outside that window it
     * returns false and changes nothing.
     */
    @Override
    public boolean onOwnerAttack(VampireSkillContext context, LivingAttackEvent event) {
        WeakState state = ACTIVE.get(context.player().m_20148_());
        if (state == null || !state.capturedOnce || state.ownerReleased) {
            return false;
        }
        if (event.isCancelable()) {
            event.setCanceled(true);
        }
        resetDamageReaction(context.player());
        return true;
    }

    /**
     * Uses the same window as onOwnerAttack. The amount is also set to 0, which covers an event
     * that cannot be cancelled.
     */
    @Override
    public boolean onOwnerHurt(VampireSkillContext context, LivingHurtEvent event) {
        WeakState state = ACTIVE.get(context.player().m_20148_());
        if (state == null || !state.capturedOnce || state.ownerReleased) {
            return false;
        }
        if (event.isCancelable()) {
            event.setCanceled(true);
        }
        event.setAmount(0.0F);
        resetDamageReaction(context.player());
        return true;
    }

    /**
     * True for a held target, or for a caster still pinned in a running sequence that has not
     * ended. Once the caster is freed at tick 400, it no longer counts.
     */
    public static boolean isCinematicActor(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        if (isCapturedTarget(entity)) {
            return true;
        }
        WeakState state = ACTIVE.get(entity.m_20148_());
        return state != null && state.capturedOnce && !state.ownerReleased && !state.released && !state.finishedEarly;
    }

    /**
     * Besides answering, it repairs the index: a stale entry for this entity is removed, and a
     * found entry is written back with its caster.
     */
    public static boolean isCapturedTarget(LivingEntity entity) {
        WeakState state = findActiveStateByTarget(entity);
        if (state == null) {
            if (entity != null) {
                CAPTURED_TARGETS.remove(entity.m_20148_());
            }
            return false;
        }
        CAPTURED_TARGETS.put(entity.m_20148_(), state.ownerId);
        return true;
    }

    // 대상 인덱스로 먼저 찾고, 맞지 않으면 진행 중인 전체 상태를 훑는다
    private static WeakState findActiveStateByTarget(LivingEntity entity) {
        if (entity == null) {
            return null;
        }

        UUID indexedOwner = CAPTURED_TARGETS.get(entity.m_20148_());
        if (indexedOwner != null) {
            WeakState indexed = ACTIVE.get(indexedOwner);
            if (indexed != null
                    && indexed.capturedOnce
                    && !indexed.released
                    && !indexed.finishedEarly
                    && !indexed.targetDeathResolved
                    && indexed.target == entity) {
                return indexed;
            }
        }

        for (WeakState state : ACTIVE.values()) {
            if (state == null
                    || !state.capturedOnce
                    || state.released
                    || state.finishedEarly
                    || state.targetDeathResolved) {
                continue;
            }
            if (state.target == entity) {
                return state;
            }
        }
        return null;
    }

    /**
     * Hits marked as this class's own pass through. Otherwise a held target, and a caster still
     * pinned in a captured sequence, block all incoming damage.
     */
    public static boolean shouldBlockIncomingDamage(LivingEntity entity) {
        if (entity == null || INTERNAL_DAMAGE_TARGETS.contains(entity.m_20148_())) {
            return false;
        }
        if (isCapturedTarget(entity)) {
            return true;
        }
        WeakState state = ACTIVE.get(entity.m_20148_());
        return state != null && state.capturedOnce && !state.ownerReleased && !state.finishedEarly;
    }

    public static boolean isInternalDamageTarget(LivingEntity entity) {
        return entity != null && INTERNAL_DAMAGE_TARGETS.contains(entity.m_20148_());
    }

    public static boolean isInternalNonLethalDamageTarget(LivingEntity entity) {
        return entity != null && INTERNAL_NONLETHAL_DAMAGE_TARGETS.contains(entity.m_20148_());
    }

    /**
     * Prevention lasts only until the final shatter begins. finalIceShatterResolved,
     * targetDeathResolved or the shatter marker each turn it off.
     */
    public static boolean shouldPreventCapturedTargetDeath(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        WeakState state = findActiveStateByTarget(entity);
        return state != null
                && !state.finalIceShatterResolved
                && !state.targetDeathResolved
                && !FINAL_ICE_SHATTER_DAMAGE_TARGETS.contains(entity.m_20148_());
    }

    // 최후의 얼음 파괴 전에 쓰러진 대상은 체력 1로 되살린다
    public static void ensureCapturedTargetSurvival(LivingEntity entity) {
        if (!shouldPreventCapturedTargetDeath(entity)) {
            return;
        }
        // A living target with no death timer needs nothing. Zero health or a started death timer
        // triggers the restore.
        if (entity.m_21223_() > 0.0F && entity.f_20919_ <= 0) {
            return;
        }

        restoreNonLethalHealthAfterPreventedDeath(entity);
    }

    /**
     * Puts the entity back at 1 health, clears its death timer, invulnerability, hurt timers and
     * fall distance, and flags it for a motion update. It makes no check of its own, so callers
     * decide when a death should be undone.
     */
    public static void restoreNonLethalHealthAfterPreventedDeath(LivingEntity entity) {
        if (entity == null) {
            return;
        }

        entity.m_21153_(1.0F);
        entity.f_20919_ = 0;
        entity.f_19802_ = 0;
        entity.f_20916_ = 0;
        entity.f_20917_ = 0;
        entity.f_19789_ = 0.0F;
        entity.f_19812_ = true;
        entity.f_19864_ = true;
    }

    /**
     * True from capture until release, including ticks 400 to 420, when the caster is already free
     * but the target is still held.
     */
    public static boolean hasCapturedSequence(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        WeakState state = ACTIVE.get(player.m_20148_());
        return state != null && state.capturedOnce && !state.released && !state.finishedEarly;
    }

    /**
     * Below sequence tick 400 this only pins the caster. On the first tick at or past 400 it frees
     * the caster once: the input lock is cleared, the deferred cooldown starts now instead of at
     * skill end, and the idle animation is sent if the caster is alive.
     */
    private static void updateOwnerPhase(VampireSkillContext context, WeakState state, int sequenceTick, int sequenceEffectTick) {
        ServerPlayer player = context.player();
        if (sequenceTick < 400) {
            if (!state.ownerReleased) {
                state.applyOwnerLock(player, sequenceEffectTick);
            }
            return;
        }
        if (state.ownerReleased) {
            return;
        }

        state.ownerReleased = true;

        VampireSkillRuntime.clearInputLock(player);
        VampireSkillRuntime.startDeferredCooldownNow(player, VampireSkillSlot.SKILL_5, COOLDOWN_TICKS);
        if (player.m_6084_()) {
            ModNetwork.sendPlayerAnimationToTracking(player, "idle");
        }
    }

    /**
     * Movement comes from ChargeSkill, and the returned direction also sets lockedYaw, so at
     * capture the caster faces the way it was rushing. The box sent to clients is only a debug
     * view; findGrabTarget builds its own box starting below the eyes.
     */
    private static Vec3 tickRush(VampireSkillContext context, WeakState state) {
        ServerPlayer player = context.player();
        Vec3 forward = ChargeSkill.applyChargeMovement(context);
        state.lockedYaw = yawFromDirection(forward, player.m_146908_());
        AABB debugBox = player.m_20191_()
                .m_82369_(forward.m_82490_(2.15D))
                .m_82377_(0.92D, 1.05D, 0.92D);
        ModNetwork.sendVampireAttackHitboxDebugToTracking(player, debugBox, false);
        return forward;
    }

    /**
     * Builds a box from 0.48 below eye height out to 2.15 along forward, widened by 0.92, 1.05 and
     * 0.92. It keeps targets whose center projects between -0.15 and 2.60 along forward, with a
     * squared side offset of at most 2.116. The lowest score wins, where score is squared side
     * offset times 3 plus distance along times 0.18. Example: A at along 1.0 with side squared
     * 0.25 scores 0.93, and B at along 2.0 with side squared 0.04 scores 0.48, so B is grabbed.
     */
    private static Optional<LivingEntity> findGrabTarget(ServerPlayer player, Vec3 forward) {
        Vec3 eye = player.m_20299_(1.0F).m_82520_(0.0D, -0.48D, 0.0D);
        Vec3 end = eye.m_82549_(forward.m_82490_(2.15D));
        AABB box = new AABB(eye, end).m_82377_(0.92D, 1.05D, 0.92D);
        List<LivingEntity> targets = new ArrayList<>(player.m_9236_().m_6443_(
                LivingEntity.class,
                box,
                target -> isValidGrabTarget(player, target) && target.m_20191_().m_82381_(box)
        ));

        targets.removeIf(target -> {
            Vec3 toTarget = target.m_20191_().m_82399_().m_82546_(eye);
            double along = toTarget.m_82526_(forward);
            Vec3 lateral = toTarget.m_82546_(forward.m_82490_(along));
            return along < -0.15D || along > 2.60D || lateral.m_82556_() > 2.116D;
        });

        return targets.stream().min(Comparator.comparingDouble(target -> {
            Vec3 toTarget = target.m_20191_().m_82399_().m_82546_(eye);
            double along = Math.max(0.0D, toTarget.m_82526_(forward));
            Vec3 lateral = toTarget.m_82546_(forward.m_82490_(along));
            return lateral.m_82556_() * 3.0D + along * 0.18D;
        }));
    }

    /**
     * Refuses the caster itself and any target that is dead, removed or a spectator, already held
     * or grabbed, frozen, stunned, under super armor, a busy or creative player, an ally, rejected
     * by CombatTargetRules, or out of the caster's line of sight.
     */
    private static boolean isValidGrabTarget(ServerPlayer player, LivingEntity target) {
        return target != null
                && target != player
                && target.m_6084_()
                && !target.m_213877_()
                && !target.m_5833_()
                && CombatTargetRules.canReceiveJojoAttack(player, target)
                && !player.m_7307_(target)
                && !isCapturedTarget(target)
                && !BloodsuckingSkill.isGrabbed(target)
                && !BloodsuckingSkill.shouldBlockIncomingDamage(target)
                && !VampireFrozenState.isFrozen(target)
                && !VampireStunHandler.isStunned(target)
                && !LaserSkill.isSuperArmorActive(target)
                && !TheWorldCombatRuntime.isTimeStopSuperArmor(target)
                && !(target instanceof Player busyPlayer && VampireSkillRuntime.isBusy(busyPlayer))
                && player.m_142582_(target)
                && (!(target instanceof Player targetPlayer) || (!targetPlayer.m_7500_() && !targetPlayer.m_5833_()));
    }

    /**
     * Fixes the sequence start and remembers the target's original gravity setting for release. It
     * then arranges both actors and builds the punch schedule from a seed that is also sent to
     * tracking clients. The stun of 425 ticks and the client duration of 421 both end just past
     * the 420-tick release, and the input lock is extended by 402 ticks.
     */
    private static void captureTarget(VampireSkillContext context, LivingEntity target, WeakState state, int elapsedTicks) {
        ServerPlayer player = context.player();

        state.capturedOnce = true;
        state.sequenceStartElapsed = elapsedTicks;
        state.target = target;
        state.originalTargetNoGravity = target.m_20068_();
        if (!VampireFrozenState.isFrozen(target)) {
            VampireFrozenState.restoreFreezerVisualOutline(target);
        }

        arrangeActorsForSequence(player, target, state);

        player.m_6858_(false);

        zeroMotion(player);

        CAPTURED_TARGETS.put(target.m_20148_(), player.m_20148_());

        state.randomSeed = createSequenceSeed(context, target);
        state.punchSchedule = VampireWeakUltimateTuning.buildPunchSchedule(state.randomSeed);

        VampireStunHandler.hardStun(target, 420 + 5);
        VampireSkillRuntime.extendInputLock(player, 420 - 18);
        ModNetwork.sendPlayerAnimationToTracking(player, "vampire_weak");
        ModNetwork.sendVampireWeakUltimateToTracking(player, target, 420 + 1, state.randomSeed);
    }

    /**
     * Both actors leave vehicles and stop. The caster is placed 1.5 blocks from the target on the
     * caster's side, at the target's height, and the two turn to face each other; the caster's yaw
     * becomes lockedYaw for ownerYawAt.
     */
    private static void arrangeActorsForSequence(ServerPlayer player, LivingEntity target, WeakState state) {
        // 애니메이션 정렬을 위한 위치 및 회전 고정
        player.m_8127_();
        target.m_8127_();
        player.m_20256_(Vec3.f_82478_);
        target.m_20256_(Vec3.f_82478_);

        Vec3 targetPos = target.m_20182_();
        Vec3 awayFromTarget = player.m_20182_().m_82546_(targetPos).m_82542_(1.0D, 0.0D, 1.0D);
        // When caster and target share the same horizontal spot there is no direction, so the
        // reverse of the rush heading is used instead.
        if (awayFromTarget.m_82556_() < 1.0E-6D) {
            awayFromTarget = state.forward().m_82490_(-1.0D);
        }
        if (awayFromTarget.m_82556_() < 1.0E-6D) {
            awayFromTarget = new Vec3(0.0D, 0.0D, -1.0D);
        } else {
            awayFromTarget = awayFromTarget.m_82541_();
        }

        // 대상 앞 1.5블록에 시전자를 세우고, 자리가 막혀 있으면 제자리에 둔다
        Vec3 desiredOwnerPos = targetPos.m_82549_(awayFromTarget.m_82490_(1.50D));
        desiredOwnerPos = new Vec3(desiredOwnerPos.f_82479_, target.m_20186_(), desiredOwnerPos.f_82481_);
        Vec3 ownerMove = desiredOwnerPos.m_82546_(player.m_20182_());
        // If the caster's box moved to the new spot would collide, the caster stays where it is
        // and only turns.
        if (!player.m_9236_().m_45756_(player, player.m_20191_().m_82383_(ownerMove))) {
            desiredOwnerPos = player.m_20182_();
        }
        float ownerYaw = yawToward(desiredOwnerPos, targetPos, state.lockedYaw);
        float targetYaw = yawToward(targetPos, desiredOwnerPos, target.m_146908_());
        state.lockedYaw = ownerYaw;

        moveEntityPreservingView(player, desiredOwnerPos);
        applyServerBodyFacing(player, ownerYaw);
        // Recorded after the move, so applyOwnerLock pins the caster to the arranged spot.
        state.captureOwnerLock(player);

        // The target stays where it is. This point becomes the locked target position and
        // baseTargetY, the height that non-held launches fall back to.
        moveEntityPreservingView(target, targetPos);
        target.m_5618_(targetYaw);
        target.f_20884_ = targetYaw;
        target.m_5616_(targetYaw);
        target.f_20886_ = targetYaw;
        target.f_19789_ = 0.0F;
        target.f_19812_ = true;
        target.f_19864_ = true;
        syncMotion(target);

        state.lockedTargetX = targetPos.f_82479_;
        state.lockedTargetY = targetPos.f_82480_;
        state.baseTargetY = targetPos.f_82480_;
        state.lockedTargetZ = targetPos.f_82481_;
        state.lockedTargetYaw = targetYaw;
    }

    /**
     * The identity check against state.target catches a swapped target. The caster must also be
     * alive, not removed, and in the same level.
     */
    private static boolean isCapturedTargetStillValid(ServerPlayer player, LivingEntity target, WeakState state) {
        return target != null
                && target == state.target
                && target.m_6084_()
                && !target.m_213877_()
                && target.m_9236_() == player.m_9236_()
                && player.m_6084_()
                && !player.m_213877_();
    }

    // 최후의 얼음 파괴: 체력을 직접 1 깎고, 0이 되면 시전자의 공격으로 사망 처리한다
    private static void dealFinalIceShatterTrueDamage(ServerPlayer owner, LivingEntity target, WeakState state) {
        // On a dead target it does nothing and leaves finalIceShatterResolved false.
        if (owner == null || target == null || state == null || !target.m_6084_()) {
            return;
        }

        UUID targetId = target.m_20148_();
        // Set before the health change, so shouldPreventCapturedTargetDeath already returns false
        // when handlers see the health drop or the death.
        state.finalIceShatterResolved = true;
        INTERNAL_DAMAGE_TARGETS.add(targetId);
        FINAL_ICE_SHATTER_DAMAGE_TARGETS.add(targetId);
        try {
            target.f_20916_ = 0;
            target.f_20917_ = 0;
            target.f_19802_ = 0;

            // Health is set directly, skipping armor and hurt handlers. Example: 6.5 becomes 5.5,
            // the target lives and an entity event is broadcast; 0.999 becomes 0, and die is
            // called with the caster's player attack as the source.
            float nextHealth = Math.max(0.0F, target.m_21223_() - 1.0F);
            target.m_21153_(nextHealth);

            if (nextHealth <= 0.0F) {
                target.m_6667_(owner.m_269291_().m_269075_(owner));
                // Zero health, not being alive or a started death timer each count as dead, and
                // only then is the target detached. If the target is still alive after die, the
                // flag stays false and the sequence keeps holding it until release.
                state.targetDeathResolved = target.m_21223_() <= 0.0F || !target.m_6084_() || target.f_20919_ > 0;
                if (state.targetDeathResolved) {
                    detachTargetAfterFinalDeath(state);
                }
            } else {
                target.m_9236_().m_7605_(target, (byte) 2);
            }
        } finally {
            // The finally block clears all three markers, including the non-lethal one, so an
            // exception from die leaves no marker behind.
            FINAL_ICE_SHATTER_DAMAGE_TARGETS.remove(targetId);
            INTERNAL_DAMAGE_TARGETS.remove(targetId);
            INTERNAL_NONLETHAL_DAMAGE_TARGETS.remove(targetId);
        }
    }

    /**
     * Caps a non-lethal hit so health ends at 1 or above. At 1 or below, only a chip of up to
     * 0.001 is allowed, and health never reaches 0. Examples: health 5 with 4 requested gives 4,
     * health 3 gives 2, health 1 gives 0.001, and health 0.0015 gives 0.0005. A request of zero or
     * less gives 0.
     */
    public static float capInternalNonLethalDamage(LivingEntity target, float requestedAmount) {
        if (target == null || requestedAmount <= 0.0F) {
            return 0.0F;
        }
        float current = target.m_21223_();
        if (current > 1.0F) {
            return Math.min(requestedAmount, Math.max(0.0F, current - 1.0F));
        }
        return Math.min(0.001F, Math.max(0.0F, current - 0.001F));
    }

    /**
     * Applies damage through the normal hurt path with the caster's player attack as the source,
     * then enforces the health floors and resets motion. Returns the health actually lost, from
     * before to after, or 0 when nothing landed. Every call in this class passes lethal as false.
     */
    private static float dealSequenceDamage(ServerPlayer owner, LivingEntity target, float amount, boolean lethal, boolean preserveDeltaMovement) {
        if (owner == null || target == null || amount <= 0.0F || !target.m_6084_()) {
            return 0.0F;
        }

        float before = target.m_21223_();
        // Decided from health before the hit: at 1 or below the hit only chips, and otherwise it
        // is capped to leave 1.
        boolean internalChipDamage = !lethal && before <= 1.0F;
        float effectiveAmount = lethal ? amount : capInternalNonLethalDamage(target, amount);
        if (effectiveAmount <= 0.0F) {
            return 0.0F;
        }
        Vec3 preservedMovement = target.m_20184_();
        UUID targetId = target.m_20148_();
        // These markers let shouldBlockIncomingDamage pass this hit while hurt runs. The finally
        // block removes them even if hurt throws.
        INTERNAL_DAMAGE_TARGETS.add(targetId);
        if (!lethal) {
            INTERNAL_NONLETHAL_DAMAGE_TARGETS.add(targetId);
        }
        boolean hurt;
        try {
            // 무적 시간을 초기화해 매 타격이 들어가게 한다
            target.f_20916_ = 0;
            target.f_20917_ = 0;
            target.f_19802_ = 0;
            // Other handlers may still change the hit; the floors below correct the resulting
            // health.
            hurt = target.m_6469_(owner.m_269291_().m_269075_(owner), effectiveAmount);
        } finally {
            INTERNAL_DAMAGE_TARGETS.remove(targetId);
            INTERNAL_NONLETHAL_DAMAGE_TARGETS.remove(targetId);
        }

        if (!lethal) {
            // 최후의 얼음 파괴 판정 전에는 무슨 일이 있어도 0.000 이하로 내려가지 않게 한다.
            if (internalChipDamage) {
                // Example: before 1.0 gives a floor of 0.999, so health ends at 0.999 even if the
                // hit was cancelled, and the hit counts as landed. Each chip lowers health by at
                // most 0.001 and never below 0.001.
                float floor = Math.max(0.001F, before - 0.001F);
                if (target.m_21223_() > floor) {
                    target.m_21153_(floor);
                }
                hurt = true;
            } else if (target.m_21223_() < 1.0F) {
                target.m_21153_(1.0F);
            }
            float safeFloor = internalChipDamage ? 0.001F : 1.0F;
            if (target.m_21223_() < safeFloor) {
                target.m_21153_(safeFloor);
            }
        }
        // A hit that did not land skips the timer, motion and sync resets below.
        if (!hurt) {
            return 0.0F;
        }

        // Timers are cleared again after the hit, so the next scripted hit, possibly in the same
        // tick, is not blocked by invulnerability.
        target.f_20916_ = 0;
        target.f_20917_ = 0;
        target.f_19802_ = 0;
        // During a launch only the vertical part of the previous velocity is kept. Horizontal
        // knockback is always removed.
        if (preserveDeltaMovement) {
            target.m_20334_(0.0D, preservedMovement.f_82480_, 0.0D);
        } else {
            target.m_20256_(Vec3.f_82478_);
        }
        target.f_19789_ = 0.0F;
        target.f_19812_ = true;
        target.f_19864_ = true;
        syncMotion(target);
        return Math.max(0.0F, before - target.m_21223_());
    }

    /**
     * Used only after a confirmed death. It clears the index entry and markers, ends freeze and
     * stun, and restores gravity, but does not move or push the body. The later releaseTarget sees
     * targetDeathResolved and skips its own restore.
     */
    private static void detachTargetAfterFinalDeath(WeakState state) {
        if (state == null || state.target == null) {
            return;
        }

        LivingEntity target = state.target;
        CAPTURED_TARGETS.remove(target.m_20148_(), state.ownerId);
        INTERNAL_DAMAGE_TARGETS.remove(target.m_20148_());
        INTERNAL_NONLETHAL_DAMAGE_TARGETS.remove(target.m_20148_());
        if (VampireFrozenState.isFrozen(target)) {
            VampireFrozenState.clear(target, true);
        }
        VampireStunHandler.clear(target);
        target.m_20242_(state.originalTargetNoGravity);
    }

    /**
     * The released flag makes this idempotent, so start, stop, tick and the early-finish path may
     * all call it on the same state. A live target is unfrozen, unstunned, given back its original
     * gravity setting and stopped in place.
     */
    private static void releaseTarget(WeakState state, boolean lightLaunch) {
        if (state == null || state.released) {
            return;
        }
        state.released = true;

        LivingEntity target = state.target;
        if (target == null) {
            return;
        }
        CAPTURED_TARGETS.remove(target.m_20148_(), state.ownerId);
        INTERNAL_DAMAGE_TARGETS.remove(target.m_20148_());
        INTERNAL_NONLETHAL_DAMAGE_TARGETS.remove(target.m_20148_());
        FINAL_ICE_SHATTER_DAMAGE_TARGETS.remove(target.m_20148_());

        // The dead target was already detached by detachTargetAfterFinalDeath, so here only the
        // index and markers are cleared.
        if (state.targetDeathResolved) {
            return;
        }

        if (VampireFrozenState.isFrozen(target)) {
            VampireFrozenState.clear(target, true);
        }
        VampireStunHandler.clear(target);
        target.m_20242_(state.originalTargetNoGravity);
        target.m_20256_(Vec3.f_82478_);
        target.f_19789_ = 0.0F;
        target.f_19812_ = true;
        target.f_19864_ = true;
        syncMotion(target);
    }

    /**
     * Mixes game time with both UUIDs, so the same caster and target get a different punch
     * schedule at a different time. Multiplication binds tighter than XOR, so only game time is
     * multiplied.
     */
    private static long createSequenceSeed(VampireSkillContext context, LivingEntity target) {
        UUID owner = context.player().m_20148_();
        UUID targetId = target.m_20148_();
        return context.gameTime() * 0x9E3779B97F4A7C15L
                ^ owner.getMostSignificantBits()
                ^ Long.rotateLeft(owner.getLeastSignificantBits(), 13)
                ^ Long.rotateLeft(targetId.getMostSignificantBits(), 29)
                ^ targetId.getLeastSignificantBits();
    }

    /**
     * Turns a horizontal direction into a wrapped yaw in degrees. Example: (0, 0, 1) gives
     * atan2(1, 0) = 90 and 90 minus 90 = 0, while (1, 0, 0) gives 0 - 90 = -90. A direction with
     * no horizontal length returns the fallback.
     */
    private static float yawFromDirection(Vec3 direction, float fallback) {
        if (direction == null || direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_ < 1.0E-6D) {
            return fallback;
        }
        return Mth.m_14177_((float) (Math.toDegrees(Math.atan2(direction.f_82481_, direction.f_82479_)) - 90.0D));
    }

    /**
     * Same conversion as yawFromDirection, applied to the vector from one point to the other.
     * Points at the same horizontal position return the fallback.
     */
    private static float yawToward(Vec3 from, Vec3 to, float fallback) {
        Vec3 direction = to.m_82546_(from);
        if (direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_ < 1.0E-6D) {
            return fallback;
        }
        return Mth.m_14177_((float) (Math.toDegrees(Math.atan2(direction.f_82481_, direction.f_82479_)) - 90.0D));
    }

    /**
     * Sets body and head rotation together with their previous-tick values, so the turn is not
     * interpolated from an old angle.
     */
    private static void applyServerBodyFacing(ServerPlayer player, float yaw) {
        player.m_5618_(yaw);
        player.f_20884_ = yaw;
        player.m_5616_(yaw);
        player.f_20886_ = yaw;
    }

    /**
     * Players are moved through their network connection so their client gets the new position,
     * and other entities are moved directly. Both keep the current yaw and pitch.
     */
    private static void moveEntityPreservingView(LivingEntity entity, Vec3 position) {
        if (entity instanceof ServerPlayer player) {
            player.f_8906_.m_9774_(position.f_82479_, position.f_82480_, position.f_82481_, player.m_146908_(), player.m_146909_());
            return;
        }
        entity.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, entity.m_146908_(), entity.m_146909_());
    }

    /**
     * Clears the caster's hurt and invulnerability timers and stops its motion after a blocked
     * hit.
     */
    private static void resetDamageReaction(ServerPlayer player) {
        player.f_20916_ = 0;
        player.f_20917_ = 0;
        player.f_19802_ = 0;
        zeroMotion(player);
    }

    private static void zeroMotion(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.f_19812_ = true;
        player.f_19864_ = true;
        syncMotion(player);
    }

    /**
     * Sends the entity's current velocity to clients tracking it when it is in a server level.
     * Outside one, a player gets the packet directly.
     */
    private static void syncMotion(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        entity.f_19812_ = true;
        entity.f_19864_ = true;

        // 현재 속도를 추적 중인 클라이언트에 바로 보낸다
        ClientboundSetEntityMotionPacket packet = new ClientboundSetEntityMotionPacket(entity);
        if (entity.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_7726_().m_8394_(entity, packet);
        } else if (entity instanceof ServerPlayer player) {
            player.f_8906_.m_9829_(packet);
        }
    }

    /**
     * Plays at the entity's position with no source player, so every nearby client hears it. Does
     * nothing outside a server level.
     */
    private static void playAt(LivingEntity entity, SoundEvent sound, float volume, float pitch) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        serverLevel.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Per-caster state for one cast. The once-only flags make each timed effect fire a single
     * time, and the locked positions and yaws are what applyOwnerLock and applyTargetConstraint
     * restore every tick.
     */
    private static final class WeakState {
        private final UUID ownerId;
        private float lockedYaw;
        private double lockedOwnerX;
        private double lockedOwnerY;
        private double lockedOwnerZ;
        private double lockedTargetX;
        private double lockedTargetY;
        private double lockedTargetZ;
        private double baseTargetY;
        private float lockedTargetYaw;

        /**
         * -1 until capture, then the elapsed tick on which the target was caught.
         */
        private int sequenceStartElapsed = -1;
        /**
         * Index of the next punchSchedule entry to fire.
         */
        private int nextPunchIndex;
        private long randomSeed;

        private boolean capturedOnce;
        private boolean initialFreezeShown;
        private boolean damage2_50Applied;
        private boolean initialIceShattered;
        private boolean refreezeVisualShown;
        private boolean damage3_75Applied;
        private boolean damage7_50Applied;
        private boolean damage12_00Applied;
        private boolean damage12_58Applied;
        private boolean damage15_50Applied;
        private boolean visualIceShattered;
        /**
         * Set when the final shatter begins, which ends death prevention for the target.
         */
        private boolean finalIceShatterResolved;
        /**
         * True only after the shatter's death was confirmed; from then on the target is treated as
         * gone.
         */
        private boolean targetDeathResolved;
        /**
         * ownerReleased means the caster was freed at tick 400, and released means the target was
         * freed.
         */
        private boolean ownerReleased;
        private boolean released;
        private boolean finishedEarly;
        private boolean originalTargetNoGravity;

        private LivingEntity target;
        /**
         * Empty until capture, so the punch loop does nothing before the schedule is built.
         */
        private int[] punchSchedule = new int[0];
        private boolean verticalMotionActive;
        /**
         * lockAtVerticalApex holds the target at the top of the launch instead of letting it fall
         * back. apexLocked records that the hold took effect, which keeps gravity off afterwards.
         */
        private boolean lockAtVerticalApex;
        private boolean apexLocked;
        private int verticalLaunchTick = -1;
        private double scriptedVerticalVelocity;
        /**
         * Sequence tick of the last vertical step, so repeat constraint calls within one tick
         * never move the target twice.
         */
        private int lastVerticalStepTick = -1;

        private WeakState(ServerPlayer player) {
            this.ownerId = player.m_20148_();
            this.lockedYaw = player.m_146908_();
        }

        private static WeakState beginRush(ServerPlayer player) {
            return new WeakState(player);
        }

        private void captureOwnerLock(ServerPlayer player) {
            this.lockedOwnerX = player.m_20185_();
            this.lockedOwnerY = player.m_20186_();
            this.lockedOwnerZ = player.m_20189_();
        }

        /**
         * Horizontal unit vector for lockedYaw, used as a fallback direction when arranging the
         * actors.
         */
        private Vec3 forward() {
            Vec3 dir = Vec3.m_82498_(0.0F, lockedYaw).m_82542_(1.0D, 0.0D, 1.0D);
            if (dir.m_82556_() < 1.0E-6D) {
                return new Vec3(0.0D, 0.0D, 1.0D);
            }
            return dir.m_82541_();
        }

        /**
         * Turns the caster half a circle between ticks 320 and 333 along a smoothstep curve.
         * Example at tick 327: progress is 7/13, about 0.538, eased to about 0.558, so the caster
         * has turned about 100 degrees. Callers pass sequenceEffectTick.
         */
        private float ownerYawAt(int sequenceTick) {
            if (sequenceTick <= 320) {
                return lockedYaw;
            }
            if (sequenceTick >= 333) {
                return Mth.m_14177_(lockedYaw + 180.0F);
            }
            float progress = (float) (sequenceTick - 320) / Math.max(1, 333 - 320);
            progress = progress * progress * (3.0F - 2.0F * progress);
            return Mth.m_14177_(lockedYaw + 180.0F * progress);
        }

        private void applyOwnerLock(ServerPlayer player, int sequenceTick) {
            boolean needsSync = false;
            // Velocity is cleared and sprinting stopped on every call, but a client update is sent
            // only when velocity or position actually had to change.
            if (player.m_20184_().m_82556_() > 1.0E-8D) {
                player.m_20256_(Vec3.f_82478_);
                needsSync = true;
            }
            player.f_19789_ = 0.0F;
            player.m_6858_(false);

            Vec3 lockedOwnerPos = new Vec3(lockedOwnerX, lockedOwnerY, lockedOwnerZ);
            // Drift beyond a squared distance of 1e-6 snaps the caster back to the locked point.
            if (player.m_20182_().m_82557_(lockedOwnerPos) > 1.0E-6D) {
                player.m_6034_(lockedOwnerX, lockedOwnerY, lockedOwnerZ);
                player.f_19812_ = true;
                player.f_19864_ = true;
                needsSync = true;
            }

            applyServerBodyFacing(player, ownerYawAt(sequenceTick));

            if (needsSync) {
                syncMotion(player);
            }
        }

        private boolean isVerticalMotionActive() {
            return verticalMotionActive;
        }

        /**
         * Records the launch and hard-stuns the target until 3 ticks past tick 420: a launch at 75
         * stuns for 420 - 75 + 3 = 348 ticks. lockedTargetY starts from the current height, since
         * an earlier launch may still be in progress. Gravity is turned off because
         * applyTargetConstraint scripts the rise and fall.
         */
        private void startVerticalKnockback(double verticalVelocity, boolean holdAtTopDuringSecondHalf, int sequenceTick) {
            if (target == null || released || !target.m_6084_()) {
                return;
            }

            verticalMotionActive = true;
            lockAtVerticalApex = holdAtTopDuringSecondHalf;
            apexLocked = false;
            verticalLaunchTick = sequenceTick;
            lastVerticalStepTick = -1;
            scriptedVerticalVelocity = verticalVelocity;
            lockedTargetY = target.m_20186_();
            target.m_20242_(true);
            target.m_20256_(Vec3.f_82478_);
            target.f_19789_ = 0.0F;
            target.f_19812_ = true;
            target.f_19864_ = true;

            int additionalTicks = Math.max(1, 420 - sequenceTick + 3);
            VampireStunHandler.hardStun(target, additionalTicks);
            syncMotion(target);
        }

        /**
         * Stops mob pathing and turns the target to lockedTargetYaw. A frozen target keeps its
         * rotation lock but is not moved. Otherwise the call either steps the scripted launch or
         * pins the target to its locked point.
         */
        private void applyTargetConstraint(int sequenceTick) {
            if (target == null || released || !target.m_6084_()) {
                return;
            }

            if (target instanceof Mob mob) {
                mob.m_21573_().m_26573_();
            }

            target.m_5810_();
            target.m_5618_(lockedTargetYaw);
            target.f_20884_ = lockedTargetYaw;
            target.m_5616_(lockedTargetYaw);
            target.f_20886_ = lockedTargetYaw;
            target.f_19789_ = 0.0F;

            // 얼어 있는 동안에는 위치 처리를 건너뛴다
            if (VampireFrozenState.isFrozen(target)) {
                target.f_19812_ = true;
                target.f_19864_ = true;
                return;
            }

            if (verticalMotionActive) {
                // The launch advances once per tick; later calls in the same tick only re-pin.
                if (lastVerticalStepTick == sequenceTick) {
                    target.m_20256_(Vec3.f_82478_);
                    moveEntityPreservingView(target, new Vec3(lockedTargetX, lockedTargetY, lockedTargetZ));
                    syncMotion(target);
                    return;
                }
                lastVerticalStepTick = sequenceTick;
                double currentY = target.m_20186_();
                // Each step moves the target by the current speed, then the speed loses 0.08 and
                // is multiplied by 0.98. A 0.55 launch rises 0.55, then (0.55 - 0.08) * 0.98 ≈
                // 0.461, then about 0.373, and so on until the speed reaches zero or below and the
                // fall begins.
                double nextY = currentY + scriptedVerticalVelocity;
                boolean falling = scriptedVerticalVelocity <= 0.0D;
                Vec3 nextTargetPos = new Vec3(lockedTargetX, nextY, lockedTargetZ);
                Vec3 delta = nextTargetPos.m_82546_(target.m_20182_());
                boolean blockedByWorld = !target.m_9236_().m_45756_(target, target.m_20191_().m_82383_(delta));

                // When a block is in the way, the target keeps its current height for this step
                // and any upward speed becomes zero, so the next steps fall.
                if (blockedByWorld) {
                    nextY = currentY;
                    scriptedVerticalVelocity = Math.min(0.0D, scriptedVerticalVelocity);
                    falling = true;
                }

                // A held launch locks at the current height on the first falling step at least 2
                // ticks after launch, which is the top of the arc or the height where a block
                // stopped it.
                if (lockAtVerticalApex && falling && sequenceTick >= verticalLaunchTick + 2) {
                    lockedTargetY = currentY;
                    verticalMotionActive = false;
                    apexLocked = true;
                    scriptedVerticalVelocity = 0.0D;
                } else if (!lockAtVerticalApex && falling && nextY <= baseTargetY) {
                    lockedTargetY = baseTargetY;
                    verticalMotionActive = false;
                    apexLocked = false;
                    scriptedVerticalVelocity = 0.0D;
                } else {
                    lockedTargetY = nextY;
                    moveEntityPreservingView(target, nextTargetPos);
                    scriptedVerticalVelocity -= 0.08D;
                    scriptedVerticalVelocity *= 0.98D;
                }

                target.m_20242_(true);
                target.m_20256_(Vec3.f_82478_);
                moveEntityPreservingView(target, new Vec3(lockedTargetX, lockedTargetY, lockedTargetZ));
                target.f_19812_ = true;
                target.f_19864_ = true;
                syncMotion(target);
                // When a launch ends, the stun is renewed so it again runs until 3 ticks past tick
                // 420.
                if (!verticalMotionActive) {
                    resetForcedKnockback(sequenceTick);
                }
                return;
            }

            // Outside a launch, gravity stays off only while the target is held at the apex or
            // when it had no gravity before capture.
            target.m_20242_(apexLocked || originalTargetNoGravity);
            target.m_20256_(Vec3.f_82478_);
            Vec3 lockedTargetPos = new Vec3(lockedTargetX, lockedTargetY, lockedTargetZ);
            // The target is moved only when it has truly drifted, beyond a squared distance of
            // 1e-7, but its velocity is still zeroed and synced on every call.
            if (target.m_20182_().m_82557_(lockedTargetPos) > 1.0E-7D) {
                moveEntityPreservingView(target, lockedTargetPos);
            }
            target.f_19812_ = true;
            target.f_19864_ = true;
            syncMotion(target);
        }

        private void resetForcedKnockback(int sequenceTick) {
            if (target == null) {
                return;
            }
            int additionalTicks = Math.max(1, 420 - sequenceTick + 3);
            VampireStunHandler.hardStun(target, additionalTicks);
        }
    }
}
