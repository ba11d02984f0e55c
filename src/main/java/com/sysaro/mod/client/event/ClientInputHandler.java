/*
 * Turns client key state into server packets for stand, Tusk, spin and vampire abilities, once per
 * client tick, and intercepts attack and use interactions before normal-priority handlers.
 * onClientTick computes lock and mode flags, ticks the client data holders, then routes skill keys
 * to one of the stand, spin or vampire paths. Each path compares the current key state with a
 * static flag from the previous tick and sends a packet only on a change, so press and release
 * arrive as separate actions. All state is static and shared between the tick handler and
 * onAttackInput, notably standAttackWasDown and pendingStandSummonInputTicks. Aimed actions carry
 * a camera ray, and Tusk actions also carry palm anchor data.
 */
package com.sysaro.mod.client.event;

import com.sysaro.mod.client.animation.TuskAct1PalmAnchor;
import com.sysaro.mod.client.animation.TuskWormholeClientState;
import com.sysaro.mod.client.camera.CombatShoulderCamera;
import com.sysaro.mod.client.camera.TuskAct4VIntroCutsceneCamera;
import com.sysaro.mod.client.effect.TuskAct1SummonVfx;
import com.sysaro.mod.client.effect.TuskAct4VHitClientState;
import com.sysaro.mod.client.effect.TuskHerbalTeaClientState;
import com.sysaro.mod.client.effect.VampireBloodsuckingClientEffects;
import com.sysaro.mod.client.effect.VampireWeakUltimateClientEffects;
import com.sysaro.mod.client.hud.CombatHudClientState;
import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.client.sequence.StandArrowUseSequence;
import com.sysaro.mod.client.sequence.StoneMaskUseSequence;
import com.sysaro.mod.client.sound.TuskSoundController;
import com.sysaro.mod.client.spin.SpinClientData;
import com.sysaro.mod.client.stand.ClientTimeStopState;
import com.sysaro.mod.client.stand.StandClientState;
import com.sysaro.mod.client.stand.TheWorldClientData;
import com.sysaro.mod.client.stand.TuskAct4VTimeStopClientData;
import com.sysaro.mod.client.stand.TuskClientData;
import com.sysaro.mod.client.vampire.VampireClientData;
import com.sysaro.mod.network.C2SSpinActionPacket;
import com.sysaro.mod.network.C2SStandAttackPacket;
import com.sysaro.mod.network.C2SStandGuardPacket;
import com.sysaro.mod.network.C2SStandTogglePacket;
import com.sysaro.mod.network.C2STheWorldSkillPacket;
import com.sysaro.mod.network.C2SToggleVampireCombatPacket;
import com.sysaro.mod.network.C2STuskHerbalTeaPacket;
import com.sysaro.mod.network.C2STuskSkillPacket;
import com.sysaro.mod.network.C2SVampireBasicAttackPacket;
import com.sysaro.mod.network.C2SVampireSkillCastPacket;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.registry.ModItems;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.entity.TuskStandEntity;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Registered on the Forge bus for the client dist only, so both static handlers run without an
 * instance.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientInputHandler
{
    /**
     * Each WasDown flag holds the value computed on the previous tick; comparing it with this
     * tick's value yields one press or one release per change.
     */
    private static boolean standGuardWasDown;
    /**
     * Also set to true by onAttackInput, so the tick's edge check does not send a second attack
     * for the same press.
     */
    private static boolean standAttackWasDown;
    private static boolean skill1WasDown;
    private static boolean skill2WasDown;
    private static boolean skill3WasDown;
    private static boolean skill4WasDown;
    private static boolean skill5WasDown;
    private static boolean spinChargeWasDown;
    private static boolean spinThrowWasDown;
    private static boolean spinPrecisionWasDown;
    private static boolean spinGoldenWasDown;
    /**
     * Indexed by Tusk slot 1 to 5. Index 0 is copied from the down array, whose first element is
     * false.
     */
    private static final boolean[] tuskSkillWasDown = new boolean[6];
    /**
     * Set when a Z hold spans the Act 3 to Act 4 change, and cleared only once Z is physically up
     * after slot 1 was down, or by resetLocalInputs.
     */
    private static boolean act3ZAct4VBridgeInput;
    /**
     * -1 means no act has been seen yet, so the first tick can never count as an evolution from
     * Act 3.
     */
    private static int lastTuskAct = -1;
    /**
     * Countdown, set to 20 on a summon toggle, during which the player is routed as a stand user
     * before the stand exists locally.
     */
    private static int pendingStandSummonInputTicks;
    private static boolean counterTimeStopWasActive;
    /**
     * Counts ticks of a counter time stop; on every third tick a held rush is sent again.
     */
    private static int counterRushResendTicker;
    /**
     * Ticks since the last Tusk aim update; zeroed whenever no aiming skill is held.
     */
    private static int tuskAimUpdateTicker;

    private ClientInputHandler() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event)
    {
        // Only the END phase runs, so each tick's work is done once rather than at both phases.
        if (event.phase != TickEvent.Phase.END)
            return;

        Minecraft minecraft = Minecraft.m_91087_();
        // With either field null, every edge flag and each client data holder is reset and nothing
        // else runs, so no held state carries into a later tick where both are present.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null)
        {
            resetLocalInputs();
            CombatHudClientState.reset();
            TheWorldClientData.reset();
            TuskAct4VTimeStopClientData.reset();
            TuskClientData.reset();
            TuskHerbalTeaClientState.reset();
            TuskSoundController.reset();
            SpinClientData.reset();
            VampireClientData.reset();
            return;
        }

        boolean sequenceLocked = StoneMaskUseSequence.isActive() || StandArrowUseSequence.isActive();
        // A foreign time stop freeze is kept out of inputLocked: instead of reading keys as up, it
        // skips the guard, attack and release updates until it ends.
        boolean frozenByForeignTimeStop = ClientTimeStopState.isLocalFrozen();
        boolean localAct4V = TuskAct4VTimeStopClientData.isLocalOwner();
        // inputLocked makes canReadGameplayKeys false and sends the tick into the locked branch
        // further down.
        boolean inputLocked = sequenceLocked
                || (VampireClientData.isLocallyStunned()
                || VampireBloodsuckingClientEffects.isLocalInputLocked()
                || VampireWeakUltimateClientEffects.isLocalInputLocked()
                || TuskAct4VHitClientState.isLocalSequenceActorLocked()
                || TheWorldClientData.isInputLocked());
        // The holders tick after the lock flags above are read, so this tick's lock flags come
        // from the state before these updates.
        VampireClientData.clientTick();
        TheWorldClientData.clientTick();
        TuskAct4VTimeStopClientData.clientTick();
        TuskClientData.clientTick();
        TuskHerbalTeaClientState.clientTick();
        SpinClientData.clientTick();
        CombatHudClientState.clientTick();
        boolean counterTimeStopActive = TheWorldClientData.isLocalTimeStopOwner()
                && TheWorldClientData.isCounterTimeStop();
        // On entering a counter time stop, clearing the slot 3 and 4 flags makes a key that is
        // already held count as a new press, so sendHoldTransitions sends a fresh hold start.
        if (counterTimeStopActive && !counterTimeStopWasActive)
        {
            skill3WasDown = false;
            skill4WasDown = false;
            counterRushResendTicker = 0;
        }
        counterTimeStopWasActive = counterTimeStopActive;
        boolean hasStand = StandClientState.hasLocalStand();
        // A present stand cancels the countdown; otherwise it drops by one each tick, so a value
        // of 20 set on a toggle keeps stand input available for about 20 ticks.
        if (hasStand)
        {
            pendingStandSummonInputTicks = 0;
        }
        else if (pendingStandSummonInputTicks > 0)
        {
            pendingStandSummonInputTicks--;
        }
        boolean standInputAvailable = hasStand || pendingStandSummonInputTicks > 0;
        boolean localTuskActionLocked = isLocalTuskActionLocked();
        // Stand input claims the combat keys whenever it is available, regardless of combat mode,
        // which keeps the spin and vampire paths from reading them.
        boolean standPowerOwnsCombatInput = standInputAvailable;
        boolean standCombatActive = standInputAvailable && VampireClientData.isCombatMode();
        boolean spinTrainingActive = SpinClientData.isLessonTrainingActive();
        // Spin combat needs either combat mode or an active lesson training, and only when no
        // stand input is available.
        boolean spinCombatActive = !standPowerOwnsCombatInput
                && SpinClientData.isSpinUser()
                && (VampireClientData.isCombatMode() || spinTrainingActive);
        // Gameplay keys are read only while f_91080_ is null and no lock is active.
        boolean canReadGameplayKeys = minecraft.f_91080_ == null && !inputLocked;
        // Forced every tick the lock holds, so the vanilla keys stay up for its whole length.
        if (TheWorldClientData.isInputLocked() || localAct4V)
            lockVanillaGameplayKeys(minecraft);
        // Skipped under a foreign freeze, so standAttackWasDown keeps its last value until the
        // freeze ends.
        if (!frozenByForeignTimeStop)
            updateStandBasicAttack(minecraft, standCombatActive && !localAct4V && !localTuskActionLocked,
                    canReadGameplayKeys);
        boolean localTuskStandActive = StandClientState.getLocalStand() instanceof TuskStandEntity;
        // Queued special clicks are consumed on every tick, usable or not, so none piles up and
        // fires later; each usable click sends one herbal tea packet.
        while (ModKeyMappings.POWER_SPECIAL.m_90859_())
        {
            if (canReadGameplayKeys && !frozenByForeignTimeStop && standCombatActive
                    && localTuskStandActive && !localAct4V && !localTuskActionLocked)
            {
                ModNetwork.sendToServer(new C2STuskHerbalTeaPacket());
            }
        }
        if (canReadGameplayKeys && !localAct4V && !localTuskActionLocked)
        {
            while (ModKeyMappings.STAND_TOGGLE.m_90859_())
            {
                if (!hasStand)
                {
                    // The countdown starts with the toggle, and the local flags are updated as
                    // well, so the rest of this tick already routes through the stand path.
                    pendingStandSummonInputTicks = 20;
                    standInputAvailable = true;
                    standPowerOwnsCombatInput = true;
                    standCombatActive = VampireClientData.isCombatMode();
                }
                ModNetwork.sendToServer(new C2SStandTogglePacket());
            }
        }
        else
            discardClicks(ModKeyMappings.STAND_TOGGLE);
        if (!frozenByForeignTimeStop)
        {
            AbstractStandEntity localStand = StandClientState.getLocalStand();
            // Any non-Tusk stand can guard; a Tusk can guard only in Act 4.
            boolean standCanGuard = !(localStand instanceof TuskStandEntity tusk) || tusk.getAct() == 4;
            boolean guardDown = canReadGameplayKeys && standCombatActive && !localAct4V
                    && !localTuskActionLocked && standCanGuard
                    && ModKeyMappings.STAND_GUARD.m_90857_();
            // While guarding is possible, the vanilla key f_92093_ is forced up and its queued
            // presses are drained, even when the guard key itself is not read.
            if (standCombatActive && standCanGuard)
            {
                minecraft.f_91066_.f_92093_.m_7249_(false);
                while (minecraft.f_91066_.f_92093_.m_90859_())
                {
                    // Drain queued presses of this vanilla key.
                }
            }
            // The guard state is sent only on a change. Because guardDown turns false under any
            // lock, a held guard sends its release as soon as a lock begins.
            if (guardDown != standGuardWasDown)
            {
                ModNetwork.sendToServer(new C2SStandGuardPacket(guardDown));
                standGuardWasDown = guardDown;
            }
        }

        boolean vampireSkillInputEligible = !standPowerOwnsCombatInput && VampireClientData.isVampire()
                && VampireClientData.isCombatMode() && canReadGameplayKeys
                && !frozenByForeignTimeStop;
        // Vampire skill clicks queued while they can't be used are dropped, so they don't all fire
        // at once when casting becomes possible.
        if (!vampireSkillInputEligible)
            discardQueuedVampireSkillClicks();

        // While blocked, stand and spin keys run as inactive so any held skill still sends its
        // release. Under a foreign freeze even that is deferred. Queued R clicks are dropped, as
        // N's and the skill clicks are above, so none fires once the lock ends.
        if (minecraft.f_91080_ != null || sequenceLocked || inputLocked)
        {
            // Under a foreign freeze both updates are skipped, which keeps the held flags so the
            // releases are sent once the freeze ends.
            if (!frozenByForeignTimeStop)
            {
                updateStandSkillKeys(false, true);
                updateSpinSkillKeys(false, true);
            }
            discardClicks(ModKeyMappings.VAMPIRE_COMBAT_TOGGLE);
            return;
        }

        while (ModKeyMappings.VAMPIRE_COMBAT_TOGGLE.m_90859_())
        {
            // Clicks are consumed even while localAct4V holds, but no toggle is sent then.
            if (!localAct4V) ModNetwork.sendToServer(new C2SToggleVampireCombatPacket());
        }

        if (standPowerOwnsCombatInput)
        {
            // Spin keys run inactive first, so a spin skill still held from before stand input
            // took over sends its release.
            updateSpinSkillKeys(false, true);
            if (!frozenByForeignTimeStop)
                updateStandSkillKeys(standCombatActive, true);
            return;
        }
        // Without packets this only clears the stand flags, so they don't produce stale
        // transitions when the stand path runs again.
        updateStandSkillKeys(false, false);
        if (SpinClientData.isSpinUser())
        {
            // A spin user ends the tick here, so vampire skills are never cast for a spin user.
            updateSpinSkillKeys(spinCombatActive && canReadGameplayKeys && !frozenByForeignTimeStop,
                    true);
            return;
        }
        updateSpinSkillKeys(false, false);

        // Vampire skills are only reached with no stand input, no spin user and vampire combat
        // mode on.
        if (!VampireClientData.isVampire() || !VampireClientData.isCombatMode()) return;

        // Each slot sends one cast per queued click, so two clicks in one tick send two casts.
        sendVampireSkillClicks(ModKeyMappings.POWER_SKILL_1, 1);
        sendVampireSkillClicks(ModKeyMappings.POWER_SKILL_2, 2);
        sendVampireSkillClicks(ModKeyMappings.POWER_SKILL_3, 3);
        sendVampireSkillClicks(ModKeyMappings.POWER_SKILL_4, 4);
        sendVampireSkillClicks(ModKeyMappings.POWER_SKILL_5, 5);
    }

    /**
     * Sends one attack on the rising edge of the vanilla key f_92096_; holding it sends nothing
     * more, and any lock makes attackDown false, which re-arms the next press.
     */
    private static void updateStandBasicAttack(Minecraft minecraft, boolean standCombatActive,
                                               boolean canReadGameplayKeys)
    {
        boolean attackDown = standCombatActive && canReadGameplayKeys
                && minecraft.f_91066_.f_92096_.m_90857_();
        if (attackDown && !standAttackWasDown)
            ModNetwork.sendToServer(new C2SStandAttackPacket());
        standAttackWasDown = attackDown;
    }

    private static void updateSpinSkillKeys(boolean active, boolean allowPackets)
    {
        // X is read first because it takes priority: Z counts as down only while X is up and the
        // steel ball is not away.
        boolean xKeyDown = active && SpinClientData.canUseSkillSlot(2)
                && ModKeyMappings.POWER_SKILL_2.m_90857_();
        boolean z = active && SpinClientData.canUseSkillSlot(1) && !xKeyDown
                && !SpinClientData.isSteelBallAway() && ModKeyMappings.POWER_SKILL_1.m_90857_();
        boolean c = active && SpinClientData.canUseSkillSlot(3)
                && ModKeyMappings.POWER_SKILL_3.m_90857_();
        boolean v = active && SpinClientData.canUseSkillSlot(4)
                && ModKeyMappings.POWER_SKILL_4.m_90857_();
        // With allowPackets false the flags are still updated below, which clears held state
        // without sending releases.
        if (allowPackets)
        {
            if (z != spinChargeWasDown)
            {
                // A charge press sends action 0 in all cases but starts the local charge only when
                // the held item matches STEEL_BALL; a release always ends the local charge and
                // sends action 1.
                if (z)
                {
                    Minecraft minecraft = Minecraft.m_91087_();
                    boolean hasSteelBall = minecraft.f_91074_ != null
                            && minecraft.f_91074_.m_21205_()
                            .m_150930_(ModItems.STEEL_BALL.get());
                    if (hasSteelBall)
                    {
                        SpinClientData.beginCharge();
                    }
                    ModNetwork.sendToServer(new C2SSpinActionPacket((byte) 0));
                }
                else
                {
                    SpinClientData.releaseCharge();
                    ModNetwork.sendToServer(new C2SSpinActionPacket((byte) 1));
                }
            }
            // Throw reacts to the rising edge only: with the ball away it sends action 7,
            // otherwise it starts a throw and sends action 2 with the camera aim.
            if (xKeyDown && !spinThrowWasDown)
            {
                if (SpinClientData.isSteelBallAway())
                {
                    SpinClientData.triggerPress(2);
                    ModNetwork.sendToServer(new C2SSpinActionPacket((byte) 7));
                }
                else
                {
                    SpinClientData.beginThrow();
                    sendSpinActionWithAim((byte) 2);
                }
            }
            // Precision mode is a hold: action 3 on press, 4 on release, and the local mode
            // follows the key.
            if (c != spinPrecisionWasDown)
            {
                SpinClientData.setPrecisionMode(c);
                ModNetwork.sendToServer(new C2SSpinActionPacket(c
                        ? (byte) 3
                        : (byte) 4));
            }
            // Golden rectangle is likewise a hold, sending 5 on press and 6 on release.
            if (v != spinGoldenWasDown)
            {
                if (v)
                    SpinClientData.beginGoldenRectangle();
                else
                    SpinClientData.releaseGoldenRectangle();
                ModNetwork.sendToServer(new C2SSpinActionPacket(v
                        ? (byte) 5
                        : (byte) 6));
            }
        }
        spinChargeWasDown = z;
        spinThrowWasDown = xKeyDown;
        spinPrecisionWasDown = c;
        spinGoldenWasDown = v;
    }

    private static void updateStandSkillKeys(boolean active, boolean allowPackets)
    {
        boolean localTusk = StandClientState.getLocalStand() instanceof TuskStandEntity;
        // Tusk has its own skill handling; keep running it while a Tusk skill is
        // still held so the release is sent.
        if (localTusk || hasHeldTuskSkill())
        {
            // Tusk keys are read only while the Tusk is the local stand. After a switch away they
            // run inactive, so any held Tusk slot sends its release.
            updateTuskSkillKeys(active && localTusk, allowPackets);
            if (localTusk)
            {
                // With a Tusk, the generic slot flags are cleared so the generic path starts with
                // every key up when it next runs; without one, the generic keys below are still
                // handled.
                skill1WasDown = false;
                skill2WasDown = false;
                skill3WasDown = false;
                skill4WasDown = false;
                skill5WasDown = false;
                return;
            }
        }
        boolean z = active && ModKeyMappings.POWER_SKILL_1.m_90857_();
        boolean x = active && ModKeyMappings.POWER_SKILL_2.m_90857_();
        boolean c = active && ModKeyMappings.POWER_SKILL_3.m_90857_();
        boolean v = active && ModKeyMappings.POWER_SKILL_4.m_90857_();
        boolean g = active && ModKeyMappings.POWER_SKILL_5.m_90857_();
        // Owning a time stop changes slots 2 to 5 from presses into the stopped-time actions
        // below.
        boolean stoppedTimeKeys = active && TheWorldClientData.isLocalTimeStopOwner();
        if (allowPackets && active)
        {
            // Slot 1 fires on the rising edge and carries the camera aim plus an aimed entity id.
            if (z && !skill1WasDown)
                sendStandTeleportSkill();

            // In stopped time, slot 2 becomes a knife hold whose release carries aim, slots 3 and
            // 4 are holds, and slot 5 is a single press.
            if (stoppedTimeKeys)
            {
                sendStoppedTimeKnifeTransition(x, skill2WasDown);
                sendHoldTransitions(3, c, skill3WasDown);
                sendHoldTransitions(4, v, skill4WasDown);
                if (TheWorldClientData.isCounterTimeStop())
                {
                    // For example, the ticker goes 1, 2, 3, resends at 3 and restarts at 0, so a
                    // held rush of rush type 0 is resent every third tick; C wins if both keys are
                    // held.
                    counterRushResendTicker++;
                    if (counterRushResendTicker >= 3)
                    {
                        counterRushResendTicker = 0;
                        // Resend the rush hold every few ticks while its key is still held.
                        if (c && TheWorldClientData.getRushType() == 0)
                            sendStandSkill(3, (byte) 1);
                        else if (v && TheWorldClientData.getRushType() == 0)
                            sendStandSkill(4, (byte) 1);
                    }
                }
                else
                    counterRushResendTicker = 0;
                if (g && !skill5WasDown)
                    sendStandSkill(5, (byte) 0);
            }
            else
            {
                // Outside stopped time, slot 2 is a single press and slots 3 to 5 are holds
                // sending 1 on press and 2 on release.
                if (x && !skill2WasDown)
                    sendStandSkill(2, (byte) 0);
                sendHoldTransitions(3, c, skill3WasDown);
                sendHoldTransitions(4, v, skill4WasDown);
                sendHoldTransitions(5, g, skill5WasDown);
            }
        }
        else if (allowPackets)
        {
            // When inactive, each held slot is released; slot 2 only sends a knife release with
            // aim, and only while this client owns the time stop.
            if (skill2WasDown && TheWorldClientData.isLocalTimeStopOwner())
                sendStoppedTimeKnifeRelease();
            if (skill3WasDown) sendStandSkill(3, (byte) 2);
            if (skill4WasDown) sendStandSkill(4, (byte) 2);
            // Slot 5 is only released here when not owning the time stop.
            if (skill5WasDown && !TheWorldClientData.isLocalTimeStopOwner())
                sendStandSkill(5, (byte) 2);
        }
        // Stored after any packets, so when inactive every flag becomes false and the releases
        // above are not repeated next tick.
        skill1WasDown = z;
        skill2WasDown = x;
        skill3WasDown = c;
        skill4WasDown = v;
        skill5WasDown = g;
    }

    private static void updateTuskSkillKeys(boolean active, boolean allowPackets)
    {
        // During herbal tea, every held slot flag is cleared without any release being sent, and
        // lastTuskAct and the bridge flag are left as they were.
        if (TuskHerbalTeaClientState.isLocalActive() || TuskClientData.isHerbalTeaSkillLocked())
        {
            Arrays.fill(tuskSkillWasDown, false);
            tuskAimUpdateTicker = 0;
            return;
        }
        int currentAct = TuskClientData.getCurrentAct();
        boolean localAct4V = TuskAct4VTimeStopClientData.isLocalOwner();
        // Read even while inactive, so the bridge checks below follow the physical Z key.
        boolean physicalZDown = ModKeyMappings.POWER_SKILL_1.m_90857_();
        // For example, lastTuskAct 3, slot 1 held last tick, current act 4 and Z still down marks
        // this Z hold as bridged.
        boolean evolvedFromHeldAct3Z = currentAct == 4 && lastTuskAct == 3
                && tuskSkillWasDown[1] && physicalZDown;
        // Covers Act 4V ownership reaching the client while the act still reads 3, with Z held the
        // same way.
        boolean ownerSyncReachedBeforeActSync = currentAct == 3 && localAct4V
                && tuskSkillWasDown[1] && physicalZDown;
        if (evolvedFromHeldAct3Z || ownerSyncReachedBeforeActSync)
        {
            act3ZAct4VBridgeInput = true;
            VampireClientData.beginAct4VSkillHudSuppression();
        }
        TuskStandEntity localTuskStand = StandClientState.getLocalStand() instanceof TuskStandEntity tusk
                ? tusk : null;
        // With a local Tusk entity, the summon lock comes from its summon presentation; without
        // one, from the synced flag.
        boolean summonLocked = localTuskStand != null
                ? TuskAct1SummonVfx.isPresentationActive(localTuskStand)
                : TuskClientData.isSummonSkillLocked();
        boolean act4XLocked = TuskClientData.isAct4XSkillLocked();
        boolean act4VLocked = localAct4V || TuskClientData.isAct4VSkillLocked();
        boolean anyExclusiveLock = summonLocked || act4XLocked || act4VLocked;
        // A Z press held across the Act 3 to Act 4V change keeps driving slot 1
        // until it is physically released.
        boolean bridgedAct3Z = act3ZAct4VBridgeInput && physicalZDown;
        // Z is blocked by the Act 4X lock. Under the summon or Act 4V locks only a bridged Z hold
        // passes, so the Act 3 Z press continues into Act 4V.
        boolean zDown = active && !act4XLocked && (!summonLocked && !act4VLocked || bridgedAct3Z)
                && physicalZDown;
        // While Act 4X is locked, only an X press that was already held continues.
        boolean xDown = active && !summonLocked && !act4VLocked
                && (!act4XLocked || tuskSkillWasDown[2])
                && ModKeyMappings.POWER_SKILL_2.m_90857_();
        boolean cDown = active && !anyExclusiveLock && ModKeyMappings.POWER_SKILL_3.m_90857_();
        boolean physicalVDown = ModKeyMappings.POWER_SKILL_4.m_90857_();
        // A held V press may continue through the Act 4V lock, and may also
        // become active while the local player owns the Act 4V time stop.
        boolean continuingAct4VHold = tuskSkillWasDown[4] && physicalVDown;
        boolean rearmingOwnedAct4VHold = localAct4V && physicalVDown;
        // V exists only in Act 4, and the Act 4X lock blocks it in every case.
        boolean vDown = active && currentAct == 4 && !act4XLocked
                && (!summonLocked && !act4VLocked || continuingAct4VHold
                || rearmingOwnedAct4VHold)
                && physicalVDown;
        boolean gDown = active && !anyExclusiveLock && ModKeyMappings.POWER_SKILL_5.m_90857_();
        // Slot 5 is the act switch and is sent only while none of the exclusive locks holds.
        boolean actSwitchLocked = anyExclusiveLock;
        // Act 3 swaps the X and C skill slots.
        boolean swapAct3XAndC = currentAct == 3;
        // Slot positions: index 0 is unused. In Act 3 the X key drives slot 3 and the C key drives
        // slot 2.
        boolean[] down = {false, zDown, swapAct3XAndC ? cDown : xDown,
                swapAct3XAndC ? xDown : cDown, vDown, gDown};
        if (allowPackets)
        {
            // Slots 1 to 4 are holds: each change sends 0 on press or 1 on release, both with aim
            // and palm data.
            for (int slot = 1; slot <= 4; slot++)
            {
                if (down[slot] != tuskSkillWasDown[slot])
                {
                    if (down[slot])
                    {
                        TuskClientData.triggerPress(slot);
                        if (slot == 4 && currentAct == 4)
                            VampireClientData.beginAct4VSkillHudSuppression();
                    }
                    sendTuskSkillWithAim(slot, down[slot]
                            ? (byte) 0
                            : (byte) 1);
                }
            }
            // Slot 5 sends action 2 on the rising edge only, and nothing on release.
            if (down[5] && !tuskSkillWasDown[5] && !actSwitchLocked)
            {
                TuskClientData.triggerPress(5);
                ModNetwork.sendToServer(new C2STuskSkillPacket(5,
                        (byte) 2));
            }

            Minecraft minecraft = Minecraft.m_91087_();
            boolean wormholeActive = minecraft.f_91074_ != null
                    && (TuskWormholeClientState.isActive(minecraft.f_91074_)
                    || TuskWormholeClientState.isAct3HandWormholeActive(minecraft.f_91074_));
            // An active wormhole counts as an aiming skill, so aim updates continue after the
            // skill keys are up.
            boolean aimingSkillHeld = down[1] || down[2] || down[3] || down[4] || wormholeActive;
            if (active && aimingSkillHeld)
            {
                // Aim updates go out every tick while V is held, otherwise every second tick.
                int updateInterval = down[4] ? 1 : 2;
                // For example, with V up the ticker reaches 1 and sends nothing, then reaches 2,
                // sends action 3 with aim on slot 0 and resets.
                if (++tuskAimUpdateTicker >= updateInterval)
                {
                    tuskAimUpdateTicker = 0;
                    sendTuskSkillWithAim(0, (byte) 3);
                }
            }
            else
            {
                tuskAimUpdateTicker = 0;
            }
        }
        // Computed before the copy, because it needs last tick's slot 1 flag.
        boolean releasedBridgedAct3Z = act3ZAct4VBridgeInput
                && tuskSkillWasDown[1] && !physicalZDown;
        System.arraycopy(down, 0, tuskSkillWasDown, 0, down.length);
        if (releasedBridgedAct3Z)
            act3ZAct4VBridgeInput = false;
        // Saved for the next tick's Act 3 to Act 4 comparison.
        lastTuskAct = currentAct;
    }

    /**
     * Without a usable camera ray, the action is sent without aim data.
     */
    private static void sendSpinActionWithAim(byte action)
    {
        AimRay ray = currentCameraAimRay();
        if (ray == null)
            ModNetwork.sendToServer(new C2SSpinActionPacket(action));
        else
            ModNetwork.sendToServer(new C2SSpinActionPacket(action, ray.start(), ray.direction()));
    }

    /**
     * Aim is taken from currentTuskAimRay; with no ray, only slot and action are sent.
     */
    private static void sendTuskSkillWithAim(int slot, byte action)
    {
        Minecraft minecraft = Minecraft.m_91087_();
        AimRay ray = currentTuskAimRay();
        if (ray == null)
        {
            ModNetwork.sendToServer(new C2STuskSkillPacket(slot, action));
            return;
        }
        TuskAct1PalmAnchor.Palms palms;
        if (minecraft.f_91074_ == null)
        {
            palms = null;
        }
        else if (action == 1)
        {
            palms = TuskAct1PalmAnchor.freezeForRelease(minecraft.f_91074_);
        }
        else
        {
            palms = TuskAct1PalmAnchor.getFresh(minecraft.f_91074_);
        }
        // Null palms send null anchor fields. Both trailing floats are read from f_108618_ of
        // f_91074_, or are 0 when it is null.
        ModNetwork.sendToServer(palms == null
                ? new C2STuskSkillPacket(slot, action, ray.start(), ray.direction(), null, null,
                null, null,
                null, null,
                minecraft.f_91074_ == null ? 0.0F : minecraft.f_91074_.f_108618_.f_108567_,
                minecraft.f_91074_ == null ? 0.0F : minecraft.f_91074_.f_108618_.f_108566_)
                : new C2STuskSkillPacket(slot, action, ray.start(), ray.direction(),
                palms.right(), palms.left(),
                        palms.rightArmMidpoint(), palms.rightArmMidpointNormal(),
                palms.leftArmMidpoint(), palms.leftArmMidpointNormal(),
                        palms.rightHead(), palms.rightHeadNormal(),
                        palms.leftHead(), palms.leftHeadNormal(),
                    minecraft.f_91074_ == null ? 0.0F : minecraft.f_91074_.f_108618_.f_108567_,
                    minecraft.f_91074_ == null ? 0.0F : minecraft.f_91074_.f_108618_.f_108566_));
    }

    /**
     * Returns null when the camera is missing or its m_90593_ check fails, so callers send their
     * packet without aim.
     */
    private static AimRay currentCameraAimRay()
    {
        Minecraft minecraft = Minecraft.m_91087_();
        Camera camera = minecraft.f_91063_.m_109153_();
        if (camera == null || !camera.m_90593_())
            return null;
        Vector3f look = camera.m_253058_();
        Vec3 direction = new Vec3(look.x(), look.y(), look.z());
        // A near-zero look vector falls back to the vector from f_91074_. The returned direction
        // is normalized.
        if (direction.m_82556_() < 1.0E-6)
        {
            if (minecraft.f_91074_ == null)
                return null;
            direction = minecraft.f_91074_.m_20252_(1.0F);
        }
        return new AimRay(camera.m_90583_(), direction.m_82541_());
    }

    private static AimRay currentTuskAimRay()
    {
        Minecraft minecraft = Minecraft.m_91087_();
        // While this client owns Act 4V and the intro cutscene camera is active, the ray starts at
        // the shoulder camera target for the entity's yaw and pitch, not at the camera.
        if (minecraft.f_91074_ != null && TuskAct4VTimeStopClientData.isLocalOwner()
                && TuskAct4VIntroCutsceneCamera.isActive())
        {
            float yaw = minecraft.f_91074_.m_146908_();
            float pitch = minecraft.f_91074_.m_146909_();
            Vec3 start = CombatShoulderCamera.computeCameraTargetForView(
                    minecraft, yaw, pitch, minecraft.m_91296_());
            Vec3 direction = Vec3.m_82498_(pitch, yaw);
            // A null start or a near-zero direction falls through to the camera ray.
            if (start != null && direction.m_82556_() > 1.0E-6)
                return new AimRay(start, direction.m_82541_());
        }
        return currentCameraAimRay();
    }

    private record AimRay(Vec3 start, Vec3 direction) {}

    /**
     * True if any of slots 1 to 5 was down last tick.
     */
    private static boolean hasHeldTuskSkill()
    {
        for (int slot = 1; slot <= 5; slot++)
            if (tuskSkillWasDown[slot]) return true;
        return false;
    }

    /**
     * Combines the herbal tea, Act 4V ownership, Act 4X and Act 4V locks with the summon lock, the
     * last one chosen the same way as in updateTuskSkillKeys.
     */
    private static boolean isLocalTuskActionLocked()
    {
        if (TuskHerbalTeaClientState.isLocalActive()
                || TuskClientData.isHerbalTeaSkillLocked()
                || TuskAct4VTimeStopClientData.isLocalOwner()
                || TuskClientData.isAct4XSkillLocked()
                || TuskClientData.isAct4VSkillLocked())
            return true;
        return StandClientState.getLocalStand() instanceof TuskStandEntity tusk
                ? TuskAct1SummonVfx.isPresentationActive(tusk)
                : TuskClientData.isSummonSkillLocked();
    }

    private static void sendHoldTransitions(int slot, boolean down, boolean wasDown)
    {
        // For example, down true and wasDown false sends 1 (hold start), and the reverse sends 2;
        // no change sends nothing.
        if (down == wasDown) return;
        sendStandSkill(slot, down ? (byte) 1 : (byte) 2);
    }

    private static void sendStoppedTimeKnifeTransition(boolean down, boolean wasDown)
    {
        if (down == wasDown) return;
        // A knife press starts a plain hold, and its release goes through
        // sendStoppedTimeKnifeRelease so it carries aim.
        if (down)
            sendStandSkill(2, (byte) 1);
        else
            sendStoppedTimeKnifeRelease();
    }

    private static void sendStoppedTimeKnifeRelease()
    {
        Minecraft minecraft = Minecraft.m_91087_();
        Camera camera = minecraft.f_91063_.m_109153_();
        // With no usable camera, the knife is released through sendStandSkill without aim.
        if (camera == null || !camera.m_90593_())
        {
            sendStandSkill(2, (byte) 2);
            return;
        }
        Vector3f look = camera.m_253058_();
        Vec3 direction = new Vec3(look.x(), look.y(), look.z());
        // A near-zero look vector falls back to the vector from f_91074_, or to +Z if that is
        // null; the sent direction is normalized and the entity id is -1.
        if (direction.m_82556_() < 1.0E-6)
            direction = minecraft.f_91074_ == null ? new Vec3(0.0D, 0.0D, 1.0D)
                    : minecraft.f_91074_.m_20252_(1.0F);
        // The local hold is stopped before the packet, matching what sendStandSkill does for
        // action 2.
        TheWorldClientData.stopSkillHold(2);
        ModNetwork.sendToServer(new C2STheWorldSkillPacket(2, (byte) 2,
                camera.m_90583_(), direction.m_82541_(), -1));
    }

    private static void sendStandTeleportSkill()
    {
        Minecraft minecraft = Minecraft.m_91087_();
        Camera camera = minecraft.f_91063_.m_109153_();
        // With no usable camera, the teleport is sent through sendStandSkill as a plain press
        // without aim or target.
        if (camera == null || !camera.m_90593_())
        {
            sendStandSkill(1, (byte) 0);
            return;
        }
        Vector3f look = camera.m_253058_();
        Vec3 direction = new Vec3(look.x(), look.y(), look.z());
        if (direction.m_82556_() < 1.0E-6)
            direction = minecraft.f_91074_ == null ? new Vec3(0.0D, 0.0D, 1.0D)
                    : minecraft.f_91074_.m_20252_(1.0F);

        Vec3 start = camera.m_90583_();
        Vec3 normalizedDirection = direction.m_82541_();
        // The entity search uses the same start and normalized direction that go into the packet.
        int aimedEntityId = findTeleportCrosshairEntityId(
                minecraft, start, normalizedDirection);
        TheWorldClientData.triggerSkillPress(1);
        ModNetwork.sendToServer(new C2STheWorldSkillPacket(
                1, (byte) 0, start, normalizedDirection, aimedEntityId));
    }

    /**
     * Returns the id of the nearest living entity hit by the aim ray before any
     * block, ignoring the local player and its own Stand, or -1 if there is none.
     */
    private static int findTeleportCrosshairEntityId(Minecraft minecraft, Vec3 start,
            Vec3 direction)
    {
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null)
            return -1;
        // Entities are searched up to 54 blocks along the ray.
        final double maximumDistance = 54.0D;
        Vec3 end = start.m_82549_(direction.m_82490_(maximumDistance));
        BlockHitResult blockHit = minecraft.f_91073_.m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.f_91074_));
        // A block hit shortens the limit; for example, a block 10 blocks away limits candidates to
        // a squared distance of 100, so entities behind it are ignored.
        double maximumDistanceSqr = blockHit.m_6662_() == HitResult.Type.MISS
                ? maximumDistance * maximumDistance
                : start.m_82557_(blockHit.m_82450_());
        // The search box spans the ray and is grown by 1.25 on each side, so entities just off a
        // diagonal ray are still gathered.
        AABB search = new AABB(start, end).m_82400_(1.25D);
        LivingEntity closest = null;
        double closestDistanceSqr = maximumDistanceSqr;
        for (LivingEntity candidate : minecraft.f_91073_.m_6443_(
                LivingEntity.class, search,
                living -> living != minecraft.f_91074_
                        && living.m_6084_()
                        && !living.m_5833_()
                        && !(living instanceof AbstractStandEntity stand
                        && stand.getOwnerUuid().map(minecraft.f_91074_.m_20148_()::equals)
                        .orElse(false)))) {
            // Each hitbox is grown by 0.075, which makes a ray grazing its edge still count as a
            // hit.
            AABB hitbox = candidate.m_20191_().m_82400_(0.075D);
            Optional<Vec3> intersection = hitbox.m_82371_(start, end);
            double distanceSqr;
            // A start point inside a hitbox counts as distance 0, so that entity wins unless a
            // later one also has distance 0.
            if (hitbox.m_82390_(start)) {
                distanceSqr = 0.0D;
            } else if (intersection.isPresent()) {
                distanceSqr = start.m_82557_(intersection.get());
            } else {
                continue;
            }
            // Using <= means that on equal distances the later candidate in the list replaces the
            // earlier one.
            if (distanceSqr <= closestDistanceSqr) {
                closest = candidate;
                closestDistanceSqr = distanceSqr;
            }
        }
        return closest == null ? -1 : closest.m_19879_();
    }

    private static void sendStandSkill(int slot, byte action)
    {
        // Mirror the hold/press state locally before sending it to the server.
        if (action == 1)
            TheWorldClientData.startSkillHold(slot);
        else if (action == 2)
            TheWorldClientData.stopSkillHold(slot);
        else
            TheWorldClientData.triggerSkillPress(slot);
        // Sent after the local update, so local hold state changes in the same tick as the packet.
        ModNetwork.sendToServer(new C2STheWorldSkillPacket(slot, action));
    }

    /**
     * Drains all five skill keys, which stand and spin read as held keys and vampires as clicks.
     */
    private static void discardQueuedVampireSkillClicks()
    {
        discardClicks(ModKeyMappings.POWER_SKILL_1);
        discardClicks(ModKeyMappings.POWER_SKILL_2);
        discardClicks(ModKeyMappings.POWER_SKILL_3);
        discardClicks(ModKeyMappings.POWER_SKILL_4);
        discardClicks(ModKeyMappings.POWER_SKILL_5);
    }

    private static void discardClicks(KeyMapping keyMapping)
    {
        while (keyMapping.m_90859_())
        {
            // Drop queued presses.
        }
    }

    /**
     * Each queued click triggers the local press and one cast packet.
     */
    private static void sendVampireSkillClicks(KeyMapping keyMapping, int slot)
    {
        while (keyMapping.m_90859_())
        {
            VampireClientData.triggerSkillPress(slot);
            ModNetwork.sendToServer(new C2SVampireSkillCastPacket(slot));
        }
    }

    /**
     * Releases the vanilla movement keys together with attack and use.
     */
    private static void lockVanillaGameplayKeys(Minecraft minecraft)
    {
        lockVanillaMovementKeys(minecraft);
        minecraft.f_91066_.f_92096_.m_7249_(false);
        minecraft.f_91066_.f_92095_.m_7249_(false);
    }

    /**
     * Sets seven vanilla key mappings to up; it runs each tick a lock holds, so they stay up for
     * its whole length.
     */
    private static void lockVanillaMovementKeys(Minecraft minecraft)
    {
        minecraft.f_91066_.f_92085_.m_7249_(false);
        minecraft.f_91066_.f_92087_.m_7249_(false);
        minecraft.f_91066_.f_92086_.m_7249_(false);
        minecraft.f_91066_.f_92088_.m_7249_(false);
        minecraft.f_91066_.f_92089_.m_7249_(false);
        minecraft.f_91066_.f_92091_.m_7249_(false);
        minecraft.f_91066_.f_92090_.m_7249_(false);
    }

    /**
     * Clears the edge flags and counters without sending releases, and sets lastTuskAct back to
     * -1.
     */
    private static void resetLocalInputs()
    {
        standGuardWasDown = false;
        standAttackWasDown = false;
        skill1WasDown = false;
        skill2WasDown = false;
        skill3WasDown = false;
        skill4WasDown = false;
        skill5WasDown = false;
        spinChargeWasDown = false;
        spinThrowWasDown = false;
        spinPrecisionWasDown = false;
        spinGoldenWasDown = false;
        Arrays.fill(tuskSkillWasDown, false);
        act3ZAct4VBridgeInput = false;
        lastTuskAct = -1;
        tuskAimUpdateTicker = 0;
        pendingStandSummonInputTicks = 0;
        counterTimeStopWasActive = false;
        counterRushResendTicker = 0;
    }

    /**
     * HIGHEST priority lets this cancel attack and use interactions before normal-priority
     * handlers see them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackInput(InputEvent.InteractionKeyMappingTriggered event)
    {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91080_ != null)
            return;

        // The item use sequences, weak ultimate and the Act 4V, herbal tea and The World locks
        // cancel both attack and use interactions.
        if (StoneMaskUseSequence.isActive()
                || StandArrowUseSequence.isActive()
                || (VampireWeakUltimateClientEffects.isLocalInputLocked()))
        {
            cancelAttack(event);
            return;
        }
        if (TuskAct4VHitClientState.isLocalSequenceActorLocked()
                || TuskHerbalTeaClientState.isLocalActive()
                || (TheWorldClientData.isInputLocked()))
        {
            cancelAttack(event);
            return;
        }
        if (TuskAct4VTimeStopClientData.isLocalOwner())
        {
            cancelAttack(event);
            return;
        }

        // Past the locks, only attacks are handled, and use interactions go on as normal.
        if (!event.isAttack())
            return;

        // With stand input available in combat mode, the vanilla attack is replaced by a single
        // stand attack. The flag blocks a second send here and in updateStandBasicAttack until the
        // attack key is seen up.
        if (StandClientState.hasLocalStand() || pendingStandSummonInputTicks > 0)
        {
            if (VampireClientData.isCombatMode())
            {
                cancelAttack(event);
                if (!standAttackWasDown)
                    ModNetwork.sendToServer(new C2SStandAttackPacket());
                standAttackWasDown = true;
            }
            // Outside combat mode, a stand user's attack goes through unchanged.
            return;
        }

        if (!VampireClientData.shouldInterceptAttack())
            return;

        // Only when the vampire data asks for it is the vanilla attack replaced by a vampire basic
        // attack, sent once per interaction.
        cancelAttack(event);
        ModNetwork.sendToServer(new C2SVampireBasicAttackPacket());
    }

    private static void cancelAttack(InputEvent.InteractionKeyMappingTriggered event)
    {
        // The swing is suppressed in all cases, and the event is canceled only if it is
        // cancelable.
        event.setSwingHand(false);
        if (event.isCancelable())
            event.setCanceled(true);
    }
}
