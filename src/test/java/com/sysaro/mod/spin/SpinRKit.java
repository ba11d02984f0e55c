package com.sysaro.mod.spin;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.network.C2SSpinActionPacket;
import com.sysaro.mod.network.C2SSpinBookPagePacket;
import com.sysaro.mod.network.C2SSpinHorseInputPacket;
import com.sysaro.mod.registry.ModItems;

import io.netty.buffer.Unpooled;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Shared setup for the Spin tests: packets as the channel delivers them (encoded, decoded, sender set). */
final class SpinRKit {
    private SpinRKit() {
    }

    static <M> void send(ServerPlayer sender, M message, BiConsumer<M, FriendlyByteBuf> encoder,
                         Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        encoder.accept(message, buf);
        NetworkEvent.Context context = new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender);
        handler.accept(decoder.apply(buf), () -> context);
    }

    static void page(ServerPlayer player, int page) {
        send(player, new C2SSpinBookPagePacket(page), C2SSpinBookPagePacket::encode, C2SSpinBookPagePacket::decode,
                C2SSpinBookPagePacket::handle);
    }

    static void act(ServerPlayer player, byte action) {
        send(player, new C2SSpinActionPacket(action), C2SSpinActionPacket::encode, C2SSpinActionPacket::decode,
                C2SSpinActionPacket::handle);
    }

    /** A throw aimed from the eye at a point, as the client sends its camera ray. */
    static void throwAt(ServerPlayer player, Vec3 point) {
        Vec3 eye = player.m_146892_();
        send(player, new C2SSpinActionPacket(C2SSpinActionPacket.THROW, eye, point.m_82546_(eye)),
                C2SSpinActionPacket::encode, C2SSpinActionPacket::decode, C2SSpinActionPacket::handle);
    }

    static void ride(ServerPlayer player, float forward, boolean sprint) {
        send(player, new C2SSpinHorseInputPacket(forward, 0.0F, sprint, false), C2SSpinHorseInputPacket::encode,
                C2SSpinHorseInputPacket::decode, C2SSpinHorseInputPacket::handle);
    }

    /** A joined player standing at (x, 64, z) facing +Z, a Spin user with the given lessons and a ball in hand. */
    static ServerPlayer spinUser(String name, double x, double z, int lessons) {
        ServerPlayer player = at(JojoTestHost.join(name), x, z);
        SpinData.setSpinUser(player, true);
        SpinData.setBookStarted(player, true);
        SpinData.setCompletedLessons(player, lessons);
        hold(player, 0, ModItems.STEEL_BALL.get());
        return player;
    }

    static ServerPlayer at(ServerPlayer player, double x, double z) {
        player.m_6034_(x, 64.0D, z);
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        return player;
    }

    static void hold(ServerPlayer player, int slot, Item item) {
        player.m_150109_().m_6836_(slot, new ItemStack(item));
        player.m_150109_().f_35977_ = 0;
    }

    static int count(ServerPlayer player, Item item) {
        int count = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    static boolean said(ServerPlayer player, String key) {
        return player.getChatLines().stream().anyMatch(line -> line.contains(key));
    }

    /** Ticks until the condition holds (at most the given ticks); true if it did. */
    static boolean tickUntil(int max, Supplier<Boolean> condition) {
        for (int i = 0; i < max; i++) {
            if (condition.get()) {
                return true;
            }
            JojoTestHost.tick(1);
        }
        return condition.get();
    }
}
