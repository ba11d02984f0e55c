/*
 * Routes Forge game events to the spin and tusk subsystems, doing little itself beyond filtering
 * by entity type and by server side. The highest-priority handlers cancel attacks, hurts and falls
 * before other listeners see them, while the death capture runs at lowest priority, after the
 * other listeners. The end-phase player tick drives the per-player spin systems in a fixed order
 * and then checks lesson-gated conditions in the world. Login, respawn and dimension change resend
 * the same three syncs, a clone copies persistent data to the new player object, and logout clears
 * per-player runtime state.
 */
package com.sysaro.mod.spin;

import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.registry.ModItems;
import com.sysaro.mod.stand.tusk.TuskData;
import com.sysaro.mod.stand.tusk.TuskManager;
import com.sysaro.mod.stand.tusk.TuskRuntime;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biomes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpinEvents {
    private SpinEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onOwnedHorseAttacked(LivingAttackEvent event) {
        // A hit on a horse is cancelled when its damage source resolves to a server player that
        // SpinManager reports as owning that horse. Any other source falls through untouched.
        if (event.getEntity() instanceof Horse horse
                && event.getSource().m_7639_() instanceof ServerPlayer attacker
                && SpinManager.isOwnedHorse(attacker, horse)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTuskWormholeOwnerAttacked(LivingAttackEvent event) {
        // Wormhole protection is checked in both the attack handler and the hurt handler below,
        // and either check cancels the event for that player.
        if (event.getEntity() instanceof ServerPlayer player
                && com.sysaro.mod.stand.tusk.TuskCombatHandler.isWormholeProtected(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTuskWormholeOwnerHurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && com.sysaro.mod.stand.tusk.TuskCombatHandler.isWormholeProtected(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAct4VReleaseFall(LivingFallEvent event) {
        // A true result from consumeAct4VFallDamageImmunity cancels this fall. Whether later falls
        // are also cancelled is left to that method.
        if (event.getEntity() instanceof ServerPlayer player
                && com.sysaro.mod.stand.tusk.TuskCombatHandler.consumeAct4VFallDamageImmunity(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSpinUserDeath(LivingDeathEvent event) {
        // Players return right after the capture, so the horse branch only ever sees non-player
        // deaths.
        if (event.getEntity() instanceof ServerPlayer player) {
            SpinSteelBallProtection.captureBeforeDeath(player);
            return;
        }
        // A horse dying on a server level is dropped from the owned-horse recall records.
        if (event.getEntity() instanceof Horse horse
                && horse.m_9236_() instanceof net.minecraft.server.level.ServerLevel level) {
            SpinOwnedHorseRecall.forgetDeadHorse(level, horse);
        }
    }

    @SubscribeEvent
    public static void onHorseJoinedLevel(EntityJoinLevelEvent event) {
        // Join and leave both report to the same method, along with the level the horse is
        // entering or leaving.
        if (event.getEntity() instanceof Horse horse
                && event.getLevel() instanceof ServerLevel level) {
            SpinOwnedHorseRecall.observeLevelTransition(level, horse);
        }
    }

    @SubscribeEvent
    public static void onHorseLeftLevel(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof Horse horse
                && event.getLevel() instanceof ServerLevel level) {
            SpinOwnedHorseRecall.observeLevelTransition(level, horse);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onSpinUserDeathDrops(LivingDropsEvent event) {
        SpinSteelBallProtection.removeProtectedDeathDrops(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onSteelBallToss(ItemTossEvent event) {
        SpinSteelBallProtection.handleToss(event);
    }

    @SubscribeEvent
    public static void onMountChanged(EntityMountEvent event) {
        // Only a spin user mounting or leaving a horse matters here. Mounting again cancels any
        // dismount still queued, and leaving queues one, which SpinHorseController resolves on a
        // later tick.
        if (!(event.getEntityMounting() instanceof ServerPlayer player)
                || !(event.getEntityBeingMounted() instanceof Horse horse)
                || !SpinData.isSpinUser(player)) {
            return;
        }
        if (event.isMounting()) {
            SpinHorseController.cancelPendingDismount(player);
        } else {
            SpinHorseController.beginDismount(player, horse);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Work happens once per tick, in the end phase, on the server only. Non-spin users still
        // get the tusk tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (!SpinData.isSpinUser(player)) {
            TuskManager.tickPlayer(player);
            return;
        }
        SpinRuntime.State spinState = SpinRuntime.state(player);
        // A charge is cancelled when the checked stack is not STEEL_BALL, and tracking clients are
        // told to stop the player animation. This runs before SpinRuntime.tick, so the runtime
        // never advances a charge that was just lost.
        if (spinState.isCharging() && !player.m_21205_().m_150930_(ModItems.STEEL_BALL.get())) {
            spinState.cancelCharge();
            ModNetwork.sendPlayerAnimationToTracking(player, "__jojo_stop_player_animation__");
        }
        // The ticks run in a fixed order: runtime, spin charge, horse control, horse recall, then
        // tusk.
        SpinRuntime.tick(player);
        SpinManager.tickSpinCharge(player);
        SpinHorseController.tick(player);
        SpinOwnedHorseRecall.tick(player);
        TuskManager.tickPlayer(player);
        // After lesson 2, standing in the biome held by Biomes.f_48203_ binds the corpse left arm.
        // The bound flag makes this a one-time change, followed by a binding packet and a full
        // sync.
        if (SpinData.hasCompletedLesson(player, 2)
                && !SpinData.isCorpseLeftArmBound(player)) {
            var biome = player.m_284548_().m_204166_(player.m_20183_());
            if (biome.m_203565_(Biomes.f_48203_)) {
                SpinData.setCorpseLeftArmBound(player, true);
                ModNetwork.sendSpinCorpseBinding(player);
                ModNetwork.sendSpinSync(player);
            }
        }
        int completedLessons = SpinData.getCompletedLessons(player);
        // Each observation flag is set on the first tick the inventory holds the matching item,
        // and both changes share a single sync. A flag that is already set skips its inventory
        // scan.
        if (completedLessons >= 2) {
            boolean changed = false;
            if (!SpinData.hasObservedSunflower(player)
                    && player.m_150109_().m_36063_(new ItemStack(Items.f_42206_))) {
                SpinData.setObservedSunflower(player, true);
                changed = true;
            }
            if (!SpinData.hasObservedNautilus(player)
                    && player.m_150109_().m_36063_(new ItemStack(Items.f_42715_))) {
                SpinData.setObservedNautilus(player, true);
                changed = true;
            }
            if (changed) {
                ModNetwork.sendSpinSync(player);
            }
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Persistent spin, tusk and horse-recall state is copied on every clone. Steel balls are
        // restored only when the clone follows a death, completing the capture and drop removal
        // above.
        SpinData.copyPersistentStateAfterClone(event.getOriginal(), event.getEntity());
        TuskData.copyPersistentStateAfterClone(event.getOriginal(), event.getEntity());
        SpinOwnedHorseRecall.copyAfterClone(event.getOriginal(), event.getEntity());
        if (event.isWasDeath()) {
            SpinSteelBallProtection.restoreAfterDeathClone(event.getOriginal(), event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Login, respawn and dimension change send the same three syncs, so the client's state is
        // refreshed after each of them.
        if (event.getEntity() instanceof ServerPlayer player) {
            ModNetwork.sendSpinSync(player);
            TuskManager.sendSync(player);
            com.sysaro.mod.stand.tusk.TuskAct4VTimeStopManager.syncTo(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ModNetwork.sendSpinSync(player);
            TuskManager.sendSync(player);
            com.sysaro.mod.stand.tusk.TuskAct4VTimeStopManager.syncTo(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ModNetwork.sendSpinSync(player);
            TuskManager.sendSync(player);
            com.sysaro.mod.stand.tusk.TuskAct4VTimeStopManager.syncTo(player);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // When one player starts tracking another, the observer is sent the subject's spin
        // presentation.
        if (event.getEntity() instanceof ServerPlayer observer
                && event.getTarget() instanceof ServerPlayer subject) {
            ModNetwork.sendSpinPresentation(observer, subject);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Act 4 state is cancelled first. Then the per-player entries in recall, runtime,
            // horse controller and tusk are dropped, along with any pending drop confirmation, so
            // these do not linger after logout.
            com.sysaro.mod.stand.tusk.TuskCombatHandler.cancelAct4VForLogout(player);
            SpinOwnedHorseRecall.onLogout(player);
            SpinRuntime.clear(player);
            SpinHorseController.clear(player);
            TuskRuntime.clear(player);
            SpinSteelBallProtection.clearDropConfirmation(player);
        }
    }
}
