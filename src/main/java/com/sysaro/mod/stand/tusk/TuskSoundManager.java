/*
 * Turns Tusk gameplay events into sound messages sent through ModNetwork. Each method picks the
 * sound, a volume constant, a byte value and the set of receivers. Player sounds go to those
 * tracking the player, barrage sounds go to those tracking the stand entity, and impact or Act 4 V
 * sounds go to listeners near a position within IMPACT_RADIUS or CINEMATIC_RADIUS. Each stop
 * method resends its start method's sound with byte 3 where the start sent byte 2. playSummon also
 * reads and writes the summon fields of the player's TuskRuntime.State, so a summon is not sent
 * twice in one game tick.
 */
package com.sysaro.mod.stand.tusk;

import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.registry.ModSounds;
import com.sysaro.mod.stand.entity.TuskStandEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.RegistryObject;

public final class TuskSoundManager {
    private static final float DEFAULT_PITCH = 1.0F;
    private static final float SUMMON_VOLUME = 0.9F;
    private static final float ACT_CALL_VOLUME = 0.7F;
    private static final float NAIL_CUE_VOLUME = 0.7F;
    private static final float NAIL_SHOT_VOLUME = 0.95F;
    private static final float NAIL_HIT_VOLUME = 0.92F;
    private static final float WORMHOLE_VOLUME = 0.7F;
    private static final float ACT4_V_READY_VOLUME = 0.78F;
    private static final float ACT4_V_AIM_VOLUME = 0.74F;
    private static final float ACT4_V_SHOOT_VOLUME = 0.62F;
    private static final float ACT4_V_HIT_VOLUME = 1.00F;
    private static final float BARRAGE_VOLUME = 0.84F;
    private static final float ORA_VOLUME = 0.82F;
    /**
     * Passed to the ModNetwork near-position calls. IMPACT_RADIUS serves nail hits and wormhole
     * openings. CINEMATIC_RADIUS, twice as large, serves the Act 4 V sounds and the projectile
     * mode 5 shot.
     */
    private static final double IMPACT_RADIUS = 96.0D;
    private static final double CINEMATIC_RADIUS = 192.0D;

    private TuskSoundManager() {
    }

    /**
     * Plays the summon sound plus the act call, while playSummonOnly skips the call. Both funnel
     * into the private overload, so they share its once-per-tick rule.
     */
    public static void playSummon(ServerPlayer player, int act) {
        playSummon(player, act, true);
    }

    public static void playSummonOnly(ServerPlayer player, int act) {
        playSummon(player, act, false);
    }

    /**
     * For each player, the summon sound plays at most once for a given game tick and act. A second
     * call on the same tick and act only adds a missing act call. For example, playSummonOnly(p,
     * 2) followed by playSummon(p, 2) on tick 100 sends the summon once and the act call once,
     * while the reverse order sends nothing extra. A different tick or act overwrites all three
     * recorded fields and plays afresh.
     */
    private static void playSummon(ServerPlayer player, int act, boolean includeActCall) {
        if (player == null) {
            return;
        }
        // Clamps the act into 1..4, so 0 or a negative value becomes 1 and 7 becomes 4. The
        // clamped value is both the duplicate key and the input to actCall.
        int normalizedAct = Math.max(1, Math.min(4, act));
        long gameTime = player.m_284548_().m_46467_();
        TuskRuntime.State runtime = TuskRuntime.state(player);
        boolean samePresentationTick = runtime.lastSummonSoundTick == gameTime
                && runtime.lastSummonSoundAct == normalizedAct;
        if (samePresentationTick) {
            if (includeActCall && !runtime.lastSummonSoundIncludedActCall) {
                playFollowingUninterrupted(player, actCall(normalizedAct), ACT_CALL_VOLUME);
                runtime.lastSummonSoundIncludedActCall = true;
            }
            return;
        }
        runtime.lastSummonSoundTick = gameTime;
        runtime.lastSummonSoundAct = normalizedAct;
        // Recorded before anything is sent, so a later call on the same tick knows whether the act
        // call still has to go out.
        runtime.lastSummonSoundIncludedActCall = includeActCall;
        playFollowingUninterrupted(player, ModSounds.TUSK_SUMMON, SUMMON_VOLUME);
        if (includeActCall) {
            playFollowingUninterrupted(player, actCall(normalizedAct), ACT_CALL_VOLUME);
        }
    }

