package com.sysaro.mod.stand.tusk;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.network.C2SStandTogglePacket;
import com.sysaro.mod.network.C2SToggleVampireCombatPacket;
import com.sysaro.mod.network.C2STuskHerbalTeaPacket;
import com.sysaro.mod.network.C2STuskSkillPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.phys.Vec3;

/** Shared setup for the Tusk tests: Tusk users on the ground, and their client packets. */
final class TuskTestKit {
    /**
     * Action codes for the skill packet: START and STOP for held keys, PRESS for taps.
     */
    static final byte START = C2STuskSkillPacket.START, STOP = C2STuskSkillPacket.STOP, PRESS = C2STuskSkillPacket.PRESS;

    private TuskTestKit() {
    }

    static void skill(ServerPlayer p, int slot, byte action) {
        JojoTestHost.send(p, new C2STuskSkillPacket(slot, action));
    }

    /** A tap of the nail key: slot 1 pressed then released. */
    static void shootNail(ServerPlayer p) {
        // Both packets go in the same tick, with no tick between them.
        skill(p, 1, START);
        skill(p, 1, STOP);
    }

    /** A skill input whose crosshair ray runs from the eye to the given point. */
    static void aimed(ServerPlayer p, int slot, byte action, Vec3 at) {
        Vec3 eye = p.m_146892_();
        // The packet carries the eye and the offset from it to the point. The offset's length is
        // the distance.
        JojoTestHost.send(p, new C2STuskSkillPacket(slot, action, eye, at.m_82546_(eye)));
    }

    static void toggleStand(ServerPlayer p) {
        JojoTestHost.send(p, new C2SStandTogglePacket());
    }

    static void toggleCombat(ServerPlayer p) {
        JojoTestHost.send(p, new C2SToggleVampireCombatPacket());
    }

    static void tea(ServerPlayer p) {
        JojoTestHost.send(p, new C2STuskHerbalTeaPacket());
    }

    /** A joined player standing on the ground at (x, 0, z), looking along +z. */
    static ServerPlayer placed(String name, double x, double z) {
        // y is 0 for every placed player.
        return JojoTestHost.joinAt(name, x, 0.0, z);
    }

    /** Tusk given by command (acts 1-4), summoned by the stand key, presentation over, combat mode on, at act. */
    static ServerPlayer tusk(String name, double x, int act) {
        ServerPlayer p = placed(name, x, 0.0);
        JojoTestHost.command(p, "/jojo stand give " + name + " tusk");
        toggleStand(p);
        // 30 ticks end the summon presentation, during which slot 5 presses are dropped.
        JojoTestHost.tick(30);
        toggleCombat(p);
        // Each press moves one act, with 60 ticks for the stand to follow. act must be 1 to 4;
        // more presses would wrap back to 1.
        for (int i = 1; i < act; i++) {
            skill(p, 5, PRESS);
            JojoTestHost.tick(60);
        }
        return p;
    }

    static Horse mount(ServerPlayer p) {
        Horse horse = EntityType.f_20457_.m_20615_(p.m_284548_());
        // The horse is placed at the player's x and z at y 0, then spawned and ridden.
        horse.m_6034_(p.m_20185_(), 0.0, p.m_20189_());
        p.m_284548_().m_7967_(horse);
        p.m_20329_(horse);
        return horse;
    }

    /** The players leave. */
    static void leaveAll() {
        JojoTestHost.leaveAll();
    }
}
