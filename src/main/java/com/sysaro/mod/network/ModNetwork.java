/*
 * Defines one Forge SimpleChannel for the mod, registers every message type on it, and provides
 * static helpers that build client-bound packets from server-side player, stand and vampire state.
 * Each helper chooses its recipients in one of four ways: a single player (PLAYER), the entity
 * plus every client tracking it (TRACKING_ENTITY_AND_SELF), every client within a radius of a
 * point (NEAR), or a loop over the level's players with an optional distance filter. The only
 * shared state is CHANNEL and the packetId counter that register consumes. register has to run
 * before the helpers send, so that each message class already has its id on both sides.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.theworld.TheWorldRoadRollerMotion;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ModNetwork {
    /**
     * Both acceptance predicates below compare against this exact string. A peer that reports any
     * other value fails the check, so the value has to change whenever message ids or wire formats
     * change.
     */
    private static final String PROTOCOL_VERSION = "35";

    /**
     * The first lambda supplies the version this side advertises. The next two decide whether a
     * version reported by a client or by a server is accepted, and here that means exact string
     * equality only.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("jojo", "main"),
        () -> PROTOCOL_VERSION,
        clientVersion -> PROTOCOL_VERSION.equals(clientVersion),
        serverVersion -> PROTOCOL_VERSION.equals(serverVersion)
    );

    /**
     * Read and advanced only by nextId. The value it holds at each registerMessage call becomes
     * that message's discriminator on the wire, so every id depends purely on the position of the
     * call in register.
     */
    private static int packetId = 0;

    /**
     * Holds only static members, so no instance is ever created.
     */
    private ModNetwork() {
    }

    /**
     * Registers 45 message types and gives them ids 0 to 44 in the order written. Client and
     * server run the same sequence, and that is what makes the ids agree. Inserting, removing or
     * reordering an entry shifts the id of every entry after it. packetId is never reset, so a
     * second call would keep counting from 45.
     */
    public static void register() {
        // Id 0. Each entry pairs a class with its encode, decode and handle references. The
        // Optional direction limits this message to client-to-server traffic, which is the path
        // sendToServer uses.
        CHANNEL.registerMessage(
            nextId(),
            C2SPlayerAnimationStatePacket.class,
            C2SPlayerAnimationStatePacket::encode,
            C2SPlayerAnimationStatePacket::decode,
            C2SPlayerAnimationStatePacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
            nextId(),
            C2SSpinActionPacket.class,
            C2SSpinActionPacket::encode,
            C2SSpinActionPacket::decode,
            C2SSpinActionPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
            nextId(),
            C2SSpinBookPagePacket.class,
            C2SSpinBookPagePacket::encode,
            C2SSpinBookPagePacket::decode,
            C2SSpinBookPagePacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        // Id 3. Like the three entries before it, this is client-bound to server, which the
        // PLAY_TO_SERVER direction enforces.
        CHANNEL.registerMessage(
            nextId(),
            C2SSpinHorseInputPacket.class,
            C2SSpinHorseInputPacket::encode,
            C2SSpinHorseInputPacket::decode,
            C2SSpinHorseInputPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        // Id 4, the first client-bound entry. From here on, S2C classes are produced by the send
        // helpers further down, and the direction changes to PLAY_TO_CLIENT.
        CHANNEL.registerMessage(
            nextId(),
            S2CSyncSpinDataPacket.class,
            S2CSyncSpinDataPacket::encode,
            S2CSyncSpinDataPacket::decode,
            S2CSyncSpinDataPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // Id 5. createSpinPresentation builds instances of this class and sends them both to a
        // single recipient and to tracking clients.
        CHANNEL.registerMessage(
            nextId(),
            S2CSpinPlayerPresentationPacket.class,
            S2CSpinPlayerPresentationPacket::encode,
            S2CSpinPlayerPresentationPacket::decode,
            S2CSpinPlayerPresentationPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2COpenSpinLessonBookPacket.class,
            S2COpenSpinLessonBookPacket::encode,
            S2COpenSpinLessonBookPacket::decode,
            S2COpenSpinLessonBookPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CSpinCorpseBindingPacket.class,
            S2CSpinCorpseBindingPacket::encode,
            S2CSpinCorpseBindingPacket::decode,
            S2CSpinCorpseBindingPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // Id 8. sendTuskSync fills this class, and it is always followed by a presentation
        // refresh.
        CHANNEL.registerMessage(
            nextId(),
            S2CSyncTuskDataPacket.class,
            S2CSyncTuskDataPacket::encode,
            S2CSyncTuskDataPacket::decode,
            S2CSyncTuskDataPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            C2STuskSkillPacket.class,
            C2STuskSkillPacket::encode,
            C2STuskSkillPacket::decode,
            C2STuskSkillPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
            nextId(),
            C2STuskHerbalTeaPacket.class,
            C2STuskHerbalTeaPacket::encode,
            C2STuskHerbalTeaPacket::decode,
            C2STuskHerbalTeaPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CTuskHerbalTeaStatePacket.class,
            S2CTuskHerbalTeaStatePacket::encode,
            S2CTuskHerbalTeaStatePacket::decode,
            S2CTuskHerbalTeaStatePacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CTuskGlideStatePacket.class,
            S2CTuskGlideStatePacket::encode,
            S2CTuskGlideStatePacket::decode,
            S2CTuskGlideStatePacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CTuskWormholeStatePacket.class,
            S2CTuskWormholeStatePacket::encode,
            S2CTuskWormholeStatePacket::decode,
            S2CTuskWormholeStatePacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CTuskAct1ShotVfxPacket.class,
            S2CTuskAct1ShotVfxPacket::encode,
            S2CTuskAct1ShotVfxPacket::decode,
            S2CTuskAct1ShotVfxPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CTuskAct4VTimeStopPacket.class,
            S2CTuskAct4VTimeStopPacket::encode,
            S2CTuskAct4VTimeStopPacket::decode,
            S2CTuskAct4VTimeStopPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CTuskSoundPacket.class,
            S2CTuskSoundPacket::encode,
            S2CTuskSoundPacket::decode,
            S2CTuskSoundPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // Id 17. This begins a group of stand-control messages sent from the client to the server.
        CHANNEL.registerMessage(
            nextId(),
            C2SStandTogglePacket.class,
            C2SStandTogglePacket::encode,
            C2SStandTogglePacket::decode,
            C2SStandTogglePacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
            nextId(),
            C2SStandAttackPacket.class,
            C2SStandAttackPacket::encode,
            C2SStandAttackPacket::decode,
            C2SStandAttackPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
            nextId(),
            C2SStandBarragePacket.class,
            C2SStandBarragePacket::encode,
            C2SStandBarragePacket::decode,
            C2SStandBarragePacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
            nextId(),
            C2SStandGuardPacket.class,
            C2SStandGuardPacket::encode,
            C2SStandGuardPacket::decode,
            C2SStandGuardPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
            nextId(),
            C2STheWorldSkillPacket.class,
            C2STheWorldSkillPacket::encode,
            C2STheWorldSkillPacket::decode,
            C2STheWorldSkillPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        // Id 22. sendTheWorldSync sends this combat packet with the caller's values plus two
        // values derived on the server.
        CHANNEL.registerMessage(
            nextId(),
            S2CTheWorldCombatPacket.class,
            S2CTheWorldCombatPacket::encode,
            S2CTheWorldCombatPacket::decode,
            S2CTheWorldCombatPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // Id 23. createTimeStopAuthority builds it, and both sendTimeStopAuthority overloads send
        // it.
        CHANNEL.registerMessage(
            nextId(),
            S2CTimeStopAuthorityPacket.class,
            S2CTimeStopAuthorityPacket::encode,
            S2CTimeStopAuthorityPacket::decode,
            S2CTimeStopAuthorityPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CTheWorldTimeStopVfxPacket.class,
            S2CTheWorldTimeStopVfxPacket::encode,
            S2CTheWorldTimeStopVfxPacket::decode,
            S2CTheWorldTimeStopVfxPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CRoadRollerCinematicPacket.class,
            S2CRoadRollerCinematicPacket::encode,
            S2CRoadRollerCinematicPacket::decode,
            S2CRoadRollerCinematicPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CTheWorldTeleportVfxPacket.class,
            S2CTheWorldTeleportVfxPacket::encode,
            S2CTheWorldTeleportVfxPacket::decode,
            S2CTheWorldTeleportVfxPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            C2SToggleVampireCombatPacket.class,
            C2SToggleVampireCombatPacket::encode,
            C2SToggleVampireCombatPacket::decode,
            C2SToggleVampireCombatPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
            nextId(),
            C2SVampireBasicAttackPacket.class,
            C2SVampireBasicAttackPacket::encode,
            C2SVampireBasicAttackPacket::decode,
            C2SVampireBasicAttackPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        // Id 29. Ids keep increasing by one per entry, regardless of the direction of neighbouring
        // entries.
        CHANNEL.registerMessage(
            nextId(),
            C2SVampireSkillCastPacket.class,
            C2SVampireSkillCastPacket::encode,
            C2SVampireSkillCastPacket::decode,
            C2SVampireSkillCastPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
            nextId(),
            C2SVampireLaserAimPacket.class,
            C2SVampireLaserAimPacket::encode,
            C2SVampireLaserAimPacket::decode,
            C2SVampireLaserAimPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CSyncVampireDataPacket.class,
            S2CSyncVampireDataPacket::encode,
            S2CSyncVampireDataPacket::decode,
            S2CSyncVampireDataPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CVampireAttackHitboxDebugPacket.class,
            S2CVampireAttackHitboxDebugPacket::encode,
            S2CVampireAttackHitboxDebugPacket::decode,
            S2CVampireAttackHitboxDebugPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // Id 33. sendPlayerAnimationToTracking sends it, identified by entity id and animation
        // name.
        CHANNEL.registerMessage(
            nextId(),
            S2CPlayPlayerAnimationPacket.class,
            S2CPlayPlayerAnimationPacket::encode,
            S2CPlayPlayerAnimationPacket::decode,
            S2CPlayPlayerAnimationPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CTuskAct4VHitSequencePacket.class,
            S2CTuskAct4VHitSequencePacket::encode,
            S2CTuskAct4VHitSequencePacket::decode,
            S2CTuskAct4VHitSequencePacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CVampireStunPacket.class,
            S2CVampireStunPacket::encode,
            S2CVampireStunPacket::decode,
            S2CVampireStunPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CVampireCounterReadyEffectPacket.class,
            S2CVampireCounterReadyEffectPacket::encode,
            S2CVampireCounterReadyEffectPacket::decode,
            S2CVampireCounterReadyEffectPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CVampireFrozenVisualPacket.class,
            S2CVampireFrozenVisualPacket::encode,
            S2CVampireFrozenVisualPacket::decode,
            S2CVampireFrozenVisualPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CVampireFreezerHandEffectPacket.class,
            S2CVampireFreezerHandEffectPacket::encode,
            S2CVampireFreezerHandEffectPacket::decode,
            S2CVampireFreezerHandEffectPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CVampireFreezerPoseLockPacket.class,
            S2CVampireFreezerPoseLockPacket::encode,
            S2CVampireFreezerPoseLockPacket::decode,
            S2CVampireFreezerPoseLockPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CVampireLaserEffectPacket.class,
            S2CVampireLaserEffectPacket::encode,
            S2CVampireLaserEffectPacket::decode,
            S2CVampireLaserEffectPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CVampireLaserAimPacket.class,
            S2CVampireLaserAimPacket::encode,
            S2CVampireLaserAimPacket::decode,
            S2CVampireLaserAimPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CVampireBloodsuckingEffectPacket.class,
            S2CVampireBloodsuckingEffectPacket::encode,
            S2CVampireBloodsuckingEffectPacket::decode,
            S2CVampireBloodsuckingEffectPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
            nextId(),
            S2CVampireWeakUltimatePacket.class,
            S2CVampireWeakUltimatePacket::encode,
            S2CVampireWeakUltimatePacket::decode,
            S2CVampireWeakUltimatePacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // Id 44, the last one handed out. Appending new messages after this entry leaves every
        // existing id unchanged.
        CHANNEL.registerMessage(
            nextId(),
            S2CStandArrowAwakeningVfxPacket.class,
            S2CStandArrowAwakeningVfxPacket::encode,
            S2CStandArrowAwakeningVfxPacket::decode,
            S2CStandArrowAwakeningVfxPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
    }

    /**
     * Client-side path for C2S messages. The object's class must be one registered above, because
     * the channel looks up its id by class before encoding it.
     */
    public static void sendToServer(Object packet) {
        CHANNEL.sendToServer(packet);
    }

    /**
     * Sends the player a complete snapshot of stored spin data and live runtime state, then
     * refreshes the public presentation for that player and for every client tracking them. A null
     * player causes nothing to be sent.
     */
    public static void sendSpinSync(ServerPlayer player) {
        if (player == null) {
            return;
        }
        
        // The argument order has to match the S2CSyncSpinDataPacket constructor. The
        // horse-presence flag and the horse UUID come from the same Optional, so the UUID is null
        // exactly when the flag is false. The visual gauge never goes below the stored gauge:
        // stored 40 with visual 25 sends 40, while visual 60 with stored 40 sends 60.
        CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> player),
            new S2CSyncSpinDataPacket(
                com.sysaro.mod.spin.SpinData.isSpinUser(player),
                com.sysaro.mod.spin.SpinData.hasStartedBook(player),
                com.sysaro.mod.spin.SpinData.getCompletedLessons(player),
                com.sysaro.mod.spin.SpinData.isCorpseLeftArmBound(player),
                com.sysaro.mod.spin.SpinData.hasObservedSunflower(player),
                com.sysaro.mod.spin.SpinData.hasObservedNautilus(player),
                com.sysaro.mod.spin.SpinData.getCompanionHorseUuid(player).isPresent(),
                com.sysaro.mod.spin.SpinData.getCompanionHorseUuid(player).orElse(null),
                com.sysaro.mod.spin.SpinData.hasReadLessonFive(player),
                com.sysaro.mod.spin.SpinData.getHorseStamina(player),
                com.sysaro.mod.spin.SpinData.getSpinGauge(player),
                Math.max(
                    com.sysaro.mod.spin.SpinRuntime.state(player).getSpinVisualGauge(),
                    com.sysaro.mod.spin.SpinData.getSpinGauge(player)
                ),
                com.sysaro.mod.spin.SpinRuntime.state(player).isGoldenRectangleCharging(),
                com.sysaro.mod.spin.SpinRuntime.state(player).isSpinChargeMounted(),
                com.sysaro.mod.spin.SpinRuntime.state(player).isGoldenRectangleReady(),
                com.sysaro.mod.spin.SpinRuntime.state(player).getSpinDecayDelayTicks(),
                com.sysaro.mod.spin.SpinHorseController.isCompleteGoldenRotationActive(player)
            )
        );
        // Runs after the private sync so that tracking clients also see the new gauge and
        // ownership values. Without this call, other clients would keep whatever presentation they
        // last received.
        sendSpinPresentationToTracking(player);
    }

    /**
     * Sends one recipient the presentation of a subject player, who may be someone else. If either
     * player is null, nothing is sent.
     */
    public static void sendSpinPresentation(ServerPlayer recipient, ServerPlayer subject) {
        if (recipient == null || subject == null) {
            return;
        }
        CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> recipient),
            createSpinPresentation(subject)
        );
    }

    /**
     * Sends to the subject's own client and to every client currently tracking the subject, all
     * with the same packet.
     */
    public static void sendSpinPresentationToTracking(ServerPlayer subject) {
        if (subject == null) {
            return;
        }
        CHANNEL.send(
            PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> subject),
            createSpinPresentation(subject)
        );
    }

    /**
     * Builds the public view of a player from these fields: their UUID, the spin-user flag, the
     * stored gauge, a visual gauge that never drops below the stored gauge, Tusk ownership, and an
     * arm flag.
     */
    private static S2CSpinPlayerPresentationPacket createSpinPresentation(ServerPlayer player) {
        int spinGauge = com.sysaro.mod.spin.SpinData.getSpinGauge(player);
        // StandManager returns an Optional. orElse(null) makes a player without a stand compare
        // unequal to TUSK, so tuskOwned is false for that player.
        boolean tuskOwned = com.sysaro.mod.stand.StandManager.getStandType(player).orElse(null)
            == com.sysaro.mod.stand.StandType.TUSK;

        // The last argument is true for every player who does not own Tusk. Only a Tusk owner
        // reports the value from TuskData.isActiveRightArm.
        return new S2CSpinPlayerPresentationPacket(
            player.m_20148_(),
            com.sysaro.mod.spin.SpinData.isSpinUser(player),
            spinGauge,
            Math.max(
                com.sysaro.mod.spin.SpinRuntime.state(player).getSpinVisualGauge(),
                spinGauge
            ),
            tuskOwned,
            !tuskOwned || com.sysaro.mod.stand.tusk.TuskData.isActiveRightArm(player)
        );
    }

    /**
     * Sends the command to open the lesson book together with lesson progress and three
     * observation flags, so this one packet carries everything the book shows.
     */
    public static void sendOpenSpinLessonBook(ServerPlayer player) {
        if (player == null) {
            return;
        }

        CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> player),
            new S2COpenSpinLessonBookPacket(
                com.sysaro.mod.spin.SpinData.getCompletedLessons(player),
                com.sysaro.mod.spin.SpinData.isCorpseLeftArmBound(player),
                com.sysaro.mod.spin.SpinData.hasObservedSunflower(player),
                com.sysaro.mod.spin.SpinData.hasObservedNautilus(player)
            )
        );
    }

    /**
     * The packet has no payload. The arrival of this message type is itself the signal to the
     * player's client.
     */
    public static void sendSpinCorpseBinding(ServerPlayer player) {
        if (player == null) {
            return;
        }

        CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> player),
            new S2CSpinCorpseBindingPacket()
        );
    }

    /**
     * Sends the player their Tusk state. It picks the cooldowns shown for the current act, then
     * refreshes the presentation for trackers.
     */
    public static void sendTuskSync(ServerPlayer player) {
        if (player == null) {
            return;
        }

        // This is the same Optional pattern used in createSpinPresentation. A player with no
        // stand, or with a different stand, gets owned set to false.
        boolean owned = com.sysaro.mod.stand.StandManager.getStandType(player).orElse(null)
            == com.sysaro.mod.stand.StandType.TUSK;
        com.sysaro.mod.stand.tusk.TuskRuntime.State runtime = com.sysaro.mod.stand.tusk.TuskRuntime.state(player);
        int currentAct = com.sysaro.mod.stand.tusk.TuskData.getCurrentAct(player);
        // Acts 2 and 3 show the act-2 primary cooldown, and every other act value shows the act-1
        // primary cooldown. For example, act 4 reports act1PrimaryCooldownTicks.
        int primaryCooldown = currentAct == 2 || currentAct == 3
            ? runtime.act2PrimaryCooldownTicks
            : runtime.act1PrimaryCooldownTicks;
        // Only act 2 uses the act-2 volley cooldown. Act 3 therefore pairs the act-2 primary
        // cooldown with the act-1 volley cooldown.
        int volleyCooldown = currentAct == 2
            ? runtime.act2VolleyCooldownTicks
            : runtime.act1VolleyCooldownTicks;

        // Glide, remote-rush and barrage cooldowns are sent whatever the current act is, along
        // with the skill lock state from TuskCombatHandler.
        CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> player),
            new S2CSyncTuskDataPacket(
                owned,
                com.sysaro.mod.stand.tusk.TuskData.getUnlockedAct(player),
                currentAct,
                com.sysaro.mod.stand.tusk.TuskData.getRightNails(player),
                com.sysaro.mod.stand.tusk.TuskData.getLeftNails(player),
                com.sysaro.mod.stand.tusk.TuskData.isActiveRightArm(player),
                primaryCooldown,
                volleyCooldown,
                runtime.act1GlideCooldownTicks,
                runtime.act4RemoteRushCooldownTicks,
                runtime.act4BarrageCooldownTicks,
                com.sysaro.mod.stand.tusk.TuskCombatHandler.getSkillLockState(player)
            )
        );
        // The presentation packet includes Tusk ownership and the active arm, so a change here
        // also has to reach clients tracking the player.
        sendSpinPresentationToTracking(player);
    }

    /**
     * The caller supplies every combat value. This method adds only two derived fields before
     * sending: whether the recipient owns the active time stop, and the entity id of the owner's
     * stand.
     */
    public static void sendTheWorldSync(
        ServerPlayer player,
        int[] cooldownTicks,
        int[] cooldownTotalTicks,
        boolean standOwned,
        boolean timeStopCharging,
        int timeStopChargeTicks,
        boolean knifeCharging,
        int knifeChargeTicks,
        int counterReadyTicks,
        int rushType,
        boolean timeStopActive,
        boolean counterTimeStop,
        UUID timeStopOwner,
        int timeStopRemainingTicks,
        int timeStopTotalTicks
    ) {
        if (player == null) {
            return;
        }

        // True only when a stop is active, its owner is known, and that owner UUID equals the
        // recipient's own m_20148_ value. An inactive stop makes the flag false even if an owner
        // UUID is still passed.
        boolean localPlayerIsTimeStopOwner = timeStopActive
            && timeStopOwner != null
            && timeStopOwner.equals(player.m_20148_());
        // Stays at -1 unless a usable stand is found, so clients can treat a negative id as
        // meaning there is no stand.
        int timeStopOwnerStandEntityId = -1;
        if (timeStopActive && timeStopOwner != null) {
            // Looks for the owner through the recipient's own level only. If the owner is in
            // another level, the lookup finds nothing and the id stays -1.
            net.minecraft.world.entity.player.Player foundOwner =
                player.m_284548_().m_46003_(timeStopOwner);
            // The pattern match rejects both a null result and a player that is not a
            // ServerPlayer.
            if (foundOwner instanceof ServerPlayer ownerPlayer) {
                com.sysaro.mod.stand.entity.AbstractStandEntity ownerStand =
                    StandManager.findOwnedStand(ownerPlayer);
                // The stand id is used only when m_6084_ is true and m_213877_ is false. Any other
                // combination leaves -1.
                if (ownerStand != null && ownerStand.m_6084_() && !ownerStand.m_213877_()) {
                    timeStopOwnerStandEntityId = ownerStand.m_19879_();
                }
            }
        }

        CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> player),
            new S2CTheWorldCombatPacket(
                cooldownTicks,
                cooldownTotalTicks,
                standOwned,
                timeStopCharging,
                timeStopChargeTicks,
                knifeCharging,
                knifeChargeTicks,
                counterReadyTicks,
                rushType,
                timeStopActive,
                counterTimeStop,
                timeStopOwner,
                localPlayerIsTimeStopOwner,
                timeStopOwnerStandEntityId,
                timeStopRemainingTicks,
                timeStopTotalTicks
            )
        );
    }

    /**
     * Builds one packet and sends that same instance to each player in the level's m_6907_
     * collection, so every client in the level receives identical authority data.
     */
    public static void sendTimeStopAuthority(ServerLevel level) {
        if (level == null) {
            return;
        }

        S2CTimeStopAuthorityPacket packet = createTimeStopAuthority(level);
        for (ServerPlayer player : level.m_6907_()) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    /**
     * Single-recipient form, for example to bring one client up to date. The authority data is
     * taken from the recipient's own level.
     */
    public static void sendTimeStopAuthority(ServerPlayer recipient) {
        if (recipient == null) {
            return;
        }

        CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> recipient),
            createTimeStopAuthority(recipient.m_284548_())
        );
    }

    /**
     * Reads the time-stop state for the level from TheWorldTimeStopManager and resolves the
     * owner's entity id and stand id for the client.
     */
    private static S2CTimeStopAuthorityPacket createTimeStopAuthority(ServerLevel level) {
        boolean active = com.sysaro.mod.stand.theworld.TheWorldTimeStopManager.isActive(level);
        UUID ownerUuid = com.sysaro.mod.stand.theworld.TheWorldTimeStopManager.getOwner(level);
        int ownerEntityId = -1;
        int ownerStandEntityId = -1;
        // Both ids stay -1 when no stop is active or no owner UUID is stored. The owner id is
        // filled in as soon as the owner is found as a ServerPlayer, even if the stand check below
        // fails.
        if (active && ownerUuid != null) {
            net.minecraft.world.entity.player.Player found = level.m_46003_(ownerUuid);
            if (found instanceof ServerPlayer owner) {
                ownerEntityId = owner.m_19879_();
                com.sysaro.mod.stand.entity.AbstractStandEntity stand =
                    StandManager.findOwnedStand(owner);
                // This is the same stand check as in sendTheWorldSync, so both packets agree on
                // when a stand counts as present.
                if (stand != null && stand.m_6084_() && !stand.m_213877_()) {
                    ownerStandEntityId = stand.m_19879_();
                }
            }
        }
        return new S2CTimeStopAuthorityPacket(active, ownerUuid, ownerEntityId, ownerStandEntityId);
    }

    /**
     * Broadcasts the time-stop effect to every player in the caster's level, without any distance
     * limit. All recipients get the same seed, origin and yaw.
     */
    public static void sendTheWorldTimeStopVfx(
        ServerPlayer caster,
        boolean longCast,
        int stoppedDurationTicks
    ) {
        if (caster == null) {
            return;
        }

        com.sysaro.mod.stand.entity.AbstractStandEntity stand = StandManager.findOwnedStand(caster);
        // Uses -1 when the caster has no stand.
        int standEntityId = stand == null ? -1 : stand.m_19879_();
        Vec3 origin = caster.m_20182_();
        // XORs the two halves of the caster's UUID with the level's m_46467_ value. For example,
        // halves 0x10 and 0x03 with a value of 5 give 0x13 ^ 5 = 0x16, which is 22. Every
        // recipient gets the same seed, and a different caster or a different m_46467_ value
        // changes it.
        long seed = caster.m_20148_().getMostSignificantBits()
            ^ caster.m_20148_().getLeastSignificantBits()
            ^ caster.m_284548_().m_46467_();

        // The duration is raised to at least 1, so 0 or a negative value is sent as 1. The origin
        // is copied component by component from the caster's m_20182_ vector.
        S2CTheWorldTimeStopVfxPacket packet = new S2CTheWorldTimeStopVfxPacket(
            caster.m_19879_(),
            standEntityId,
            longCast,
            Math.max(1, stoppedDurationTicks),
            origin.f_82479_,
            origin.f_82480_,
            origin.f_82481_,
            caster.m_146908_(),
            seed
        );

        for (ServerPlayer player : caster.m_284548_().m_6907_()) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    /**
     * Starts the road-roller cinematic on one recipient's client. The caster is identified by
     * UUID, and the motion plan and sequence age are passed on unchanged. If recipient, caster or
     * plan is null, nothing is sent.
     */
    public static void sendRoadRollerCinematicStart(
        ServerPlayer recipient,
        ServerPlayer caster,
        TheWorldRoadRollerMotion.MotionPlan plan,
        int sequenceAge
    ) {
        if (recipient == null || caster == null || plan == null) {
            return;
        }
        CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> recipient),
            S2CRoadRollerCinematicPacket.start(caster.m_20148_(), plan, sequenceAge)
        );
    }

    /**
     * Needs only the caster's UUID, so it can be sent without a ServerPlayer for the caster.
     */
    public static void sendRoadRollerCinematicStop(ServerPlayer recipient, UUID casterUuid) {
        if (recipient == null || casterUuid == null) {
            return;
        }
        CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> recipient),
            S2CRoadRollerCinematicPacket.stop(casterUuid)
        );
    }

    /**
     * The packet has no payload. Only the player whose client should show the effect receives it.
     */
    public static void sendTheWorldTeleportVfx(ServerPlayer player) {
        if (player == null) {
            return;
        }

        CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> player),
            new S2CTheWorldTeleportVfxPacket()
        );
    }

    /**
     * Fills two six-element arrays indexed by slot.index(), one with remaining cooldowns and one
     * with full cooldowns, then sends them with the basic vampire state. Each slot's index must
     * lie between 0 and 5, or the array write throws.
     */
    public static void sendVampireSync(ServerPlayer player) {
        int[] cooldownTicks = new int[6];
        int[] cooldownTotalTicks = new int[6];

        for (com.sysaro.mod.vampire.skill.VampireSkillSlot slot : com.sysaro.mod.vampire.skill.VampireSkillSlot.values()) {
            cooldownTicks[slot.index()] = com.sysaro.mod.vampire.skill.VampireSkillRuntime.getCooldown(player, slot);
            com.sysaro.mod.vampire.skill.VampireSkill skill =
                com.sysaro.mod.vampire.skill.VampireSkillRegistry.get(slot);
            // A slot with no registered skill reports a total of 0, and a negative skill cooldown
            // is clamped to 0.
            cooldownTotalTicks[slot.index()] = skill == null ? 0 : Math.max(0, skill.cooldownTicks());
        }

        CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> player),
            new S2CSyncVampireDataPacket(
                com.sysaro.mod.vampire.VampireData.isVampire(player),
                com.sysaro.mod.vampire.VampireData.isCombatMode(player),
                com.sysaro.mod.vampire.VampireData.getComboIndex(player),
                com.sysaro.mod.vampire.VampireData.getAttackCooldown(player),
                com.sysaro.mod.vampire.VampireData.getAttackMoveLockTicks(player),
                cooldownTicks,
                cooldownTotalTicks
            )
        );
    }

    /**
     * Sends the attack box and the finisher flag to the attacker and its trackers. If either the
     * entity or the box is null, nothing is sent.
     */
    public static void sendVampireAttackHitboxDebugToTracking(
        Entity entity,
        net.minecraft.world.phys.AABB box,
        boolean finisher
    ) {
        if (entity == null || box == null) {
            return;
        }
        CHANNEL.send(
            PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
            new S2CVampireAttackHitboxDebugPacket(box, finisher, 4)
        );
    }

    /**
     * The animation is identified by the entity's m_19879_ id and the animation name string, and
     * goes to the entity's own client and to trackers.
     */
    public static void sendPlayerAnimationToTracking(Entity entity, String animationName) {
        CHANNEL.send(
            PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
            new S2CPlayPlayerAnimationPacket(entity.m_19879_(), animationName)
        );
    }

    /**
     * Sends the Act 4 hit sequence. Only the owner is required; victim, stand and hole may each be
     * absent.
     */
    public static void sendTuskAct4VHitSequenceToTracking(
        Entity owner,
        Entity victim,
        Entity stand,
        Entity hole,
        int durationTicks
    ) {
        if (owner == null) {
            return;
        }
        // An absent entity is encoded as id -1. A missing victim also sends a zero position and
        // zero rotation, and a negative duration is sent as 0.
        S2CTuskAct4VHitSequencePacket packet = new S2CTuskAct4VHitSequencePacket(
            owner.m_19879_(),
            victim == null ? -1 : victim.m_19879_(),
            stand == null ? -1 : stand.m_19879_(),
            hole == null ? -1 : hole.m_19879_(),
            Math.max(0, durationTicks),
            owner.m_9236_().m_46467_(),
            victim == null ? 0.0D : victim.m_20185_(),
            victim == null ? 0.0D : victim.m_20186_(),
            victim == null ? 0.0D : victim.m_20189_(),
            victim == null ? 0.0F : victim.m_146908_(),
            victim == null ? 0.0F : victim.m_146909_()
        );

        // In a ServerLevel the recipients are chosen by hand with a fixed radius. Anywhere else,
        // the method falls back to the owner's trackers.
        if (owner.m_9236_() instanceof ServerLevel serverLevel) {
            // The squared radius is 192 × 192 = 36864, so it can be compared directly with a
            // squared distance without taking a root.
            final double radiusSqr = 192.0D * 192.0D;
            UUID ownerUuid = owner.m_20148_();
            // Only a victim that is a ServerPlayer gets forced delivery. Any other kind of victim
            // has no client of its own.
            UUID victimUuid = victim instanceof ServerPlayer serverVictim ? serverVictim.m_20148_() : null;
            // The owner and a player victim always receive the sequence, others only within range
            for (ServerPlayer recipient : serverLevel.m_6907_()) {
                boolean forcedActor = recipient.m_20148_().equals(ownerUuid)
                    || victimUuid != null && recipient.m_20148_().equals(victimUuid);
                // A recipient who is not forced and whose m_20280_ value to the owner is larger
                // than 36864 is skipped. A value of 40000, for instance, is skipped.
                if (!forcedActor && recipient.m_20280_(owner) > radiusSqr) {
                    continue;
                }
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), packet);
            }
        } else {
            CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> owner),
                packet
            );
        }
    }

    /**
     * Sends the active flag and duration, with a negative duration sent as 0, to the player and
     * their trackers.
     */
    public static void sendTuskHerbalTeaStateToTracking(Entity player, boolean active, int durationTicks) {
        if (player == null) {
            return;
        }
        CHANNEL.send(
            PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
            new S2CTuskHerbalTeaStatePacket(player.m_19879_(), active, Math.max(0, durationTicks))
        );
    }

    /**
     * Sends glide state to the player and their trackers. Any null vector is replaced with
     * Vec3.f_82478_, so the packet always has three vectors to encode.
     */
    public static void sendTuskGlideStateToTracking(
        Entity player,
        boolean active,
        Vec3 normal,
        Vec3 direction,
        Vec3 velocity
    ) {
        if (player == null) {
            return;
        }
        CHANNEL.send(
            PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
            new S2CTuskGlideStatePacket(
                player.m_19879_(),
                active,
                normal == null ? Vec3.f_82478_ : normal,
                direction == null ? Vec3.f_82478_ : direction,
                velocity == null ? Vec3.f_82478_ : velocity
            )
        );
    }

    /**
     * A null surface normal is sent as (0, 1, 0). targetId is passed through without any check.
     */
    public static void sendTuskWormholeStateToTracking(
        Entity player,
        boolean active,
        Vec3 surfaceNormal,
        int targetId
    ) {
        if (player == null) {
            return;
        }
        CHANNEL.send(
            PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
            new S2CTuskWormholeStatePacket(
                player.m_19879_(),
                active,
                surfaceNormal == null ? new Vec3(0.0D, 1.0D, 0.0D) : surfaceNormal,
                targetId
            )
        );
    }

    /**
     * The player only decides who receives the packet; the packet itself carries just the origin,
     * target, palette and sphere scale. If player, origin or target is null, nothing is sent.
     */
    public static void sendTuskAct1ShotVfxToTracking(
        Entity player,
        Vec3 origin,
        Vec3 target,
        boolean bluePalette,
        float originSphereScale
    ) {
        if (player == null || origin == null || target == null) {
            return;
        }
        CHANNEL.send(
            PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
            new S2CTuskAct1ShotVfxPacket(origin, target, bluePalette, originSphereScale)
        );
    }

    /**
     * Level-wide form: one packet goes to each player in the level. The owner and horse UUIDs are
     * passed through as given, including null.
     */
    public static void sendTuskAct4VTimeStop(
        ServerLevel level,
        boolean active,
        UUID ownerUuid,
        UUID horseUuid
    ) {
        if (level == null) {
            return;
        }
        S2CTuskAct4VTimeStopPacket packet = new S2CTuskAct4VTimeStopPacket(active, ownerUuid, horseUuid);
        for (ServerPlayer player : level.m_6907_()) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    /**
     * Single-recipient form with the same payload as the level-wide overload.
     */
    public static void sendTuskAct4VTimeStop(
        ServerPlayer recipient,
        boolean active,
        UUID ownerUuid,
        UUID horseUuid
    ) {
        if (recipient == null) {
            return;
        }
        CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> recipient),
            new S2CTuskAct4VTimeStopPacket(active, ownerUuid, horseUuid)
        );
    }

    /**
     * Attaches a sound to an entity for that entity and its trackers. The packet's position and
     * follow id come from followedEntity, or from keyEntity when none is given. The flag argument
     * is false here, while the flat-sound variants below pass true.
     */
    public static void sendTuskSoundToTracking(
        Entity keyEntity,
        Entity followedEntity,
        ResourceLocation soundId,
        byte action,
        float volume,
        float pitch
    ) {
        if (keyEntity == null || soundId == null) {
            return;
        }
        // When no followed entity is given, the key entity is used, so the follow id and position
        // always come from a real entity.
        Entity followed = followedEntity == null ? keyEntity : followedEntity;
        CHANNEL.send(
            PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> keyEntity),
            new S2CTuskSoundPacket(
                keyEntity.m_19879_(),
                followed == null ? -1 : followed.m_19879_(),
                soundId,
                action,
                false,
                followed == null ? keyEntity.m_20182_() : followed.m_20182_(),
                volume,
                pitch
            )
        );
    }

    /**
     * Sends the same packet as sendTuskSoundToTracking, but to one chosen recipient only.
     */
    public static void sendTuskSoundToPlayer(
        ServerPlayer recipient,
        Entity keyEntity,
        Entity followedEntity,
        ResourceLocation soundId,
        byte action,
        float volume,
        float pitch
    ) {
        if (recipient == null || keyEntity == null || soundId == null) {
            return;
        }
        Entity followed = followedEntity == null ? keyEntity : followedEntity;
        CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> recipient),
            new S2CTuskSoundPacket(
                keyEntity.m_19879_(),
                followed == null ? -1 : followed.m_19879_(),
                soundId,
                action,
                false,
                followed == null ? keyEntity.m_20182_() : followed.m_20182_(),
                volume,
                pitch
            )
        );
    }

    /**
     * Sends a sound at a fixed position to clients within radius of that point in this level's
     * dimension. The entity ids are taken as raw ints, so the caller can pass -1.
     */
    public static void sendTuskSoundNear(
        ServerLevel level,
        Vec3 position,
        int keyEntityId,
        int followEntityId,
        ResourceLocation soundId,
        byte action,
        float volume,
        float pitch,
        double radius
    ) {
        if (level == null || position == null || soundId == null) {
            return;
        }
        S2CTuskSoundPacket packet = new S2CTuskSoundPacket(
            keyEntityId,
            followEntityId,
            soundId,
            action,
            false,
            position,
            volume,
            pitch
        );
        // The radius is raised to at least 1.0, so a radius of 0 reaches clients within 1 block of
        // the point.
        CHANNEL.send(
            PacketDistributor.NEAR.with(
                PacketDistributor.TargetPoint.p(
                    position.f_82479_,
                    position.f_82480_,
                    position.f_82481_,
                    Math.max(1.0D, radius),
                    level.m_46472_()
                )
            ),
            packet
        );
    }

    /**
     * Sends a flat sound with the flag set to true and position Vec3.f_82478_. It goes to players
     * near center, plus any forced recipients who are in this same level.
     */
    public static void sendTuskFlatSoundNear(
        ServerLevel level,
        Vec3 center,
        int keyEntityId,
        ResourceLocation soundId,
        byte action,
        float volume,
        float pitch,
        double radius,
        ServerPlayer... forcedRecipients
    ) {
        if (level == null || center == null || soundId == null) {
            return;
        }
        // The clamped radius is squared once. A radius of 0.5 becomes 1, giving 1, and a radius of
        // 16 gives 256.
        double radiusSqr = Math.max(1.0D, radius) * Math.max(1.0D, radius);
        Set<UUID> forced = new HashSet<>();
        if (forcedRecipients != null) {
            for (ServerPlayer recipient : forcedRecipients) {
                // Null forced recipients, and forced recipients in other levels, are left out. The
                // loop below only visits this level's players anyway.
                if (recipient != null && recipient.m_284548_() == level) {
                    forced.add(recipient.m_20148_());
                }
            }
        }
        S2CTuskSoundPacket packet = new S2CTuskSoundPacket(
            keyEntityId,
            -1,
            soundId,
            action,
            true,
            Vec3.f_82478_,
            volume,
            pitch
        );
        for (ServerPlayer recipient : level.m_6907_()) {
            // Forced players always receive the sound. Everyone else is skipped when their
            // m_20238_ value to center is larger than the squared radius.
            if (!forced.contains(recipient.m_20148_()) && recipient.m_20238_(center) > radiusSqr) {
                continue;
            }
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), packet);
        }
    }

    /**
     * Sends the same flat sound to every player in the level, with no distance filter.
     */
    public static void sendTuskFlatSoundToLevel(
        ServerLevel level,
        int keyEntityId,
        ResourceLocation soundId,
        byte action,
        float volume,
        float pitch
    ) {
        if (level == null || soundId == null) {
            return;
        }
        S2CTuskSoundPacket packet = new S2CTuskSoundPacket(
            keyEntityId,
            -1,
            soundId,
            action,
            true,
            Vec3.f_82478_,
            volume,
            pitch
        );
        for (ServerPlayer recipient : level.m_6907_()) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), packet);
        }
    }

    /**
     * A negative stun length is sent as 0. Only the stunned player's client receives it.
     */
    public static void sendVampireStunToPlayer(ServerPlayer player, int stunTicks) {
        if (player == null) {
            return;
        }
        CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> player),
            new S2CVampireStunPacket(Math.max(0, stunTicks))
        );
    }

    /**
     * Sends the counter-ready effect to the entity and its trackers, with a negative duration sent
     * as 0.
     */
    public static void sendVampireCounterReadyEffectToTracking(Entity entity, int durationTicks) {
        if (entity == null) {
            return;
        }
        CHANNEL.send(
            PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
            new S2CVampireCounterReadyEffectPacket(entity.m_19879_(), Math.max(0, durationTicks))
        );
    }

    /**
     * In a ServerLevel the packet reaches clients within 96 blocks of the entity. Anywhere else it
     * goes to the entity's trackers.
     */
    public static void sendVampireFrozenVisualToTracking(Entity entity, int durationTicks, boolean shatter) {
        if (entity == null) {
            return;
        }
        S2CVampireFrozenVisualPacket packet = createVampireFrozenVisual(entity, durationTicks, shatter);
        if (entity.m_9236_() instanceof ServerLevel serverLevel) {
            CHANNEL.send(
                PacketDistributor.NEAR.with(
                    PacketDistributor.TargetPoint.p(
                        entity.m_20185_(),
                        entity.m_20186_(),
                        entity.m_20189_(),
                        96.0D,
                        serverLevel.m_46472_()
                    )
                ),
                packet
            );
            // The return stops the tracking send below from delivering the packet a second time.
            return;
        }
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), packet);
    }

    /**
     * Single-recipient form, where shatter is always false.
     */
    public static void sendVampireFrozenVisual(ServerPlayer recipient, Entity entity, int durationTicks) {
        if (recipient == null || entity == null) {
            return;
        }
        CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> recipient),
            createVampireFrozenVisual(entity, durationTicks, false)
        );
    }

    /**
     * Captures the entity's position and its m_20205_ and m_20206_ values at send time, so the
     * client draws the effect where the entity was when the packet was built.
     */
    private static S2CVampireFrozenVisualPacket createVampireFrozenVisual(
        Entity entity,
        int durationTicks,
        boolean shatter
    ) {
        return new S2CVampireFrozenVisualPacket(
            entity.m_19879_(),
            Math.max(0, durationTicks),
            shatter,
            entity.m_20185_(),
            entity.m_20186_(),
            entity.m_20189_(),
            entity.m_20205_(),
            entity.m_20206_()
        );
    }

    /**
     * Sends the freeze-hand effect, using 96 blocks around the caster, the same radius as the
     * frozen visual. A missing target is sent as -1.
     */
    public static void sendVampireFreezerHandEffectToTracking(
        Entity caster,
        Entity target,
        int durationTicks
    ) {
        if (caster == null) {
            return;
        }
        S2CVampireFreezerHandEffectPacket packet = new S2CVampireFreezerHandEffectPacket(
            caster.m_19879_(),
            target == null ? -1 : target.m_19879_(),
            Math.max(0, durationTicks)
        );
        if (caster.m_9236_() instanceof ServerLevel serverLevel) {
            CHANNEL.send(
                PacketDistributor.NEAR.with(
                    PacketDistributor.TargetPoint.p(
                        caster.m_20185_(),
                        caster.m_20186_(),
                        caster.m_20189_(),
                        96.0D,
                        serverLevel.m_46472_()
                    )
                ),
                packet
            );
            return;
        }
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster), packet);
    }

    /**
     * Simplest overload: all three yaws are set to the same value, there is no direct hold, and
     * the sweep lasts the whole duration. A duration of 30 gives a hold of 0 and a sweep of 30.
     */
    public static void sendVampireFreezerPoseLockToTracking(
        Entity caster,
        int durationTicks,
        float yaw,
        float pitch
    ) {
        sendVampireFreezerPoseLockToTracking(
            caster,
            durationTicks,
            yaw,
            yaw,
            yaw,
            pitch,
            0,
            Math.max(0, durationTicks)
        );
    }

    /**
     * The sweep is whatever remains after the hold, never below 0. A duration of 40 with a hold of
     * 10 gives a sweep of 30.
     */
    public static void sendVampireFreezerPoseLockToTracking(
        Entity caster,
        int durationTicks,
        float directYaw,
        float startYaw,
        float endYaw,
        float pitch,
        int directHoldTicks
    ) {
        sendVampireFreezerPoseLockToTracking(
            caster,
            durationTicks,
            directYaw,
            startYaw,
            endYaw,
            pitch,
            directHoldTicks,
            Math.max(0, durationTicks - directHoldTicks)
        );
    }

    /**
     * Full form. It clamps the duration and hold to at least 0 and the sweep to at least 1. A
     * duration of 5 with a hold of 8 gets a sweep of 0 from the overload above, and this method
     * sends it as 1.
     */
    public static void sendVampireFreezerPoseLockToTracking(
        Entity caster,
        int durationTicks,
        float directYaw,
        float startYaw,
        float endYaw,
        float pitch,
        int directHoldTicks,
        int sweepTicks
    ) {
        if (caster == null) {
            return;
        }
        S2CVampireFreezerPoseLockPacket packet = new S2CVampireFreezerPoseLockPacket(
            caster.m_19879_(),
            Math.max(0, durationTicks),
            directYaw,
            startYaw,
            endYaw,
            pitch,
            Math.max(0, directHoldTicks),
            Math.max(1, sweepTicks)
        );
        // This uses a 192-block radius, twice the 96 used by the frozen visual and the freeze-hand
        // effect.
        if (caster.m_9236_() instanceof ServerLevel serverLevel) {
            CHANNEL.send(
                PacketDistributor.NEAR.with(
                    PacketDistributor.TargetPoint.p(
                        caster.m_20185_(),
                        caster.m_20186_(),
                        caster.m_20189_(),
                        192.0D,
                        serverLevel.m_46472_()
                    )
                ),
                packet
            );
            return;
        }
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster), packet);
    }

    /**
     * Sends the laser effect within 192 blocks on the server, or to trackers anywhere else.
     */
    public static void sendVampireLaserEffectToTracking(Entity caster, int durationTicks) {
        if (caster == null) {
            return;
        }
        S2CVampireLaserEffectPacket packet = new S2CVampireLaserEffectPacket(
            caster.m_19879_(),
            Math.max(0, durationTicks)
        );
        if (caster.m_9236_() instanceof ServerLevel serverLevel) {
            CHANNEL.send(
                PacketDistributor.NEAR.with(
                    PacketDistributor.TargetPoint.p(
                        caster.m_20185_(),
                        caster.m_20186_(),
                        caster.m_20189_(),
                        192.0D,
                        serverLevel.m_46472_()
                    )
                ),
                packet
            );
            return;
        }
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster), packet);
    }

    /**
     * Drops the update when the body yaw is NaN or infinite. The direction components are narrowed
     * from double to float for the packet.
     */
    public static void sendVampireLaserAimToTracking(Entity caster, Vec3 direction, float bodyYaw) {
        if (caster == null || direction == null || !Float.isFinite(bodyYaw)) {
            return;
        }
        S2CVampireLaserAimPacket packet = new S2CVampireLaserAimPacket(
            caster.m_19879_(),
            (float) direction.f_82479_,
            (float) direction.f_82480_,
            (float) direction.f_82481_,
            bodyYaw
        );
        if (caster.m_9236_() instanceof ServerLevel serverLevel) {
            CHANNEL.send(
                PacketDistributor.NEAR.with(
                    PacketDistributor.TargetPoint.p(
                        caster.m_20185_(),
                        caster.m_20186_(),
                        caster.m_20189_(),
                        192.0D,
                        serverLevel.m_46472_()
                    )
                ),
                packet
            );
            return;
        }
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster), packet);
    }

    /**
     * Same routing as the laser effect. A missing target is sent as -1.
     */
    public static void sendVampireBloodsuckingEffectToTracking(
        Entity caster,
        Entity target,
        int durationTicks
    ) {
        if (caster == null) {
            return;
        }
        S2CVampireBloodsuckingEffectPacket packet = new S2CVampireBloodsuckingEffectPacket(
            caster.m_19879_(),
            target == null ? -1 : target.m_19879_(),
            Math.max(0, durationTicks)
        );
        if (caster.m_9236_() instanceof ServerLevel serverLevel) {
            CHANNEL.send(
                PacketDistributor.NEAR.with(
                    PacketDistributor.TargetPoint.p(
                        caster.m_20185_(),
                        caster.m_20186_(),
                        caster.m_20189_(),
                        192.0D,
                        serverLevel.m_46472_()
                    )
                ),
                packet
            );
            return;
        }
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster), packet);
    }

    /**
     * Sends the caller's seed together with the m_46467_ value of the caster's level at send time,
     * so all recipients get the same pair.
     */
    public static void sendVampireWeakUltimateToTracking(
        Entity caster,
        Entity target,
        int durationTicks,
        long randomSeed
    ) {
        if (caster == null) {
            return;
        }
        S2CVampireWeakUltimatePacket packet = new S2CVampireWeakUltimatePacket(
            caster.m_19879_(),
            target == null ? -1 : target.m_19879_(),
            Math.max(0, durationTicks),
            randomSeed,
            caster.m_9236_().m_46467_()
        );
        if (caster.m_9236_() instanceof ServerLevel serverLevel) {
            CHANNEL.send(
                PacketDistributor.NEAR.with(
                    PacketDistributor.TargetPoint.p(
                        caster.m_20185_(),
                        caster.m_20186_(),
                        caster.m_20189_(),
                        192.0D,
                        serverLevel.m_46472_()
                    )
                ),
                packet
            );
            return;
        }
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster), packet);
    }

    /**
     * The packet carries the locked feet position passed in, while the NEAR radius is centred on
     * where the caster is right now. The two points can differ.
     */
    public static void sendStandArrowAwakeningVfxToTracking(
        Entity caster,
        Vec3 lockedFeetPosition,
        float lockedYaw,
        int durationTicks
    ) {
        if (caster == null || lockedFeetPosition == null) {
            return;
        }
        S2CStandArrowAwakeningVfxPacket packet = new S2CStandArrowAwakeningVfxPacket(
            caster.m_19879_(),
            lockedFeetPosition.f_82479_,
            lockedFeetPosition.f_82480_,
            lockedFeetPosition.f_82481_,
            lockedYaw,
            Math.max(0, durationTicks)
        );
        if (caster.m_9236_() instanceof ServerLevel serverLevel) {
            CHANNEL.send(
                PacketDistributor.NEAR.with(
                    PacketDistributor.TargetPoint.p(
                        caster.m_20185_(),
                        caster.m_20186_(),
                        caster.m_20189_(),
                        192.0D,
                        serverLevel.m_46472_()
                    )
                ),
                packet
            );
            return;
        }
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster), packet);
    }

    /**
     * Post-increment returns the current value and then advances it, so the first call returns 0
     * and the 45th call returns 44.
     */
    private static int nextId() {
        return packetId++;
    }
}
