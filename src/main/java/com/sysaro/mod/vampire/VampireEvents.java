/*
 * Routes server-side Forge events into the vampire subsystem. Each player tick drives night vision
 * for every server player, and drives the rest of the per-player systems only for vampires. Each
 * living tick advances captured-target, stun and frozen state for any entity. Incoming damage is
 * filtered at three stages (attack, hurt, damage) by the same ordered checks at highest priority,
 * then capped at lowest priority, and a death hook undoes the death of captured targets.
 * Interaction, jump, block-break and arrow-spawn handlers share private lock predicates, and
 * session events clear transient state and resync.
 */
package com.sysaro.mod.vampire;

import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.mining.StandBarrageMiningSystem;
import com.sysaro.mod.stand.theworld.TheWorldTimeStopManager;
import com.sysaro.mod.vampire.skill.VampireFrozenState;
import com.sysaro.mod.vampire.skill.VampireSkillRuntime;
import com.sysaro.mod.vampire.skill.impl.BloodsuckingSkill;
import com.sysaro.mod.vampire.skill.impl.LaserSkill;
import com.sysaro.mod.vampire.skill.impl.VampireWeakUltimateSkill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VampireEvents {

    private VampireEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // PlayerTickEvent fires in both START and END phases, so filtering to END makes the body
        // run once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Only ServerPlayer instances continue, so client copies of players never reach the
        // handlers below.
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Runs before the vampire check because the handler also strips its own hidden effect from
        // non-vampires, for example right after resetVampire.
        VampireNightVisionHandler.tickNightVision(player);
        if (!VampireData.isVampire(player)) {
            return;
        }
        // The remaining steps run only for vampires, in a fixed order: sun burn, attack cooldown,
        // skill runtime, then dash and movement lock before pending punches.
        VampireSunHandler.tickSunBurn(player);
        VampireData.tickAttackCooldown(player);
        VampireSkillRuntime.tickPlayer(player);
        VampireCombatHandler.tickSelfDashAndMovementLock(player);
        VampireCombatHandler.tickPendingPunches(player);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) {
            return;
        }
        // Applies to every living entity, not only vampires, because skill targets and stunned or
        // frozen victims can be any mob.
        VampireWeakUltimateSkill.ensureCapturedTargetSurvival(entity);
        VampireStunHandler.tickStun(entity);
        VampireFrozenState.tickFrozen(entity);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Checks run in order: locked attacker, weak-ultimate protection, bloodsucking protection.
        // The first match cancels the event and ends the method.
        if (isDamageFromLockedEntity(event.getSource())) {
            if (event.isCancelable()) {
                event.setCanceled(true);
            }
            return;
        }
        if (VampireWeakUltimateSkill.shouldBlockIncomingDamage(event.getEntity())) {
            if (event.isCancelable()) {
                event.setCanceled(true);
            }
            return;
        }
        if (BloodsuckingSkill.shouldBlockIncomingDamage(event.getEntity())) {
            if (event.isCancelable()) {
                event.setCanceled(true);
            }
            return;
        }
        // The owner attack hook is skipped when the target is an internal damage target of either
        // skill. Both outcomes end the method, so the returned boolean only short-circuits.
        if (!BloodsuckingSkill.isInternalDamageTarget(event.getEntity())
                && !VampireWeakUltimateSkill.isInternalDamageTarget(event.getEntity())
                && VampireSkillRuntime.handleOwnerAttack(event)) {
            return;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        // Repeats the attack-stage checks, but also sets the amount to 0, so any listener that
        // still receives the canceled event sees no damage.
        if (isDamageFromLockedEntity(event.getSource())) {
            if (event.isCancelable()) {
                event.setCanceled(true);
            }
            event.setAmount(0.0F);
            return;
        }
        if (VampireWeakUltimateSkill.shouldBlockIncomingDamage(event.getEntity())) {
            if (event.isCancelable()) {
                event.setCanceled(true);
            }
            event.setAmount(0.0F);
            return;
        }
        if (BloodsuckingSkill.shouldBlockIncomingDamage(event.getEntity())) {
            if (event.isCancelable()) {
                event.setCanceled(true);
            }
            event.setAmount(0.0F);
            return;
        }
        // If handleOwnerHurt returns true, the frozen multiplier is skipped. For internal damage
        // targets the condition is false before the hook is called, so those hits still reach the
        // multiplier.
        if (!BloodsuckingSkill.isInternalDamageTarget(event.getEntity())
                && !VampireWeakUltimateSkill.isInternalDamageTarget(event.getEntity())
                && VampireSkillRuntime.handleOwnerHurt(event)) {
            return;
        }
        // Reached only when none of the blocking checks returned and the owner hook did not
        // consume the event.
        VampireFrozenState.applyNextDamageMultiplier(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        // Final damage stage, with the same three blocking checks and zeroing. No owner hook runs
        // here.
        if (isDamageFromLockedEntity(event.getSource())) {
            if (event.isCancelable()) {
                event.setCanceled(true);
            }
            event.setAmount(0.0F);
            return;
        }
        if (VampireWeakUltimateSkill.shouldBlockIncomingDamage(event.getEntity())) {
            if (event.isCancelable()) {
                event.setCanceled(true);
            }
            event.setAmount(0.0F);
            return;
        }
        if (BloodsuckingSkill.shouldBlockIncomingDamage(event.getEntity())) {
            if (event.isCancelable()) {
                event.setCanceled(true);
            }
            event.setAmount(0.0F);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onWeakNonLethalDamageFinal(LivingDamageEvent event) {
        if (!VampireWeakUltimateSkill.isInternalNonLethalDamageTarget(event.getEntity())) {
            return;
        }
        event.setAmount(VampireWeakUltimateSkill.capInternalNonLethalDamage(event.getEntity(), event.getAmount()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onWeakCapturedTargetDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!VampireWeakUltimateSkill.shouldPreventCapturedTargetDeath(entity)) {
            return;
        }
        if (event.isCancelable()) {
            event.setCanceled(true);
        }
        VampireWeakUltimateSkill.restoreNonLethalHealthAfterPreventedDeath(entity);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingKnockBack(LivingKnockBackEvent event) {
        // Knockback is canceled while the entity has laser super armor, is grabbed, or is
        // protected by either skill's damage block.
        if (LaserSkill.isSuperArmorActive(event.getEntity())
                || BloodsuckingSkill.isGrabbed(event.getEntity())
                || BloodsuckingSkill.shouldBlockIncomingDamage(event.getEntity())
                || VampireWeakUltimateSkill.shouldBlockIncomingDamage(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStunnedUseItemStart(LivingEntityUseItemEvent.Start event) {
        // Uses the narrower shouldCancelUseOrInteract test, so a soft-stunned non-player may keep
        // using items, while a soft-stunned player is blocked. The entity's m_5810_ is called
        // before the event is canceled.
        if (shouldCancelUseOrInteract(event.getEntity())) {
            event.getEntity().m_5810_();
            if (event.isCancelable()) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStunnedUseItemTick(LivingEntityUseItemEvent.Tick event) {
        // Per-tick check that stops an item use that began before the entity became locked.
        if (shouldCancelUseOrInteract(event.getEntity())) {
            event.getEntity().m_5810_();
            if (event.isCancelable()) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStunnedJump(LivingEvent.LivingJumpEvent event) {
        LivingEntity entity = event.getEntity();
        // The jump is not canceled. Instead the velocity keeps its first and third components and
        // clamps the second to at most 0 (0.42 becomes 0, while -0.1 stays -0.1), and f_19812_ is
        // set to true.
        if (isActionLocked(entity)) {
            Vec3 motion = entity.m_20184_();
            entity.m_20334_(motion.f_82479_, Math.min(0.0D, motion.f_82480_), motion.f_82481_);
            entity.f_19812_ = true;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onVanillaAttackEntity(AttackEntityEvent event) {
        // Locked players can never melee. Otherwise, vanilla melee is canceled for players
        // accepted by shouldInterceptVanillaLeftClick, but only when the level check passes.
        if (isActionLocked(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (!event.getEntity().m_9236_().m_5776_() && shouldInterceptVanillaLeftClick(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (isActionLocked(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        // Unlike entity attacks, block left clicks stay allowed for a player who owns the active
        // time stop.
        if (!event.getEntity().m_9236_().m_5776_() && shouldInterceptVanillaLeftClick(event.getEntity())
                && !isTimeStopOwnerBlockInteraction(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (isActionLocked(event.getEntity())) {
            event.getEntity().m_5810_();
            if (event.isCancelable()) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (isActionLocked(event.getEntity())) {
            event.getEntity().m_5810_();
            if (event.isCancelable()) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (isActionLocked(event.getEntity())) {
            event.getEntity().m_5810_();
            if (event.isCancelable()) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (isActionLocked(event.getEntity())) {
            event.getEntity().m_5810_();
            if (event.isCancelable()) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreakBlock(BlockEvent.BreakEvent event) {
        // Breaks from stand barrage mining bypass every check, even when the player is locked.
        if (StandBarrageMiningSystem.isBarrageBreak(event.getPlayer())) {
            return;
        }
        if (isActionLocked(event.getPlayer())) {
            event.setCanceled(true);
            return;
        }
        // This path has no level check, unlike the left-click handlers.
        if (shouldInterceptVanillaLeftClick(event.getPlayer()) && !isTimeStopOwnerBlockInteraction(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStunnedProjectileSpawn(EntityJoinLevelEvent event) {
        // Only arrows are examined; other joining entities pass through untouched.
        if (!(event.getEntity() instanceof AbstractArrow arrow)) {
            return;
        }
        Entity owner = arrow.m_19749_();
        // The arrow is dropped if its owner is damage-blocked (frozen, stunned, grabbed or
        // captured), or if any stunned skeleton is nearby. If the event cannot be canceled, the
        // arrow's m_146870_ is called instead.
        if ((owner instanceof LivingEntity living && isDamageBlockedEntity(living))
                || isLikelyFromStunnedSkeleton(arrow)) {
            if (event.isCancelable()) {
                event.setCanceled(true);
            } else {
                arrow.m_146870_();
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Persistent vampire state is copied from the old player object to the new one before
        // runtime skill state is cleared on both, so only stored data carries over.
        VampireData.copyPersistentStateAfterClone(event.getOriginal(), event.getEntity());
        VampireSkillRuntime.clear(event.getOriginal());
        VampireSkillRuntime.clear(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears every transient combat structure for the leaving player. Frozen state is cleared
        // with false as its second argument.
        VampireCombatHandler.cancelPendingPunch(event.getEntity());
        VampireSkillRuntime.clear(event.getEntity());
        VampireStunHandler.clear(event.getEntity());
        VampireFrozenState.clear(event.getEntity(), false);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer observer
                && event.getTarget() instanceof LivingEntity target
                && VampireFrozenState.isVisualActive(target)) {
            ModNetwork.sendVampireFrozenVisual(observer, target, VampireFrozenState.getFrozenTicks(target));
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Clears leftover transient state, resets combat, then syncs so the client starts from the
        // server's view.
        if (event.getEntity() instanceof ServerPlayer player) {
            VampireFrozenState.clear(player, false);
            VampireStunHandler.clear(player);
            VampireSkillRuntime.clear(player);
            VampireData.resetCombat(player);
            VampireManager.sync(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Same clearing as login, plus cancelling any pending punch, followed by a resync.
        if (event.getEntity() instanceof ServerPlayer player) {
            VampireFrozenState.clear(player, false);
            VampireStunHandler.clear(player);
            VampireData.resetCombat(player);
            VampireCombatHandler.cancelPendingPunch(player);
            VampireSkillRuntime.clear(player);
            VampireManager.sync(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Identical to the respawn cleanup, applied when the player moves between dimensions.
        if (event.getEntity() instanceof ServerPlayer player) {
            VampireFrozenState.clear(player, false);
            VampireStunHandler.clear(player);
            VampireData.resetCombat(player);
            VampireCombatHandler.cancelPendingPunch(player);
            VampireSkillRuntime.clear(player);
            VampireManager.sync(player);
        }
    }

    private static boolean isTimeStopOwnerBlockInteraction(Player player) {
        // True only for a server player that TheWorldTimeStopManager reports as owner. Other
        // Player instances always give false.
        return player instanceof ServerPlayer serverPlayer && TheWorldTimeStopManager.isOwner(serverPlayer);
    }

    private static boolean shouldInterceptVanillaLeftClick(Player player) {
        // Requires combat mode. A null player gives false.
        if (player == null || !VampireData.isCombatMode(player)) {
            return false;
        }
        // In combat mode, vampires are always intercepted, while non-vampires are intercepted only
        // as server players owning a stand.
        if (VampireData.isVampire(player)) {
            return true;
        }
        return player instanceof ServerPlayer serverPlayer && StandManager.hasOwnedStand(serverPlayer);
    }

    // An arrow spawning next to a stunned skeleton is treated as that skeleton's shot.
    private static boolean isLikelyFromStunnedSkeleton(AbstractArrow arrow) {
        // Returns false for a null arrow or when the level check is true.
        if (arrow == null || arrow.m_9236_().m_5776_()) {
            return false;
        }
        // Inflates the arrow's box by 4 on every side and searches it for skeletons that
        // VampireStunHandler reports as stunned. Any single match returns true, whoever owns the
        // arrow.
        return !arrow.m_9236_().m_6443_(AbstractSkeleton.class, arrow.m_20191_().m_82400_(4.0D),
                VampireStunHandler::isStunned).isEmpty();
    }

    /**
     * Differs from isActionLocked in one case: hard stun blocks every entity, but plain stun
     * blocks only server players.
     */
    private static boolean shouldCancelUseOrInteract(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        if (VampireFrozenState.isFrozen(entity)
                || VampireStunHandler.isHardStunned(entity)
                || BloodsuckingSkill.isGrabbed(entity)
                || VampireWeakUltimateSkill.isCinematicActor(entity)) {
            return true;
        }
        return entity instanceof ServerPlayer && VampireStunHandler.isStunned(entity);
    }

    /**
     * Any stun, freeze, grab or cinematic role locks the entity. Null is never locked.
     */
    private static boolean isActionLocked(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        return VampireFrozenState.isFrozen(entity)
                || VampireStunHandler.isStunned(entity)
                || BloodsuckingSkill.isGrabbed(entity)
                || VampireWeakUltimateSkill.isCinematicActor(entity);
    }

    /**
     * Both entities the damage source reports are checked, so a hit is blocked when either one is
     * damage-blocked.
     */
    private static boolean isDamageFromLockedEntity(DamageSource source) {
        if (source == null) {
            return false;
        }
        if (source.m_7639_() instanceof LivingEntity attacker && isDamageBlockedEntity(attacker)) {
            return true;
        }
        return source.m_7640_() instanceof LivingEntity direct && isDamageBlockedEntity(direct);
    }

    /**
     * Like isActionLocked, but captured targets count instead of cinematic actors.
     */
    private static boolean isDamageBlockedEntity(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        return VampireFrozenState.isFrozen(entity)
                || VampireStunHandler.isStunned(entity)
                || BloodsuckingSkill.isGrabbed(entity)
                || VampireWeakUltimateSkill.isCapturedTarget(entity);
    }
}
