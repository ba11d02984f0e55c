package com.sysaro.mod.network;

import com.sysaro.mod.client.sound.TuskSoundController;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A Tusk or The World sound for the client to play, replace or stop. The key entity and sound id
 * name the tracked instance; the follow id is -1 when the sound follows nobody, and a non-spatial
 * sound carries no position.
 */
public record S2CTuskSoundPacket(int keyEntityId,
                                 int followEntityId,
                                 ResourceLocation soundId,
                                 byte action,
                                 boolean nonSpatial,
                                 Vec3 position,
                                 float volume,
                                 float pitch) {

    public static void encode(S2CTuskSoundPacket msg, FriendlyByteBuf buf) {
        // writeInt rather than VarInt for the ids, so the -1 follow id keeps a fixed size.
        buf.writeInt(msg.keyEntityId);
        buf.writeInt(msg.followEntityId);
        buf.m_130085_(msg.soundId);
        // Sent as one byte, so action values must fit in -128 to 127.
        buf.writeByte(msg.action);
        buf.writeBoolean(msg.nonSpatial);
        // A flat sound is played without a world position, so none is written; decode must branch
        // on the same flag.
        if (!msg.nonSpatial) {
            // A spatial sound with no position is sent at the origin instead of failing on null.
            Vec3 position = msg.position == null ? Vec3.f_82478_ : msg.position;
            buf.writeDouble(position.f_82479_);
            buf.writeDouble(position.f_82480_);
            buf.writeDouble(position.f_82481_);
        }
        buf.writeFloat(msg.volume);
        buf.writeFloat(msg.pitch);
    }

    public static S2CTuskSoundPacket decode(FriendlyByteBuf buf) {
        // Fixed 4-byte ints: the two ids always cost 8 bytes, whatever their value.
        int keyEntityId = buf.readInt();
        int followEntityId = buf.readInt();
        ResourceLocation soundId = buf.m_130281_();
        byte action = buf.readByte();
        boolean nonSpatial = buf.readBoolean();
        // Non-spatial packets come back with the origin rather than null, so decoded packets
        // always carry a position.
        Vec3 position = nonSpatial
                ? Vec3.f_82478_
                : new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        // Volume and then pitch are read after the optional position, matching encode's order.
        return new S2CTuskSoundPacket(keyEntityId, followEntityId, soundId, action, nonSpatial, position,
                buf.readFloat(), buf.readFloat());
    }

    public static void handle(S2CTuskSoundPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TuskSoundController.handle(msg)));
        context.setPacketHandled(true);
    }
}
