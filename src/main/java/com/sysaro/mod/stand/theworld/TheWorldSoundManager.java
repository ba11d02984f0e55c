/*
 * Maps each action to a registered sound and a fixed volume, then sends the request to clients
 * through ModNetwork. One-shot cues go through playUninterrupted. The rush and the time-stop hold
 * use a startControlled/stopControlled pair. playRoadRoller sends a positional sound over a wide
 * radius. Clients are given the sound's registry id, and the source is the player's owned stand
 * when one exists, otherwise the player. Every public method does nothing on a null player.
 */
package com.sysaro.mod.stand.theworld;

import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.registry.ModSounds;
import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.entity.AbstractStandEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.RegistryObject;

public final class TheWorldSoundManager {
    /**
     * Pitch shared by every sound sent from here.
     */
    private static final float DEFAULT_PITCH = 1.0F;
    /**
     * Volumes are per cue and are passed unchanged into the client message; each step of the basic
     * attack chain has its own level.
     */
    private static final float SUMMON_VOLUME = 0.52F;
    private static final float BASIC_ATTACK_1_VOLUME = 0.34F;
    private static final float BASIC_ATTACK_2_VOLUME = 0.31F;
    private static final float BASIC_ATTACK_3_VOLUME = 0.27F;
    private static final float BASIC_ATTACK_4_VOLUME = 0.35F;
    private static final float BASIC_ATTACK_5_VOLUME = 0.38F;
    private static final float TELEPORT_VOLUME = 0.25F;
    private static final float CHECKMATE_READY_VOLUME = 0.23F;
    private static final float CHECKMATE_TIME_STOP_VOLUME = 0.28F;
    private static final float CHECKMATE_KNIVES_VOLUME = 0.95F;
    private static final float PUNCH_RUSH_VOLUME = 0.53F;
    private static final float KICK_RUSH_VOLUME = 0.58F;
    private static final float TIME_STOP_PRESS_VOLUME = 0.33F;
    private static final float TIME_STOP_HOLD_VOLUME = 1.0F;
    private static final float TIME_STOP_VOLUME = 0.9F;
    private static final float TIME_STOP_CLOCK_VOLUME = 1.0F;
    private static final float TIME_RESUME_VOLUME = 1.0F;
    private static final float STRONG_ATTACK_VOLUME = 0.45F;
    private static final float TIME_STOP_KNIVES_VOLUME = 0.95F;
    private static final float ROAD_ROLLER_VOLUME = 0.95F;
    /**
     * Radius in blocks around the player's position for the road roller send.
     */
    private static final double ROAD_ROLLER_RADIUS = 192.0D;

    private TheWorldSoundManager() {
    }

    public static void playSummon(ServerPlayer player) {
        playUninterrupted(player, ModSounds.THE_WORLD_SUMMON, SUMMON_VOLUME);
    }

    /**
     * Only ATTACK_1 through ATTACK_5 have a sound. A null state or any other state plays nothing,
     * so callers can pass whatever state the stand is in.
     */
    public static void playBasicAttack(ServerPlayer player, StandActionState state) {
        if (state == null) {
            return;
        }
        RegistryObject<SoundEvent> sound;
        float volume;
        switch (state) {
            case ATTACK_1 -> {
                sound = ModSounds.THE_WORLD_BASIC_ATTACK_1;
                volume = BASIC_ATTACK_1_VOLUME;
            }
            case ATTACK_2 -> {
                sound = ModSounds.THE_WORLD_BASIC_ATTACK_2;
                volume = BASIC_ATTACK_2_VOLUME;
            }
            case ATTACK_3 -> {
                sound = ModSounds.THE_WORLD_BASIC_ATTACK_3;
                volume = BASIC_ATTACK_3_VOLUME;
            }
            case ATTACK_4 -> {
                sound = ModSounds.THE_WORLD_BASIC_ATTACK_4;
                volume = BASIC_ATTACK_4_VOLUME;
            }
            case ATTACK_5 -> {
                sound = ModSounds.THE_WORLD_BASIC_ATTACK_5;
                volume = BASIC_ATTACK_5_VOLUME;
            }
            default -> {
                return;
            }
        }
        playUninterrupted(player, sound, volume);
    }

    public static void playTeleport(ServerPlayer player) {
        playUninterrupted(player, ModSounds.THE_WORLD_TELEPORT, TELEPORT_VOLUME);
    }

    public static void playCheckmateReady(ServerPlayer player) {
        playUninterrupted(player, ModSounds.THE_WORLD_CHECKMATE_READY, CHECKMATE_READY_VOLUME);
    }

    public static void playCheckmateTimeStop(ServerPlayer player) {
        playUninterrupted(player, ModSounds.THE_WORLD_CHECKMATE_TIME_STOP, CHECKMATE_TIME_STOP_VOLUME);
    }

    public static void playCheckmateKnives(ServerPlayer player) {
        playUninterrupted(player, ModSounds.THE_WORLD_CHECKMATE_KNIVES, CHECKMATE_KNIVES_VOLUME);
    }

