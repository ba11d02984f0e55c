package com.sysaro.mod.spin;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.network.C2SSpinActionPacket;
import com.sysaro.mod.network.C2SSpinBookPagePacket;
import com.sysaro.mod.network.C2SSpinHorseInputPacket;
import com.sysaro.mod.registry.ModItems;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Shared setup for the Spin tests: Spin users on the ground, and their client packets. */
final class SpinTestKit {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private SpinTestKit() {
    }

    static void page(ServerPlayer player, int page) {
        JojoTestHost.send(player, new C2SSpinBookPagePacket(page));
    }

    static void act(ServerPlayer player, byte action) {
        JojoTestHost.send(player, new C2SSpinActionPacket(action));
    }

    /** A throw aimed from the eye at a point, as the client sends its camera ray. */
    static void throwAt(ServerPlayer player, Vec3 point) {
        Vec3 eye = player.m_146892_();
        // The packet carries the eye position and a vector worked out from the target point and
        // that eye, so the throw starts where the player's view starts.
        JojoTestHost.send(player, new C2SSpinActionPacket(C2SSpinActionPacket.THROW, eye, point.m_82546_(eye)));
    }

    static void ride(ServerPlayer player, float forward, boolean sprint) {
        // Only forward and sprint vary here; the other two inputs are always 0 and false.
        JojoTestHost.send(player, new C2SSpinHorseInputPacket(forward, 0.0F, sprint, false));
    }

    /** A joined player standing at (x, 0, z) facing +Z, a Spin user with the given lessons and a ball in hand. */
    static ServerPlayer spinUser(String name, double x, double z, int lessons) {
        ServerPlayer player = JojoTestHost.joinAt(name, x, 0.0D, z);
        SpinData.setSpinUser(player, true);
        SpinData.setBookStarted(player, true);
        SpinData.setCompletedLessons(player, lessons);
        // The ball goes into slot 0, the same slot that hold() writes.
        hold(player, 0, ModItems.STEEL_BALL.get());
        return player;
    }

    static void hold(ServerPlayer player, int slot, Item item) {
        player.m_150109_().m_6836_(slot, new ItemStack(item));
        player.m_150109_().f_35977_ = 0;
    }

    static int count(ServerPlayer player, Item item) {
        int count = 0;
        // Scans every slot and adds up stack sizes, so split stacks all count. The result is 0
        // when the item is nowhere in the inventory.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /** Ticks until the condition holds (at most the given ticks); true if it did. */
    static boolean tickUntil(int max, Supplier<Boolean> condition) {
        // The check runs before each tick, so a condition that already holds returns true without
        // ticking.
        for (int i = 0; i < max; i++) {
            if (condition.get()) {
                return true;
            }
            JojoTestHost.tick(1);
        }
        // One last check after the final tick, so a condition met on tick max still counts. With
        // max 0 this is the only check.
        return condition.get();
    }
}
