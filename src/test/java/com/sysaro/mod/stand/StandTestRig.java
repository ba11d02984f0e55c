package com.sysaro.mod.stand;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.network.C2SStandTogglePacket;
import com.sysaro.mod.network.C2STheWorldSkillPacket;
import com.sysaro.mod.network.C2SToggleVampireCombatPacket;
import com.sysaro.mod.stand.entity.AbstractStandEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Players for the stand tests, standing at y = 0 and facing +Z. */
public final class StandTestRig {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private StandTestRig() {
    }

    public static void skill(ServerPlayer player, int slot, int phase) {
        // The phase is narrowed to a byte, so values outside -128..127 wrap.
        JojoTestHost.send(player, new C2STheWorldSkillPacket(slot, (byte) phase));
    }

    public static void aimedSkill(ServerPlayer player, int slot, int phase, Vec3 start, Vec3 direction, int entityId) {
        JojoTestHost.send(player, new C2STheWorldSkillPacket(slot, (byte) phase, start, direction, entityId));
    }

    /** A joined The World user at (x, 0, 0), in combat mode, with the stand summoned and idle. */
    public static ServerPlayer owner(String name, double x) {
        ServerPlayer player = JojoTestHost.joinAt(name, x, 0.0D, 0.0D);
        // The stand must be given before the toggles, or the summon finds nothing to summon.
        JojoTestHost.command(player, "/jojo stand give " + name + " the_world");
        JojoTestHost.send(player, new C2SToggleVampireCombatPacket());
        JojoTestHost.send(player, new C2SStandTogglePacket());
        // One tick more than the 40-tick summon, so the stand is IDLE when this returns.
        JojoTestHost.tick(41);
        return player;
    }

    /** A joined player at (x, 0, z) with 1000 health, so every hit can be read from {@link #lost}. */
    public static ServerPlayer victim(String name, double x, double z) {
        ServerPlayer player = JojoTestHost.joinAt(name, x, 0.0D, z);
        // With 1000 health no test hit kills, and lost() can read the damage directly.
        JojoTestHost.raiseMaxHealth(player, 1000.0D);
        return player;
    }

    public static float lost(ServerPlayer victim) {
        // Assumes the victim started at 1000 health, as victim() sets up.
        return 1000.0F - victim.m_21223_();
    }

    public static StandActionState state(ServerPlayer owner) {
        AbstractStandEntity stand = StandManager.findOwnedStand(owner);
        // Returns null when the owner has no stand.
        return stand == null ? null : stand.getActionState();
    }
}
