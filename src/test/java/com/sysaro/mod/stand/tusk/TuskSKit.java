package com.sysaro.mod.stand.tusk;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.network.C2SStandTogglePacket;
import com.sysaro.mod.network.C2SToggleVampireCombatPacket;
import com.sysaro.mod.network.C2STuskHerbalTeaPacket;
import com.sysaro.mod.network.C2STuskSkillPacket;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Helper S's kit: client packets delivered as the channel does (encoded, decoded, handled with the sender set). */
final class TuskSKit {
    static final byte START = C2STuskSkillPacket.START, STOP = C2STuskSkillPacket.STOP, PRESS = C2STuskSkillPacket.PRESS;
    private static final List<ServerPlayer> JOINED = new ArrayList<>();

    private TuskSKit() {
    }

    static <M> void c2s(ServerPlayer sender, M message, BiConsumer<M, FriendlyByteBuf> encoder,
                        Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        encoder.accept(message, buf);
        NetworkEvent.Context context = new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender);
        handler.accept(decoder.apply(buf), () -> context);
    }

    static void skill(ServerPlayer p, int slot, byte action) {
        c2s(p, new C2STuskSkillPacket(slot, action), C2STuskSkillPacket::encode, C2STuskSkillPacket::decode,
                C2STuskSkillPacket::handle);
    }

    /** A skill input whose crosshair ray runs from the eye to the given point. */
    static void aimed(ServerPlayer p, int slot, byte action, Vec3 at) {
        Vec3 eye = p.m_146892_();
        c2s(p, new C2STuskSkillPacket(slot, action, eye, at.m_82546_(eye)), C2STuskSkillPacket::encode,
                C2STuskSkillPacket::decode, C2STuskSkillPacket::handle);
    }

    static void toggleStand(ServerPlayer p) {
        c2s(p, new C2SStandTogglePacket(), C2SStandTogglePacket::encode, C2SStandTogglePacket::decode,
                C2SStandTogglePacket::handle);
    }

    static void toggleCombat(ServerPlayer p) {
        c2s(p, new C2SToggleVampireCombatPacket(), C2SToggleVampireCombatPacket::encode,
                C2SToggleVampireCombatPacket::decode, C2SToggleVampireCombatPacket::handle);
    }

    static void tea(ServerPlayer p) {
        c2s(p, new C2STuskHerbalTeaPacket(), C2STuskHerbalTeaPacket::encode, C2STuskHerbalTeaPacket::decode,
                C2STuskHerbalTeaPacket::handle);
    }

    /** A joined player standing on a stone floor at (x, 0, z), looking along +z. */
    static ServerPlayer placed(String name, double x, double z) {
        ServerPlayer p = JojoTestHost.join(name);
        JOINED.add(p);
        p.m_6034_(x, 0.0, z);
        p.m_6853_(true);
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 12; dz++) {
                JojoTestHost.game().level.setBlock(new BlockPos((int) x + dx, -1, (int) z + dz), Blocks.f_50069_.m_49966_());
            }
        }
        return p;
    }

    /** Tusk given by command (acts 1-4), summoned by the stand key, presentation over, combat mode on, at act. */
    static ServerPlayer tusk(String name, double x, int act) {
        ServerPlayer p = placed(name, x, 0.0);
        JojoTestHost.command(p, "/jojo stand give " + name + " tusk");
        toggleStand(p);
        JojoTestHost.tick(30);
        toggleCombat(p);
        for (int i = 1; i < act; i++) {
            skill(p, 5, PRESS);
            JojoTestHost.tick(60);
        }
        return p;
    }

    static Horse mount(ServerPlayer p) {
        Horse horse = EntityType.f_20457_.m_20615_(p.m_284548_());
        horse.m_6034_(p.m_20185_(), 0.0, p.m_20189_());
        p.m_284548_().m_7967_(horse);
        p.m_20329_(horse);
        return horse;
    }

    static void leaveAll() {
        JOINED.forEach(JojoTestHost::leave);
        JOINED.clear();
    }
}
