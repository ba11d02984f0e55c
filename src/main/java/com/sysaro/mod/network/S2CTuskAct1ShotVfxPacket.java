/*
 * Asks clients to draw a Tusk Act 1 shot effect from an origin to a target point, with a palette
 * switch and a scale for the sphere at the origin; handle forwards the four values to
 * TuskAct1ShotClientEffects.spawn on the client main thread.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.client.effect.TuskAct1ShotClientEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CTuskAct1ShotVfxPacket(Vec3 origin, Vec3 target, boolean bluePalette, float originSphereScale) {
    
    public static void encode(S2CTuskAct1ShotVfxPacket msg, FriendlyByteBuf buf) {
        S2CTuskAct1ShotVfxPacket.writeVector(buf, msg.origin);
        S2CTuskAct1ShotVfxPacket.writeVector(buf, msg.target);
        buf.writeBoolean(msg.bluePalette);
        buf.writeFloat(msg.originSphereScale);
    }

    
    public static S2CTuskAct1ShotVfxPacket decode(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the first readVector result becomes origin and
        // the second becomes target, matching encode, which writes origin first.
        return new S2CTuskAct1ShotVfxPacket(S2CTuskAct1ShotVfxPacket.readVector(buf), S2CTuskAct1ShotVfxPacket.readVector(buf), buf.readBoolean(), buf.readFloat());
    }

    
    public static void handle(S2CTuskAct1ShotVfxPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TuskAct1ShotClientEffects.spawn(msg.origin, msg.target, msg.bluePalette, msg.originSphereScale)));
        context.setPacketHandled(true);
    }

    private static void writeVector(FriendlyByteBuf buf, Vec3 vec) {
        // A null vector is written as Vec3.f_82478_, so decode always produces non-null vectors
        // even when the sender passed null.
        Vec3 safeVec = vec == null ? Vec3.f_82478_ : vec;
        // Each component is written as a full double, so positions arrive without loss of
        // precision.
        buf.writeDouble(safeVec.f_82479_);
        buf.writeDouble(safeVec.f_82480_);
        buf.writeDouble(safeVec.f_82481_);
    }

    private static Vec3 readVector(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }
}
