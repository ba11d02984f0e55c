package com.sysaro.mod.stand;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.network.C2SStandTogglePacket;
import com.sysaro.mod.network.C2STheWorldSkillPacket;
import com.sysaro.mod.network.C2SToggleVampireCombatPacket;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.stand.entity.AbstractStandEntity;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Players for the stand tests, and client packets delivered as the channel does. */
public final class StandTestRig {
    private static final List<ServerPlayer> JOINED = new ArrayList<>();

    private StandTestRig() {
    }

    /** Dev's packets go through the real channel; other players' are encoded, decoded and handled with them as sender. */
    public static void send(ServerPlayer sender, Object message) {
        if (sender == JojoTestHost.dev()) {
            ModNetwork.CHANNEL.sendToServer(message);
            return;
        }
        try {
            Class<?> type = message.getClass();
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            type.getMethod("encode", type, FriendlyByteBuf.class).invoke(null, message, buf);
            Object decoded = type.getMethod("decode", FriendlyByteBuf.class).invoke(null, buf);
            NetworkEvent.Context context = new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender);
            Supplier<NetworkEvent.Context> supplier = () -> context;
            type.getMethod("handle", type, Supplier.class).invoke(null, decoded, supplier);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void skill(ServerPlayer player, int slot, int phase) {
        send(player, new C2STheWorldSkillPacket(slot, (byte) phase));
    }

    public static void aimedSkill(ServerPlayer player, int slot, int phase, Vec3 start, Vec3 direction, int entityId) {
        send(player, new C2STheWorldSkillPacket(slot, (byte) phase, start, direction, entityId));
    }

    /** A joined The World user at (x, 0, 0) facing +Z, in combat mode, with the stand summoned and idle. */
    public static ServerPlayer owner(String name, double x) {
        ServerPlayer player = player(name, x, 0.0D);
        JojoTestHost.command(player, "/jojo stand give " + name + " the_world");
        send(player, new C2SToggleVampireCombatPacket());
        send(player, new C2SStandTogglePacket());
        JojoTestHost.tick(41);
        return player;
    }

    /** A joined player at (x, 0, z) with 1000 health, so every hit can be read from {@link #lost}. */
    public static ServerPlayer victim(String name, double x, double z) {
        ServerPlayer player = player(name, x, z);
        player.m_21051_(Attributes.f_22276_).m_22118_(new AttributeModifier(UUID.randomUUID(), "tough", 980.0D,
                AttributeModifier.Operation.ADDITION));
        player.m_21153_(1000.0F);
        return player;
    }

    public static float lost(ServerPlayer victim) {
        return 1000.0F - victim.m_21223_();
    }

    public static StandActionState state(ServerPlayer owner) {
        AbstractStandEntity stand = StandManager.findOwnedStand(owner);
        return stand == null ? null : stand.getActionState();
    }

    /** Every player joined here leaves, ending their stands, charges and time stops. */
    public static void leaveAll() {
        JOINED.forEach(JojoTestHost::leave);
        JOINED.clear();
        JojoTestHost.tick(1);
    }

    /** A joined player at (x, 0, z) facing +Z. */
    public static ServerPlayer player(String name, double x, double z) {
        ServerPlayer player = JojoTestHost.join(name);
        JOINED.add(player);
        player.m_6034_(x, 0.0D, z);
        player.m_146922_(0.0F);
        return player;
    }
}
