/*
 * Synchronises time stop authority to clients with four values: whether a time stop is active, the
 * owner's UUID, which may be null, the owner's entity id and its stand's entity id. encode writes
 * a presence flag before the optional UUID, and decode mirrors that order. handle forwards the
 * four values unchanged to TheWorldClientData.applyTimeStopAuthority on the client main thread.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.client.stand.TheWorldClientData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class S2CTimeStopAuthorityPacket {
    private final boolean active;
    private final UUID ownerUuid;
    private final int ownerEntityId;
    private final int ownerStandEntityId;

    /**
     * No clamping happens here, so ids and the UUID reach the client exactly as the server passed
     * them.
     */
    public S2CTimeStopAuthorityPacket(boolean active, UUID ownerUuid, int ownerEntityId, int ownerStandEntityId) {
        this.active = active;
        this.ownerUuid = ownerUuid;
        this.ownerEntityId = ownerEntityId;
        this.ownerStandEntityId = ownerStandEntityId;
    }

    public static void encode(S2CTimeStopAuthorityPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.active);
        // The boolean tells decode whether a UUID follows, so a null owner round-trips as null.
        buf.writeBoolean(msg.ownerUuid != null);
        if (msg.ownerUuid != null) {
            buf.m_130077_(msg.ownerUuid);
        }
        // Both ids go out as fixed four-byte ints, so any int value, negatives included, is
        // carried as is; decode must read them with readInt in the same order.
        buf.writeInt(msg.ownerEntityId);
        buf.writeInt(msg.ownerStandEntityId);
    }

    public static S2CTimeStopAuthorityPacket decode(FriendlyByteBuf buf) {
        boolean active = buf.readBoolean();
        UUID ownerUuid = buf.readBoolean() ? buf.m_130259_() : null;
        int ownerEntityId = buf.readInt();
        int ownerStandEntityId = buf.readInt();
        return new S2CTimeStopAuthorityPacket(active, ownerUuid, ownerEntityId, ownerStandEntityId);
    }

    public static void handle(S2CTimeStopAuthorityPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TheWorldClientData.applyTimeStopAuthority(msg.active, msg.ownerUuid, msg.ownerEntityId, msg.ownerStandEntityId)));
        context.setPacketHandled(true);
    }
}
