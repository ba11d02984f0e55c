/*
 * Updates the Tusk glide state of the entity given by playerId on clients: an active flag plus a
 * surface normal, a direction and a velocity. encode writes the vectors only while the glide is
 * active. decode fills an inactive packet with Vec3.f_82478_ for all three, so the client handler
 * always receives non-null vectors. handle forwards the fields to TuskGlideClientState.update on
 * the client main thread.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.client.animation.TuskGlideClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CTuskGlideStatePacket(int playerId, boolean active, Vec3 normal, Vec3 direction, Vec3 velocity) {
    public static void encode(S2CTuskGlideStatePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.playerId);
        buf.writeBoolean(msg.active);
        // An inactive packet ends after the id and the flag; decode checks the same flag before
        // reading any vector, which keeps both sides aligned.
        if (!msg.active) {
            return;
        }
        S2CTuskGlideStatePacket.writeVector(buf, msg.normal);
        S2CTuskGlideStatePacket.writeVector(buf, msg.direction);
        S2CTuskGlideStatePacket.writeVector(buf, msg.velocity);
    }

    public static S2CTuskGlideStatePacket decode(FriendlyByteBuf buf) {
        int playerId = buf.m_130242_();
        boolean active = buf.readBoolean();
        if (!active) {
            return new S2CTuskGlideStatePacket(playerId, false, Vec3.f_82478_, Vec3.f_82478_, Vec3.f_82478_);
        }
        // Left-to-right argument evaluation assigns the three reads to normal, direction and
        // velocity, in encode's order.
        return new S2CTuskGlideStatePacket(playerId, true, S2CTuskGlideStatePacket.readVector(buf), S2CTuskGlideStatePacket.readVector(buf), S2CTuskGlideStatePacket.readVector(buf));
    }

    public static void handle(S2CTuskGlideStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TuskGlideClientState.update(msg.playerId, msg.active, msg.normal, msg.direction, msg.velocity)));
        context.setPacketHandled(true);
    }

    private static void writeVector(FriendlyByteBuf buf, Vec3 vector) {
        // A null vector becomes Vec3.f_82478_, so encoding never fails on a missing vector.
        Vec3 safe = vector == null ? Vec3.f_82478_ : vector;
        // Components are narrowed to float, so a value such as 0.1 arrives as the nearest float
        // rather than the exact double.
        buf.writeFloat((float)safe.f_82479_);
        buf.writeFloat((float)safe.f_82480_);
        buf.writeFloat((float)safe.f_82481_);
    }

    private static Vec3 readVector(FriendlyByteBuf buf) {
        return new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat());
    }
}