    /**
     * finishing picks the loop: 1 is the punch rush, 2 is the kick rush, and any other value sends
     * nothing. stopRush needs the same value so that its stop names the same sound id.
     */
    public static void startRush(ServerPlayer player, int finishing) {
        if (finishing == 1) {
            startControlled(player, ModSounds.THE_WORLD_PUNCH_RUSH, PUNCH_RUSH_VOLUME);
        } else if (finishing == 2) {
            startControlled(player, ModSounds.THE_WORLD_KICK_RUSH, KICK_RUSH_VOLUME);
        }
    }

    public static void stopRush(ServerPlayer player, int finishing) {
        if (finishing == 1) {
            stopControlled(player, ModSounds.THE_WORLD_PUNCH_RUSH, PUNCH_RUSH_VOLUME);
        } else if (finishing == 2) {
            stopControlled(player, ModSounds.THE_WORLD_KICK_RUSH, KICK_RUSH_VOLUME);
        }
    }

    public static void playTimeStopPress(ServerPlayer player) {
        playUninterrupted(player, ModSounds.THE_WORLD_TIME_STOP_PRESS, TIME_STOP_PRESS_VOLUME);
    }

    /**
     * stopTimeStopHold sends the matching stop for this same sound id and volume.
     */
    public static void startTimeStopHold(ServerPlayer player) {
        startControlled(player, ModSounds.THE_WORLD_TIME_STOP_HOLD, TIME_STOP_HOLD_VOLUME);
    }

    public static void stopTimeStopHold(ServerPlayer player) {
        stopControlled(player, ModSounds.THE_WORLD_TIME_STOP_HOLD, TIME_STOP_HOLD_VOLUME);
    }

    public static void playTimeStop(ServerPlayer player) {
        playUninterrupted(player, ModSounds.THE_WORLD_TIME_STOP, TIME_STOP_VOLUME);
    }

    public static void playTimeStopClock(ServerPlayer player) {
        playUninterrupted(player, ModSounds.THE_WORLD_TIME_STOP_CLOCK, TIME_STOP_CLOCK_VOLUME);
    }

    public static void playTimeResume(ServerPlayer player) {
        playUninterrupted(player, ModSounds.THE_WORLD_TIME_RESUME, TIME_RESUME_VOLUME);
    }

    public static void playStrongAttack(ServerPlayer player) {
        playUninterrupted(player, ModSounds.THE_WORLD_STRONG_ATTACK, STRONG_ATTACK_VOLUME);
    }

    public static void playTimeStopKnives(ServerPlayer player) {
        playUninterrupted(player, ModSounds.THE_WORLD_TIME_STOP_KNIVES, TIME_STOP_KNIVES_VOLUME);
    }

    /**
     * Goes to listeners within ROAD_ROLLER_RADIUS of the player's current position and carries the
     * player's entity id. The player is also passed as the final argument.
     */
    public static void playRoadRoller(ServerPlayer player) {
        if (player == null) {
            return;
        }
        ModNetwork.sendTuskFlatSoundNear(
            player.m_284548_(),
            player.m_20182_(),
            player.m_19879_(),
            id(ModSounds.THE_WORLD_ROAD_ROLLER),
            (byte) 0,
            ROAD_ROLLER_VOLUME,
            DEFAULT_PITCH,
            ROAD_ROLLER_RADIUS,
            player
        );
    }

    /**
     * Sends to the player's trackers, with the stand or the player as the source entity, using
     * mode byte 0.
     */
    private static void playUninterrupted(ServerPlayer player, RegistryObject<SoundEvent> sound, float volume) {
        if (player == null || sound == null) {
            return;
        }
        ModNetwork.sendTuskSoundToTracking(
            player,
            followingSource(player),
            id(sound),
            (byte) 0,
            volume,
            DEFAULT_PITCH
        );
    }

    /**
     * Identical to playUninterrupted except that it passes mode byte 2.
     */
    private static void startControlled(ServerPlayer player, RegistryObject<SoundEvent> sound, float volume) {
        if (player == null || sound == null) {
            return;
        }
        ModNetwork.sendTuskSoundToTracking(
            player,
            followingSource(player),
            id(sound),
            (byte) 2,
            volume,
            DEFAULT_PITCH
        );
    }

    /**
     * Unlike the start, this goes to the whole level and is keyed by the player's entity id rather
     * than the stand, using mode byte 3. The volume is passed through unchanged.
     */
    private static void stopControlled(ServerPlayer player, RegistryObject<SoundEvent> sound, float volume) {
        if (player == null || sound == null) {
            return;
        }
        ModNetwork.sendTuskFlatSoundToLevel(
            player.m_284548_(),
            player.m_19879_(),
            id(sound),
            (byte) 3,
            volume,
            DEFAULT_PITCH
        );
    }

    /**
     * Uses the owned stand as the source when StandManager finds one, otherwise falls back to the
     * player.
     */
    private static Entity followingSource(ServerPlayer player) {
        AbstractStandEntity stand = StandManager.findOwnedStand(player);
        return stand == null ? player : stand;
    }

    /**
     * Clients receive this registry id in place of the SoundEvent object.
     */
    private static ResourceLocation id(RegistryObject<SoundEvent> sound) {
        return sound.getId();
    }
}
