/*
 * Carries one The World skill input: a slot, an action code and an optional aim ray with a
 * targeted entity id. encode writes the ray part only when hasAimRay is set, and decode reads the
 * same layout back. handle passes the values to TheWorldCombatRuntime.handleSkillInput and turns
 * an absent ray into null vectors and -1.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.sequence.StandArrowServerSequence;
import com.sysaro.mod.sequence.StoneMaskServerSequence;
import com.sysaro.mod.stand.theworld.TheWorldCombatRuntime;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * 世界替身技能输入包。
 */
public final class C2STheWorldSkillPacket {

    /**
     * These are the codes for the action byte. The numbering differs from C2STuskSkillPacket,
     * where START is 0, so each packet must use its own constants.
     */
    public static final byte PRESS = 0;
    public static final byte START = 1;
    public static final byte STOP = 2;

    /**
     * The slot is written as one byte and read back as a signed byte, so only values from -128 to
     * 127 round-trip unchanged.
     */
    private final int slot;
    private final byte action;
    /**
     * This flag is set by the constructor chosen, not inferred from the vectors. The two-argument
     * form marks no ray, and the five-argument form always marks one.
     */
    private final boolean hasAimRay;
    private final Vec3 aimStart;
    private final Vec3 aimDirection;
    private final int aimedEntityId;

    /**
     * For inputs without aim, both vectors are set to Vec3.f_82478_ and the target id to -1.
     */
    public C2STheWorldSkillPacket(final int slot, final byte action) {
        this(slot, action, false, Vec3.f_82478_, Vec3.f_82478_, -1);
    }

    public C2STheWorldSkillPacket(final int slot,
                                  final byte action,
                                  final Vec3 aimStart,
                                  final Vec3 aimDirection,
                                  final int aimedEntityId) {
        this(slot, action, true, aimStart, aimDirection, aimedEntityId);
    }

    private C2STheWorldSkillPacket(final int slot,
                                   final byte action,
                                   final boolean hasAimRay,
                                   final Vec3 aimStart,
                                   final Vec3 aimDirection,
                                   final int aimedEntityId) {
        this.slot = slot;
        this.action = action;
        this.hasAimRay = hasAimRay;
        // Null vectors are replaced here so that encode can read their components without a null
        // check.
        this.aimStart = aimStart == null ? Vec3.f_82478_ : aimStart;
        this.aimDirection = aimDirection == null ? Vec3.f_82478_ : aimDirection;
        this.aimedEntityId = aimedEntityId;
    }

    public static void encode(final C2STheWorldSkillPacket message, final FriendlyByteBuf buffer) {
        buffer.writeByte(message.slot);
        buffer.writeByte(message.action);
        buffer.writeBoolean(message.hasAimRay);
        if (message.hasAimRay) {
            buffer.writeDouble(message.aimStart.f_82479_);
            buffer.writeDouble(message.aimStart.f_82480_);
            buffer.writeDouble(message.aimStart.f_82481_);
            buffer.writeDouble(message.aimDirection.f_82479_);
            buffer.writeDouble(message.aimDirection.f_82480_);
            buffer.writeDouble(message.aimDirection.f_82481_);
            // 实体 ID 加一写入，使 -1（无目标）也能以非负变长整数传输
            buffer.m_130130_(message.aimedEntityId + 1);
        }
    }

    public static C2STheWorldSkillPacket decode(final FriendlyByteBuf buffer) {
        final int slot = buffer.readByte();
        final byte action = buffer.readByte();
        final boolean hasAimRay = buffer.readBoolean();
        // Without a ray nothing follows the flag, so decode stops here and rebuilds the packet
        // through the two-argument constructor.
        if (!hasAimRay) {
            return new C2STheWorldSkillPacket(slot, action);
        }

        // The six doubles are read start first and then direction, matching encode, followed by
        // the entity id minus one. A written 0 gives -1 and a written 43 gives 42.
        return new C2STheWorldSkillPacket(
                slot,
                action,
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.m_130242_() - 1
        );
    }

    public static void handle(final C2STheWorldSkillPacket message,
                              final Supplier<NetworkEvent.Context> contextSupplier) {
        final NetworkEvent.Context context = contextSupplier.get();

        context.enqueueWork(() -> {
            final ServerPlayer player = context.getSender();
            // Only a missing sender and the two sequences stop the input here. When hasAimRay is
            // false, the placeholder vectors are not forwarded.
            if (player == null
                    || StoneMaskServerSequence.isActive(player)
                    || StandArrowServerSequence.isActive(player)) {
                return;
            }

            // 槽位语义交给服务端解释。
            TheWorldCombatRuntime.handleSkillInput(
                    player,
                    message.slot,
                    message.action,
                    message.hasAimRay ? message.aimStart : null,
                    message.hasAimRay ? message.aimDirection : null,
                    message.hasAimRay ? message.aimedEntityId : -1
            );
        });

        context.setPacketHandled(true);
    }
}
