/*
 * Tracks which entities have herbal tea active on the client, keyed by entity id with the game
 * time it started and its duration. update() adds, restarts or removes an entry, clientTick()
 * expires entries four ticks after their duration and clears everything when no world is loaded,
 * and the getters read the map for visuals. reset() empties it.
 */
package com.sysaro.mod.client.effect;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/** Client-side active herbal tea state. */
public final class TuskHerbalTeaClientState {

    private static final Map<Integer, State> STATES = new HashMap<>();

    private TuskHerbalTeaClientState() {}

    /**
     * An inactive flag or a missing world removes the entry. The duration is floored at 1, and a
     * repeat call restamps the start time.
     */
    public static void update(int playerId, boolean active, int durationTicks) {
        Minecraft mc = Minecraft.m_91087_();
        if (!active || mc.f_91073_ == null) {
            STATES.remove(playerId);
            return;
        }
        STATES.put(playerId, new State(mc.f_91073_.m_46467_(), Math.max(1, durationTicks)));
    }

    public static void clientTick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            STATES.clear();
            return;
        }
        long now = mc.f_91073_.m_46467_();
        for (var it = STATES.entrySet().iterator(); it.hasNext(); ) {
            State state = it.next().getValue();
            // The four-tick grace means isActive stays true briefly after getAgeTicks has already
            // clamped at the duration.
            if (now - state.startGameTime > state.durationTicks + 4L) {
                it.remove();
            }
        }
    }

    public static boolean isActive(LivingEntity entity) {
        return entity != null && STATES.containsKey(entity.m_19879_());
    }

    public static boolean isLocalActive() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && isActive(mc.f_91074_);
    }

    /**
     * Returns −1 when there is no state. Example: with duration 40 and 45.5 ticks elapsed, the
     * result is clamped to 40.
     */
    public static float getAgeTicks(LivingEntity entity, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (entity == null || mc.f_91073_ == null) return -1.0F;
        State state = STATES.get(entity.m_19879_());
        if (state == null) return -1.0F;
        float raw = (float)(mc.f_91073_.m_46467_() - state.startGameTime) + partialTick;
        return Mth.m_14036_(raw, 0.0F, state.durationTicks);
    }

    public static int getDurationTicks(LivingEntity entity) {
        State state = entity == null ? null : STATES.get(entity.m_19879_());
        return state == null ? 0 : state.durationTicks;
    }

    public static void reset() {
        STATES.clear();
    }

    private record State(long startGameTime, int durationTicks) {}
}
