package com.sysaro.mod.vampire;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.network.ModNetwork;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

/** Players for the vampire tests, each group at its own spot far from everyone else's, facing +Z. */
public final class VampireTestKit {
    private static int spots;

    private VampireTestKit() {
    }

    public static double spot() {
        JojoTestHost.tick(1);
        return 40000 + 200 * ++spots;
    }

    public static ServerPlayer player(String name, double x, double z) {
        ServerPlayer player = JojoTestHost.join(name);
        player.m_7678_(x, 64, z, 0, 0);
        player.m_146867_();
        return player;
    }

    /** A vampire (race given by command, so combat mode is on) with a helmet against the sun. */
    public static ServerPlayer vampire(String name, double x, double z) {
        ServerPlayer player = player(name, x, z);
        assertEquals(1, JojoTestHost.command(player, "/jojo race give " + name + " vampire"));
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42206_));
        return player;
    }

    /** Raises max health to the given value and heals to it. */
    public static void maxHealth(LivingEntity entity, double health) {
        entity.m_21051_(Attributes.f_22276_).m_22118_(new AttributeModifier(UUID.randomUUID(), "test", health - 20,
                AttributeModifier.Operation.ADDITION));
        entity.m_21153_((float) health);
    }

    /** A packet from the sender's client, delivered through the mod's channel as the network does. */
    public static void send(ServerPlayer sender, Object packet) {
        try {
            Method deliver = SimpleChannel.class.getDeclaredMethod("deliver", Object.class, NetworkDirection.class, ServerPlayer.class);
            deliver.setAccessible(true);
            deliver.invoke(ModNetwork.CHANNEL, packet, NetworkDirection.PLAY_TO_SERVER, sender);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Level level() {
        return JojoTestHost.game().level;
    }
}
