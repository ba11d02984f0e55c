/*
 * Server-to-client sync of a player's Tusk state: ownership, unlocked and current act, nail counts
 * per arm, the active arm, five skill cooldowns and a skill lock code. decode bounds each small
 * field to a fixed range, so TuskClientPacketHandlers.handleSync only sees values inside those
 * ranges.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.client.network.TuskClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CSyncTuskDataPacket(
        boolean owned,
        int unlockedAct,
        int currentAct,
        int rightNails,
        int leftNails,
        boolean activeRightArm,
        int primaryCooldown,
        int volleyCooldown,
        int glideCooldown,
        int act4RemoteRushCooldown,
        int act4BarrageCooldown,
        byte skillLockState
) {
    /**
     * These are the skill lock codes. sanitizeSkillLock treats any byte outside
     * SKILL_LOCK_NONE..SKILL_LOCK_HERBAL_TEA as SKILL_LOCK_NONE.
     */
    public static final byte SKILL_LOCK_NONE = 0;
    public static final byte SKILL_LOCK_SUMMON = 1;
    public static final byte SKILL_LOCK_ACT4_X = 2;
    public static final byte SKILL_LOCK_ACT4_V = 3;
    public static final byte SKILL_LOCK_HERBAL_TEA = 4;

    public static void encode(S2CSyncTuskDataPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.owned);
        // Each act value and each nail count goes out as a single byte.
        buffer.writeByte(packet.unlockedAct);
        buffer.writeByte(packet.currentAct);
        buffer.writeByte(packet.rightNails);
        buffer.writeByte(packet.leftNails);
        buffer.writeBoolean(packet.activeRightArm);
        buffer.m_130130_(Math.max(0, packet.primaryCooldown));
        buffer.m_130130_(Math.max(0, packet.volleyCooldown));
        buffer.m_130130_(Math.max(0, packet.glideCooldown));
        buffer.m_130130_(Math.max(0, packet.act4RemoteRushCooldown));
        buffer.m_130130_(Math.max(0, packet.act4BarrageCooldown));
        buffer.writeByte(sanitizeSkillLock(packet.skillLockState));
    }

    public static S2CSyncTuskDataPacket decode(FriendlyByteBuf buffer) {
        // After an unsigned read, acts are clamped to 0..4 and nail counts to 0..5, so a nail
        // count of 9 arrives as 5. Cooldowns are floored at zero.
        return new S2CSyncTuskDataPacket(
                buffer.readBoolean(),
                Math.max(0, Math.min(4, buffer.readUnsignedByte())),
                Math.max(0, Math.min(4, buffer.readUnsignedByte())),
                Math.max(0, Math.min(5, buffer.readUnsignedByte())),
                Math.max(0, Math.min(5, buffer.readUnsignedByte())),
                buffer.readBoolean(),
                Math.max(0, buffer.m_130242_()),
                Math.max(0, buffer.m_130242_()),
                Math.max(0, buffer.m_130242_()),
                Math.max(0, buffer.m_130242_()),
                Math.max(0, buffer.m_130242_()),
                sanitizeSkillLock(buffer.readByte())
        );
    }

    /**
     * This is applied in both encode and decode: a state of 7 or -1 becomes 0, while 0 to 4 pass
     * unchanged.
     */
    private static byte sanitizeSkillLock(byte state) {
        return state >= SKILL_LOCK_NONE && state <= SKILL_LOCK_HERBAL_TEA ? state : SKILL_LOCK_NONE;
    }

    public static void handle(S2CSyncTuskDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TuskClientPacketHandlers.handleSync(packet)));
        context.setPacketHandled(true);
    }
}
