/*
 * Tells clients to play a named animation on the entity with the given id. The client side passes
 * the packet to VampireClientPacketHandlers.handlePlayPlayerAnimation.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.client.network.VampireClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class S2CPlayPlayerAnimationPacket {

    private final int entityId;
    private final String animationName;

    public S2CPlayPlayerAnimationPacket(int entityId, String animationName) {
        this.entityId = entityId;
        // A null name becomes the empty string, so encode always has a string to write and the
        // getter never returns null.
        this.animationName = animationName == null ? "" : animationName;
    }

    public int entityId() {
        return entityId;
    }

    public String animationName() {
        return animationName;
    }

    public static void encode(S2CPlayPlayerAnimationPacket packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.entityId);
        // The entity id is written before the name. decode reads them in the same order and passes
        // the same 128 argument, so the two sides must be changed together.
        buffer.m_130072_(packet.animationName, 128);
    }

    public static S2CPlayPlayerAnimationPacket decode(FriendlyByteBuf buffer) {
        return new S2CPlayPlayerAnimationPacket(buffer.readInt(), buffer.m_130136_(128));
    }

    public static void handle(S2CPlayPlayerAnimationPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> VampireClientPacketHandlers.handlePlayPlayerAnimation(packet)
        ));
        context.setPacketHandled(true);
    }
}