    /**
     * Any value outside 2..4 falls to the Act 1 call. Callers here pass the clamped act, so in
     * practice the default serves only act 1.
     */
    private static RegistryObject<SoundEvent> actCall(int normalizedAct) {
        return switch (normalizedAct) {
            case 2 -> ModSounds.TUSK_ACT2;
            case 3 -> ModSounds.TUSK_ACT3;
            case 4 -> ModSounds.TUSK_ACT4;
            default -> ModSounds.TUSK_ACT1;
        };
    }

    public static void playAct2NailCue(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Byte 2 here pairs with byte 3 in stopAct2NailCue for the same sound id.
        ModNetwork.sendTuskSoundToTracking(player, player, id(ModSounds.TUSK_ACT2_NAIL),
                (byte) 2, NAIL_CUE_VOLUME, DEFAULT_PITCH);
    }

    public static void stopAct2NailCue(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // The stop is sent through the level-wide helper with the player's entity id, not through
        // the tracking helper that started the cue.
        ModNetwork.sendTuskFlatSoundToLevel(player.m_284548_(), player.m_19879_(), id(ModSounds.TUSK_ACT2_NAIL),
                (byte) 3, NAIL_CUE_VOLUME, DEFAULT_PITCH);
    }

    public static void playNailShot(ServerPlayer player, int projectileMode) {
        if (player == null) {
            return;
        }
        // Mode 5 plays the Act 4 V shot sound near the player within CINEMATIC_RADIUS and returns
        // early. Mode 0 gets the plain nail shot, and every other mode gets the golden one; for
        // example, modes 1 and 3 both give TUSK_GOLDEN_NAIL_SHOT.
        if (projectileMode == 5) {
            ModNetwork.sendTuskFlatSoundNear(player.m_284548_(), player.m_20182_(), player.m_19879_(),
                    id(ModSounds.TUSK_ACT4_V_SHOOT), (byte) 0,
                    ACT4_V_SHOOT_VOLUME, DEFAULT_PITCH, CINEMATIC_RADIUS, player);
            return;
        }
        RegistryObject<SoundEvent> sound = projectileMode == 0
                ? ModSounds.TUSK_NAIL_SHOT
                : ModSounds.TUSK_GOLDEN_NAIL_SHOT;
        ModNetwork.sendTuskSoundToTracking(player, player, id(sound), (byte) 1,
                NAIL_SHOT_VOLUME, DEFAULT_PITCH);
    }

    public static void playNailHit(ServerPlayer owner, Vec3 position) {
        if (owner == null || position == null) {
            return;
        }
        // The sound is placed at the hit position rather than at the owner, with the owner's
        // entity id and -1 passed alongside.
        ModNetwork.sendTuskSoundNear(owner.m_284548_(), position, owner.m_19879_(), -1,
                id(ModSounds.TUSK_NAIL_HIT), (byte) 0, NAIL_HIT_VOLUME, DEFAULT_PITCH,
                IMPACT_RADIUS);
    }

    public static void playWormholeOpen(ServerPlayer player, Vec3 position) {
        if (player == null) {
            return;
        }
        // A null position falls back to player.m_20182_() instead of skipping the sound.
        Vec3 soundPosition = position == null ? player.m_20182_() : position;
        ModNetwork.sendTuskSoundNear(player.m_284548_(), soundPosition, player.m_19879_(), -1,
                id(ModSounds.TUSK_WORMHOLE_OPEN), (byte) 0, WORMHOLE_VOLUME, DEFAULT_PITCH,
                IMPACT_RADIUS);
    }

    public static void playAct4VReady(ServerPlayer player) {
        if (player == null) {
            return;
        }
        ModNetwork.sendTuskFlatSoundNear(player.m_284548_(), player.m_20182_(), player.m_19879_(),
                id(ModSounds.TUSK_ACT4_V_READY), (byte) 0,
                ACT4_V_READY_VOLUME, DEFAULT_PITCH, CINEMATIC_RADIUS, player);
    }

