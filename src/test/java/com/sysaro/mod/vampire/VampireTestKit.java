package com.sysaro.mod.vampire;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sysaro.mod.JojoTestHost;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Players for the vampire tests, each group at its own spot far from everyone else's, facing +Z. */
public final class VampireTestKit {
    /**
     * Counts the spots handed out in this run; it is never reset, so every call moves further
     * along +X.
     */
    private static int spots;

    private VampireTestKit() {
    }

    /**
     * Each call gives an x 200 blocks past the last one (40200, 40400, ...), so groups from
     * different tests never meet.
     */
    public static double spot() {
        JojoTestHost.tick(1);
        return 40000 + 200 * ++spots;
    }

    public static ServerPlayer player(String name, double x, double z) {
        return JojoTestHost.joinAt(name, x, 0, z);
    }

    /** A vampire (race given by command, so combat mode is on) with a helmet against the sun. */
    public static ServerPlayer vampire(String name, double x, double z) {
        ServerPlayer player = player(name, x, z);
        assertEquals(1, JojoTestHost.command(player, "/jojo race give " + name + " vampire"));
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42206_));
        return player;
    }

    public static ServerLevel level() {
        return JojoTestHost.game().level;
    }
}
