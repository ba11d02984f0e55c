/*
 * Carries one Tusk skill input: a slot, an action, optional groups of vectors and two movement
 * floats. Each group (aim ray, palms, arm midpoints, head anchors) has a presence flag. encode
 * writes a group's vectors only when its flag is set. decode reads the same flags in the same
 * order and fills absent groups with Vec3.f_82478_. handle turns absent groups back into nulls for
 * TuskCombatHandler.handleSkill. The public convenience constructors chain down to the full anchor
 * constructor, which derives every flag from null checks.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.stand.tusk.TuskCombatHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * 百万侍领域技能通用输入包。
 * <p>
 * 该包承载“开始 / 结束 / 点按 / 瞄准更新”四类动作。
 * 对瞄准类技能，这里还会顺带带上客户端的射线起点与方向，
 * 以及可选的手掌、手臂中点和头部锚点。
 */
public record C2STuskSkillPacket(int slot,
                                 byte action,
                                 boolean hasAimRay,
                                 Vec3 aimStart,
                                 Vec3 aimDirection,
                                 boolean hasPalmAnchors,
                                 Vec3 rightPalm,
                                 Vec3 leftPalm,
                                 boolean hasArmMidpointAnchors,
                                 Vec3 rightArmMidpoint,
                                 Vec3 rightArmMidpointNormal,
                                 Vec3 leftArmMidpoint,
                                 Vec3 leftArmMidpointNormal,
                                 boolean hasHeadAnchors,
                                 Vec3 rightHead,
                                 Vec3 rightHeadNormal,
                                 Vec3 leftHead,
                                 Vec3 leftHeadNormal,
                                 float forwardInput,
                                 float leftInput) {
    /**
     * These are the codes for the action byte, including AIM_UPDATE. The numbering differs from
     * C2STheWorldSkillPacket, where PRESS is 0.
     */
    public static final byte START = 0;
    public static final byte STOP = 1;
    public static final byte PRESS = 2;
    public static final byte AIM_UPDATE = 3;

    /**
     * Builds an input with no vectors: every flag is false, every vector is Vec3.f_82478_, and
     * both movement inputs are 0.
     */
    public C2STuskSkillPacket(final int slot, final byte action) {
        this(slot, action, false, Vec3.f_82478_, Vec3.f_82478_, false, Vec3.f_82478_, Vec3.f_82478_, false,
                Vec3.f_82478_, Vec3.f_82478_, Vec3.f_82478_, Vec3.f_82478_, false, Vec3.f_82478_, Vec3.f_82478_,
                Vec3.f_82478_, Vec3.f_82478_, 0.0F, 0.0F);
    }

    /**
     * Marks an aim ray as present even when one or both vectors are null, and sends a null vector
     * as Vec3.f_82478_ instead of dropping the ray. No anchor group is sent.
     */
    public C2STuskSkillPacket(final int slot,
                              final byte action,
                              final Vec3 aimStart,
                              final Vec3 aimDirection) {
        this(slot, action, true, aimStart == null ? Vec3.f_82478_ : aimStart,
                aimDirection == null ? Vec3.f_82478_ : aimDirection, false, Vec3.f_82478_, Vec3.f_82478_,
                        false, Vec3.f_82478_, Vec3.f_82478_, Vec3.f_82478_, Vec3.f_82478_, false, Vec3.f_82478_,
                        Vec3.f_82478_, Vec3.f_82478_, Vec3.f_82478_, 0.0F, 0.0F);
    }

    /**
     * Delegates with null arm and head anchors and zero movement input. Only the aim ray is sent,
     * plus the palm group when both palms are non-null.
     */
    public C2STuskSkillPacket(final int slot,
                              final byte action,
                              final Vec3 aimStart,
                              final Vec3 aimDirection,
                              final Vec3 rightPalm,
                              final Vec3 leftPalm) {
        this(slot, action, aimStart, aimDirection, rightPalm, leftPalm, null, null, null, null, 0.0F, 0.0F);
    }

    /**
     * Adds arm midpoints and movement input. Head anchors are passed as null, so that group is
     * sent as absent.
     */
    public C2STuskSkillPacket(final int slot,
                              final byte action,
                              final Vec3 aimStart,
                              final Vec3 aimDirection,
                              final Vec3 rightPalm,
                              final Vec3 leftPalm,
                              final Vec3 rightArmMidpoint,
                              final Vec3 rightArmMidpointNormal,
                              final Vec3 leftArmMidpoint,
                              final Vec3 leftArmMidpointNormal,
                              final float forwardInput,
                              final float leftInput) {
        this(slot, action, aimStart, aimDirection, rightPalm, leftPalm,
                rightArmMidpoint, rightArmMidpointNormal, leftArmMidpoint, leftArmMidpointNormal,
                null, null, null, null, forwardInput, leftInput);
    }

    /**
     * Each anchor group is flagged only when all of its vectors are non-null, so a partial group
     * is dropped whole. With rightPalm set and leftPalm null, hasPalmAnchors is false and neither
     * palm is sent. On this path hasAimRay is always true.
     */
    public C2STuskSkillPacket(final int slot,
                              final byte action,
                              final Vec3 aimStart,
                              final Vec3 aimDirection,
                              final Vec3 rightPalm,
                              final Vec3 leftPalm,
                              final Vec3 rightArmMidpoint,
                              final Vec3 rightArmMidpointNormal,
                              final Vec3 leftArmMidpoint,
                              final Vec3 leftArmMidpointNormal,
                              final Vec3 rightHead,
                              final Vec3 rightHeadNormal,
                              final Vec3 leftHead,
                              final Vec3 leftHeadNormal,
                              final float forwardInput,
                              final float leftInput) {
        this(
                slot,
                action,
                true,
                aimStart == null ? Vec3.f_82478_ : aimStart,
                aimDirection == null ? Vec3.f_82478_ : aimDirection,
                rightPalm != null && leftPalm != null,
                rightPalm == null ? Vec3.f_82478_ : rightPalm,
                leftPalm == null ? Vec3.f_82478_ : leftPalm,
                rightArmMidpoint != null
                        && rightArmMidpointNormal != null
                        && leftArmMidpoint != null
                        && leftArmMidpointNormal != null,
                rightArmMidpoint == null ? Vec3.f_82478_ : rightArmMidpoint,
                rightArmMidpointNormal == null ? Vec3.f_82478_ : rightArmMidpointNormal,
                leftArmMidpoint == null ? Vec3.f_82478_ : leftArmMidpoint,
                leftArmMidpointNormal == null ? Vec3.f_82478_ : leftArmMidpointNormal,
                rightHead != null && rightHeadNormal != null && leftHead != null && leftHeadNormal != null,
                rightHead == null ? Vec3.f_82478_ : rightHead,
                rightHeadNormal == null ? Vec3.f_82478_ : rightHeadNormal,
                leftHead == null ? Vec3.f_82478_ : leftHead,
                leftHeadNormal == null ? Vec3.f_82478_ : leftHeadNormal,
                forwardInput,
                leftInput
        );
    }

    /**
     * The wire order is slot, action, then each flag followed by its vectors, then the two floats,
     * and each Vec3 takes 24 bytes. With every group present that is 2 + 4 + 12 × 24 + 8 = 302
     * bytes, and with none present it is 14.
     */
    public static void encode(final C2STuskSkillPacket message, final FriendlyByteBuf buffer) {
        // Only the low 8 bits of slot are written, and decode reads them unsigned. Values 0 to 255
        // round-trip, while 300, for example, arrives as 44.
        buffer.writeByte(message.slot);
        buffer.writeByte(message.action);
        buffer.writeBoolean(message.hasAimRay);
        if (message.hasAimRay) {
            writeVec3(buffer, message.aimStart);
            writeVec3(buffer, message.aimDirection);
        }
        buffer.writeBoolean(message.hasPalmAnchors);
        if (message.hasPalmAnchors) {
            writeVec3(buffer, message.rightPalm);
            writeVec3(buffer, message.leftPalm);
        }
        buffer.writeBoolean(message.hasArmMidpointAnchors);
        if (message.hasArmMidpointAnchors) {
            writeVec3(buffer, message.rightArmMidpoint);
            writeVec3(buffer, message.rightArmMidpointNormal);
            writeVec3(buffer, message.leftArmMidpoint);
            writeVec3(buffer, message.leftArmMidpointNormal);
        }
        buffer.writeBoolean(message.hasHeadAnchors);
        if (message.hasHeadAnchors) {
            writeVec3(buffer, message.rightHead);
            writeVec3(buffer, message.rightHeadNormal);
            writeVec3(buffer, message.leftHead);
            writeVec3(buffer, message.leftHeadNormal);
        }
        // The movement inputs are written outside every flag, so decode always reads them last.
        buffer.writeFloat(message.forwardInput);
        buffer.writeFloat(message.leftInput);
    }

    public static C2STuskSkillPacket decode(final FriendlyByteBuf buffer) {
        // Reads must follow encode's order exactly, because a group read out of turn would shift
        // every field after it.
        final int slot = buffer.readUnsignedByte();
        final byte action = buffer.readByte();
        final boolean hasAimRay = buffer.readBoolean();
        final Vec3 aimStart;
        final Vec3 aimDirection;
        if (hasAimRay) {
            aimStart = readVec3(buffer);
            aimDirection = readVec3(buffer);
        } else {
            // These placeholders keep the record components non-null. handle checks the flag
            // first, so they are not forwarded.
            aimStart = Vec3.f_82478_;
            aimDirection = Vec3.f_82478_;
        }
        final boolean hasPalmAnchors = buffer.readBoolean();
        final Vec3 rightPalm;
        final Vec3 leftPalm;
        if (hasPalmAnchors) {
            rightPalm = readVec3(buffer);
            leftPalm = readVec3(buffer);
        } else {
            rightPalm = Vec3.f_82478_;
            leftPalm = Vec3.f_82478_;
        }
        // Arm midpoints and head anchors each hold two position and normal pairs, read right then
        // left, with the position before the normal.
        final boolean hasArmMidpointAnchors = buffer.readBoolean();
        final Vec3 rightArmMidpoint;
        final Vec3 rightArmMidpointNormal;
        final Vec3 leftArmMidpoint;
        final Vec3 leftArmMidpointNormal;
        if (hasArmMidpointAnchors) {
            rightArmMidpoint = readVec3(buffer);
            rightArmMidpointNormal = readVec3(buffer);
            leftArmMidpoint = readVec3(buffer);
            leftArmMidpointNormal = readVec3(buffer);
        } else {
            rightArmMidpoint = Vec3.f_82478_;
            rightArmMidpointNormal = Vec3.f_82478_;
            leftArmMidpoint = Vec3.f_82478_;
            leftArmMidpointNormal = Vec3.f_82478_;
        }
        final boolean hasHeadAnchors = buffer.readBoolean();
        final Vec3 rightHead;
        final Vec3 rightHeadNormal;
        final Vec3 leftHead;
        final Vec3 leftHeadNormal;
        if (hasHeadAnchors) {
            rightHead = readVec3(buffer);
            rightHeadNormal = readVec3(buffer);
            leftHead = readVec3(buffer);
            leftHeadNormal = readVec3(buffer);
        } else {
            rightHead = Vec3.f_82478_;
            rightHeadNormal = Vec3.f_82478_;
            leftHead = Vec3.f_82478_;
            leftHeadNormal = Vec3.f_82478_;
        }
        final float forwardInput = buffer.readFloat();
        final float leftInput = buffer.readFloat();

        // The canonical constructor is called directly, so the decoded flags are kept as sent and
        // not recomputed from the vectors.
        return new C2STuskSkillPacket(slot, action, hasAimRay, aimStart, aimDirection, hasPalmAnchors, rightPalm, leftPalm,
                hasArmMidpointAnchors, rightArmMidpoint, rightArmMidpointNormal, leftArmMidpoint, leftArmMidpointNormal,
                hasHeadAnchors, rightHead, rightHeadNormal, leftHead, leftHeadNormal, forwardInput, leftInput);
    }

    /**
     * Only a missing sender stops the input here. Every action, including AIM_UPDATE, goes to
     * TuskCombatHandler.handleSkill on the server thread.
     */
    public static void handle(final C2STuskSkillPacket message,
                              final Supplier<NetworkEvent.Context> contextSupplier) {
        final NetworkEvent.Context context = contextSupplier.get();
        // Each nullable argument is null exactly when its group's flag is false, so the handler
        // can test for null instead of comparing with the placeholder. The movement floats are
        // passed through as they arrived.
        context.enqueueWork(() -> {
            final ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            // 显式带上输入动作类型，由服务端的战斗处理器决定如何处理。
            TuskCombatHandler.handleSkill(
                    player,
                    message.slot,
                    message.action,
                    message.hasAimRay ? message.aimStart : null,
                    message.hasAimRay ? message.aimDirection : null,
                    message.hasPalmAnchors ? message.rightPalm : null,
                    message.hasPalmAnchors ? message.leftPalm : null,
                    message.hasArmMidpointAnchors ? message.rightArmMidpoint : null,
                    message.hasArmMidpointAnchors ? message.rightArmMidpointNormal : null,
                    message.hasArmMidpointAnchors ? message.leftArmMidpoint : null,
                    message.hasArmMidpointAnchors ? message.leftArmMidpointNormal : null,
                    message.hasHeadAnchors ? message.rightHead : null,
                    message.hasHeadAnchors ? message.rightHeadNormal : null,
                    message.hasHeadAnchors ? message.leftHead : null,
                    message.hasHeadAnchors ? message.leftHeadNormal : null,
                    message.forwardInput,
                    message.leftInput
            );
        });
        // The packet is marked handled once the task is queued, before the handler runs.
        context.setPacketHandled(true);
    }

    /**
     * Writes x, y and z as three doubles, 24 bytes in all. The value must be non-null, and the
     * chained constructors and decode substitute Vec3.f_82478_ for nulls.
     */
    private static void writeVec3(final FriendlyByteBuf buffer, final Vec3 value) {
        buffer.writeDouble(value.f_82479_);
        buffer.writeDouble(value.f_82480_);
        buffer.writeDouble(value.f_82481_);
    }

    /**
     * Reads the components in the same x, y, z order that writeVec3 wrote them.
     */
    private static Vec3 readVec3(final FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }
}