    public static void startAct4VAim(ServerPlayer player) {
        if (player == null) {
            return;
        }
        ModNetwork.sendTuskFlatSoundNear(player.m_284548_(), player.m_20182_(), player.m_19879_(),
                id(ModSounds.TUSK_ACT4_V_AIM), (byte) 2,
                ACT4_V_AIM_VOLUME, DEFAULT_PITCH, CINEMATIC_RADIUS, player);
    }

    public static void stopAct4VAim(ServerPlayer player) {
        if (player == null) {
            return;
        }
        ModNetwork.sendTuskFlatSoundToLevel(player.m_284548_(), player.m_19879_(), id(ModSounds.TUSK_ACT4_V_AIM),
                (byte) 3, ACT4_V_AIM_VOLUME, DEFAULT_PITCH);
    }

    public static void playAct4VHit(ServerPlayer owner, LivingEntity victim) {
        if (owner == null || victim == null) {
            return;
        }
        // Only a ServerPlayer victim is passed as the final argument. Any other living entity
        // gives null there, and the sound is still placed at the victim.
        ServerPlayer forcedVictim = victim instanceof ServerPlayer serverVictim ? serverVictim : null;
        ModNetwork.sendTuskFlatSoundNear(owner.m_284548_(), victim.m_20182_(), owner.m_19879_(),
                id(ModSounds.TUSK_ACT4_V_HIT), (byte) 2,
                ACT4_V_HIT_VOLUME, DEFAULT_PITCH, CINEMATIC_RADIUS, owner, forcedVictim);
    }

    public static void stopAct4VHit(ServerPlayer owner) {
        if (owner == null) {
            return;
        }
        ModNetwork.sendTuskFlatSoundToLevel(owner.m_284548_(), owner.m_19879_(), id(ModSounds.TUSK_ACT4_V_HIT),
                (byte) 3, ACT4_V_HIT_VOLUME, DEFAULT_PITCH);
    }

    /**
     * Both sounds follow the stand, not the owner; the owner is only null-checked. stopBarrage
     * needs the same stand to send the matching byte 3 messages.
     */
    public static void startBarrage(ServerPlayer owner, TuskStandEntity stand) {
        if (owner == null || stand == null) {
            return;
        }
        playControlledFollowing(stand, ModSounds.TUSK_BARRAGE, BARRAGE_VOLUME);
        playControlledFollowing(stand, ModSounds.TUSK_ORA, ORA_VOLUME);
    }

    public static void stopBarrage(ServerPlayer owner, TuskStandEntity stand) {
        if (owner == null || stand == null) {
            return;
        }
        stopControlledFollowing(stand, ModSounds.TUSK_BARRAGE, BARRAGE_VOLUME);
        stopControlledFollowing(stand, ModSounds.TUSK_ORA, ORA_VOLUME);
    }

    /**
     * Uses byte 0 and the player's own trackers, and serves only the summon and act call sounds.
     */
    private static void playFollowingUninterrupted(ServerPlayer player,
                                                   RegistryObject<SoundEvent> sound,
                                                   float volume) {
        if (player == null || sound == null) {
            return;
        }
        ModNetwork.sendTuskSoundToTracking(player, player, id(sound), (byte) 0, volume,
                DEFAULT_PITCH);
    }

    /**
     * This helper and stopControlledFollowing skip null checks, because startBarrage and
     * stopBarrage already check the stand first.
     */
    private static void playControlledFollowing(TuskStandEntity stand,
                                                RegistryObject<SoundEvent> sound,
                                                float volume) {
        ModNetwork.sendTuskSoundToTracking(stand, stand, id(sound), (byte) 2, volume,
                DEFAULT_PITCH);
    }

    private static void stopControlledFollowing(TuskStandEntity stand,
                                                RegistryObject<SoundEvent> sound,
                                                float volume) {
        ModNetwork.sendTuskSoundToTracking(stand, stand, id(sound),
                (byte) 3, volume, DEFAULT_PITCH);
    }

    /**
     * Sounds are sent over the network as their registry ids.
     */
    private static ResourceLocation id(RegistryObject<SoundEvent> sound) {
        return sound.getId();
    }
}
