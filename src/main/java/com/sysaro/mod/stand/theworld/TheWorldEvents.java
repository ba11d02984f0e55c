/*
 * Routes server-side Forge events into the time-stop and combat runtime. Player and level ticks
 * drive the time-stop managers, the stopped-damage queue and client sync. Attack, hurt and
 * knockback handlers cancel attacks from freezing attackers, remove hostile projectiles during
 * rushes, and reduce damage for a front stand guard. Interaction handlers block frozen or
 * action-locked players, while login, respawn, dimension change and level unload reset per-player
 * or per-dimension state. GUARD_SUPER_ARMOR_PENDING is shared: onLivingHurt fills it, knockback
 * and consumeGuardSuperArmor read it, and the player's END tick clears it.
 */
package com.sysaro.mod.stand.theworld;

import com.sysaro.mod.combat.CombatModeData;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.entity.TuskStandEntity;
import com.sysaro.mod.stand.mining.StandBarrageMiningSystem;
import com.sysaro.mod.stand.tusk.TuskCombatHandler;
import com.sysaro.mod.stand.tusk.TuskData;
import com.sysaro.mod.stand.tusk.TuskAct4VTimeStopManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TheWorldEvents {

    /**
     * Guarded hits keep a fifth of their damage, so a 10-point hit becomes 2.
     */
    private static final float STAND_GUARD_DAMAGE_MULTIPLIER = 0.2f;
    /**
     * Holds UUIDs of players who took guarded damage since their last END tick; entries grant
     * knockback immunity until removed by the tick or by consumeGuardSuperArmor.
     */
    private static final Set<UUID> GUARD_SUPER_ARMOR_PENDING = new HashSet<>();

    private TheWorldEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Client players are ignored, and freezing is enforced in both START and END phases.
        if (!(event.player instanceof ServerPlayer player)) return;
        TheWorldTimeStopManager.enforceFrozenEntity(player);
        if (event.phase == TickEvent.Phase.END) {
            TheWorldCombatRuntime.tickPlayer(player);
            // Enforced a second time so the frozen state holds after the combat runtime has ticked
            // this player.
            TheWorldTimeStopManager.enforceFrozenEntity(player);
            // Clearing here keeps the guard knockback immunity from outliving the player's current
            // tick.
            GUARD_SUPER_ARMOR_PENDING.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs once per tick, at END, and only on server levels.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;
        // Both time-stop managers tick before the queue, so queued damage is applied against this
        // tick's time-stop state.
        TheWorldTimeStopManager.tick(level);
        TuskAct4VTimeStopManager.tick(level);
        TheWorldStoppedDamageQueue.tick(level);
        // Sync every tick while time is stopped, otherwise every other tick
        if (TheWorldTimeStopManager.isActive(level) || ((level.m_46467_() & 1L) == 0L)) {
            // Each player in this level receives their own sync packet.
            for (ServerPlayer player : level.m_6907_()) {
                TheWorldCombatRuntime.sendSync(player);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        Entity attacker = event.getSource().m_7639_();
        // Damage released from the stop queue bypasses every check below, so it is not cancelled
        // again by the freeze rules.
        if (TheWorldStoppedDamageQueue.isApplyingQueuedDamage()) return;
        // An attacker that should currently be frozen cannot land hits at all.
        if (attacker != null && TheWorldTimeStopManager.shouldFreeze(attacker)) {
            cancel(event);
            return;
        }
        if (!(target instanceof ServerPlayer player)) return;
        // While a rush or Act 4 barrage runs, a projectile that is ownerless, or owned by someone
        // neither the player nor allied to them, is removed and its hit cancelled; the player's
        // own or allies' projectiles fall through to the counter check.
        if ((Object) event.getSource().m_7640_() instanceof Projectile projectile
                && (TheWorldCombatRuntime.isRushActive(player) || TuskCombatHandler.isAct4BarrageActive(player))) {
            Entity projectileOwner = projectile.m_19749_();
            if (projectileOwner == null || (projectileOwner != player && !player.m_7307_(projectileOwner))) {
                projectile.m_146870_();
                cancel(event);
                return;
            }
        }
        // A triggered counter consumes the attack entirely.
        if (TheWorldCombatRuntime.tryTriggerCounter(player, event.getSource())) {
            cancel(event);
        }
    }

    /**
     * LOW priority lets default-priority handlers adjust the amount before the guard reduction
     * scales it.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isFrontStandGuard(player, event.getSource())) return;
        // Math.max keeps a negative incoming amount from producing negative damage.
        event.setAmount(Math.max(0.0f, event.getAmount() * STAND_GUARD_DAMAGE_MULTIPLIER));
        // Marks the player so the knockback from this same hit can be cancelled.
        GUARD_SUPER_ARMOR_PENDING.add(player.m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingKnockBack(LivingKnockBackEvent event) {
        // Time-stop super armor is checked first and cancels knockback regardless of the guard
        // flag.
        if (TheWorldCombatRuntime.isTimeStopSuperArmor(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() != null && GUARD_SUPER_ARMOR_PENDING.contains(event.getEntity().m_20148_())) {
            event.setCanceled(true);
        }
    }

    /**
     * Single-use check: returns true and removes the flag only if it was present; null targets or
     * unflagged ones return false.
     */
    public static boolean consumeGuardSuperArmor(LivingEntity target) {
        return target != null && GUARD_SUPER_ARMOR_PENDING.remove(target.m_20148_());
    }

    // The guard only counts when the damage comes from in front of the player
    private static boolean isFrontStandGuard(ServerPlayer player, DamageSource source) {
        // The guard requires combat mode and an owned stand that is both holding block and in a
        // blocking action state; a Tusk stand only guards in Act 4.
        if (!CombatModeData.isCombatMode(player)) return false;
        AbstractStandEntity stand = StandManager.findOwnedStand(player);
        if (stand == null || !stand.isBlockHeld() || !stand.getActionState().isBlocking()) return false;
        if (stand instanceof TuskStandEntity && TuskData.getCurrentAct(player) != 4) return false;
        // The source position is taken from the direct entity's box centre, else the attacker's,
        // else the source's own position, skipping the player themself.
        Vec3 sourcePosition = null;
        Entity direct = source.m_7640_();
        Entity attacker = source.m_7639_();
        if (direct != null && direct != player) {
            sourcePosition = direct.m_20191_().m_82399_();
        } else if (attacker != null && attacker != player) {
            sourcePosition = attacker.m_20191_().m_82399_();
        } else if (source.m_7270_() != null) {
            sourcePosition = source.m_7270_();
        }
        // Damage with no locatable source is never treated as guarded.
        if (sourcePosition == null) return false;
        Vec3 towardSource = sourcePosition.m_82546_(player.m_20191_().m_82399_());
        Vec3 horizontalTowardSource = new Vec3(towardSource.f_82479_, 0.0, towardSource.f_82481_);
        // A source almost straight above or below (horizontal length squared under 1e-6) counts as
        // in front.
        if (horizontalTowardSource.m_82556_() < 0.000001) return true;
        float yawRadians = player.m_146908_() * ((float) Math.PI / 180.0f);
        // Yaw 0 gives forward (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        Vec3 forward = new Vec3(-Mth.m_14031_(yawRadians), 0.0, Mth.m_14089_(yawRadians));
        // A non-negative dot product means the source lies within 90 degrees of facing; facing +Z
        // with the source at +X gives 0 and still guards.
        return forward.m_82526_(horizontalTowardSource.m_82541_()) >= 0.0;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        if (isLocked(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        Player player = event.getEntity();
        // Combat-mode server players with a stand have block left-clicks cancelled even when not
        // locked.
        boolean standCombatOwnsLeftClick = player instanceof ServerPlayer serverPlayer
                && CombatModeData.isCombatMode(serverPlayer)
                && StandManager.findOwnedStand(serverPlayer) != null;
        if (standCombatOwnsLeftClick || isLocked(player)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (isLocked(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (isLocked(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (isLocked(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreakBlock(BlockEvent.BreakEvent event) {
        // Breaks made by barrage mining are let through before the lock check.
        if (StandBarrageMiningSystem.isBarrageBreak(event.getPlayer())) return;
        if (isLocked(event.getPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // State is cleared before syncing, so the client receives the reset state along with
        // time-stop authority.
        TheWorldCombatRuntime.clear(player);
        TheWorldCombatRuntime.sendSync(player);
        ModNetwork.sendTimeStopAuthority(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            TheWorldCombatRuntime.clear(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        TheWorldCombatRuntime.clear(player);
        TheWorldCombatRuntime.sendSync(player);
        ModNetwork.sendTimeStopAuthority(player);
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        TheWorldCombatRuntime.clear(player);
        TheWorldCombatRuntime.sendSync(player);
        ModNetwork.sendTimeStopAuthority(player);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Both time-stop managers drop their state for a server level as it unloads.
        if (event.getLevel() instanceof ServerLevel level) {
            TheWorldTimeStopManager.clearDimension(level);
            TuskAct4VTimeStopManager.clearDimension(level);
        }
    }

    private static boolean isLocked(Player player) {
        // Client-side players are never considered locked.
        if (!(player instanceof ServerPlayer serverPlayer)) return false;
        return TheWorldTimeStopManager.isFrozen(serverPlayer)
                || TheWorldCombatRuntime.isActionLocked(serverPlayer);
    }

    private static void cancel(LivingAttackEvent event) {
        // The cancelable check avoids setting cancellation on an event that does not allow it.
        if (event.isCancelable()) event.setCanceled(true);
    }
}
