/*
 * Carries a snapshot of The World combat state from server to client: five ability cooldowns with
 * their totals, charge progress for the time stop and knife abilities, counter readiness, a rush
 * type, and the current time stop with its owner, the owner's stand and its remaining and total
 * ticks. The constructor normalises every input: it clamps tick counts and array slots to zero or
 * more, and it turns counterTimeStop off when no time stop is active. Because of that, decode can
 * pass raw buffer values straight through it. encode and decode must handle the same fields in the
 * same order, and handle passes the decoded snapshot to TheWorldClientData.apply on the client
 * main thread.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.client.stand.TheWorldClientData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class S2CTheWorldCombatPacket {
    /**
     * Six slots indexed 0 to 5, of which only 1 to 5 travel over the wire, so on the receiving
     * side slot 0 is always 0.
     */
    private final int[] cooldownTicks;
    private final int[] cooldownTotalTicks;
    private final boolean standOwned;
    private final boolean timeStopCharging;
    private final int timeStopChargeTicks;
    private final boolean knifeCharging;
    private final int knifeChargeTicks;
    private final int counterReadyTicks;
    private final int rushType;
    private final boolean timeStopActive;
    private final boolean counterTimeStop;
    private final UUID timeStopOwner;
    private final boolean localPlayerIsTimeStopOwner;
    private final int timeStopOwnerStandEntityId;
    private final int timeStopRemainingTicks;
    private final int timeStopTotalTicks;

    public S2CTheWorldCombatPacket(int[] cooldownTicks, int[] cooldownTotalTicks, boolean standOwned, boolean timeStopCharging, int timeStopChargeTicks, boolean knifeCharging, int knifeChargeTicks, int counterReadyTicks, int rushType, boolean timeStopActive, boolean counterTimeStop, UUID timeStopOwner, boolean localPlayerIsTimeStopOwner, int timeStopOwnerStandEntityId, int timeStopRemainingTicks, int timeStopTotalTicks) {
        // copy gives the packet its own six-slot array, so later changes to the caller's array do
        // not alter the packet, and a null or short array leaves the missing slots at 0.
        this.cooldownTicks = copy(cooldownTicks);
        this.cooldownTotalTicks = copy(cooldownTotalTicks);
        this.standOwned = standOwned;
        this.timeStopCharging = timeStopCharging;
        this.timeStopChargeTicks = Math.max(0, timeStopChargeTicks);
        this.knifeCharging = knifeCharging;
        this.knifeChargeTicks = Math.max(0, knifeChargeTicks);
        this.counterReadyTicks = Math.max(0, counterReadyTicks);
        // encode sends this as a single byte and decode reads that byte signed, so only values 0
        // to 127 arrive unchanged; a larger value arrives negative and this clamp then makes it 0.
        this.rushType = Math.max(0, rushType);
        this.timeStopActive = timeStopActive;
        // A counter time stop only exists inside an active one, so with timeStopActive false this
        // is false whatever the caller passed.
        this.counterTimeStop = timeStopActive && counterTimeStop;
        this.timeStopOwner = timeStopOwner;
        this.localPlayerIsTimeStopOwner = localPlayerIsTimeStopOwner;
        this.timeStopOwnerStandEntityId = timeStopOwnerStandEntityId;
        this.timeStopRemainingTicks = Math.max(0, timeStopRemainingTicks);
        this.timeStopTotalTicks = Math.max(0, timeStopTotalTicks);
    }

    /**
     * Returns a fresh copy on each call, so a caller can modify the result without affecting the
     * packet.
     */
    public int[] cooldownTicks() {
        return copy(this.cooldownTicks);
    }

    public int[] cooldownTotalTicks() {
        return copy(this.cooldownTotalTicks);
    }

    public boolean standOwned() {
        return this.standOwned;
    }

    public boolean timeStopCharging() {
        return this.timeStopCharging;
    }

    public int timeStopChargeTicks() {
        return this.timeStopChargeTicks;
    }

    public boolean knifeCharging() {
        return this.knifeCharging;
    }

    public int knifeChargeTicks() {
        return this.knifeChargeTicks;
    }

    public int counterReadyTicks() {
        return this.counterReadyTicks;
    }

    public int rushType() {
        return this.rushType;
    }

    public boolean timeStopActive() {
        return this.timeStopActive;
    }

    public boolean counterTimeStop() {
        return this.counterTimeStop;
    }

    public UUID timeStopOwner() {
        return this.timeStopOwner;
    }

    public boolean localPlayerIsTimeStopOwner() {
        return this.localPlayerIsTimeStopOwner;
    }

    public int timeStopOwnerStandEntityId() {
        return this.timeStopOwnerStandEntityId;
    }

    public int timeStopRemainingTicks() {
        return this.timeStopRemainingTicks;
    }

    public int timeStopTotalTicks() {
        return this.timeStopTotalTicks;
    }

    /**
     * The order of writes here is the wire format and must match decode exactly; after the
     * constructor both arrays are six long, so indexes 1 to 5 are always in range.
     */
    public static void encode(S2CTheWorldCombatPacket msg, FriendlyByteBuf buf) {
        // Slot 0 is unused; only slots 1 to 5 are sent.
        for (int i = 1; i <= 5; i++) {
            buf.m_130130_(msg.cooldownTicks[i]);
        }
        for (int i = 1; i <= 5; i++) {
            buf.m_130130_(msg.cooldownTotalTicks[i]);
        }
        buf.writeBoolean(msg.standOwned);
        buf.writeBoolean(msg.timeStopCharging);
        buf.m_130130_(msg.timeStopChargeTicks);
        buf.writeBoolean(msg.knifeCharging);
        buf.m_130130_(msg.knifeChargeTicks);
        buf.m_130130_(msg.counterReadyTicks);
        buf.writeByte(msg.rushType);
        buf.writeBoolean(msg.timeStopActive);
        buf.writeBoolean(msg.counterTimeStop);
        // The presence flag tells decode whether a UUID follows, so a null owner costs one boolean
        // and comes back as null.
        buf.writeBoolean(msg.timeStopOwner != null);
        if (msg.timeStopOwner != null) {
            buf.m_130077_(msg.timeStopOwner);
        }
        buf.writeBoolean(msg.localPlayerIsTimeStopOwner);
        buf.m_130130_(msg.timeStopOwnerStandEntityId);
        buf.m_130130_(msg.timeStopRemainingTicks);
        buf.m_130130_(msg.timeStopTotalTicks);
    }

    public static S2CTheWorldCombatPacket decode(FriendlyByteBuf buf) {
        // Slot 0 of each array is never read from the buffer and stays 0.
        int[] cooldowns = new int[6];
        int[] totals = new int[6];
        for (int i = 1; i <= 5; i++) {
            // Negative values are clamped here and again by the constructor's copy.
            cooldowns[i] = Math.max(0, buf.m_130242_());
        }
        for (int i = 1; i <= 5; i++) {
            totals[i] = Math.max(0, buf.m_130242_());
        }
        boolean standOwned = buf.readBoolean();
        boolean charging = buf.readBoolean();
        int chargeTicks = buf.m_130242_();
        boolean knifeCharging = buf.readBoolean();
        int knifeChargeTicks = buf.m_130242_();
        int counterTicks = buf.m_130242_();
        int rushType = buf.readByte();
        boolean active = buf.readBoolean();
        boolean counterTimeStop = buf.readBoolean();
        UUID owner = buf.readBoolean() ? buf.m_130259_() : null;
        boolean localOwner = buf.readBoolean();
        int ownerStandEntityId = buf.m_130242_();
        int remaining = buf.m_130242_();
        int total = buf.m_130242_();
        // Scalar fields are passed raw, and the constructor applies the same clamps as on the
        // sending side; for example, a chargeTicks of -5 becomes 0.
        return new S2CTheWorldCombatPacket(cooldowns, totals, standOwned, charging, chargeTicks, knifeCharging, knifeChargeTicks, counterTicks, rushType, active, counterTimeStop, owner, localOwner, ownerStandEntityId, remaining, total);
    }

    public static void handle(S2CTheWorldCombatPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // enqueueWork moves the update off the network thread onto the main thread, and
        // DistExecutor runs TheWorldClientData.apply only on the client distribution, which keeps
        // the client-side call off a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TheWorldClientData.apply(msg)));
        context.setPacketHandled(true);
    }

    /**
     * Normalises any int array to exactly six non-negative slots: entries past index 5 are
     * dropped, missing ones stay 0 and null gives all zeros. For example, {0, 40, -3} becomes {0,
     * 40, 0, 0, 0, 0}.
     */
    private static int[] copy(int[] source) {
        int[] result = new int[6];
        if (source != null) {
            System.arraycopy(source, 0, result, 0, Math.min(source.length, result.length));
        }
        for (int i = 0; i < result.length; i++) {
            result[i] = Math.max(0, result[i]);
        }
        return result;
    }
}
