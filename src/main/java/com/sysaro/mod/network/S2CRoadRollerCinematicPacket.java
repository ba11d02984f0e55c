package com.sysaro.mod.network;

import com.sysaro.mod.client.event.RoadRollerClientMovement;
import com.sysaro.mod.stand.theworld.TheWorldRoadRollerMotion;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Starts or stops the forced road roller cinematic that other players see for a caster. A start
 * carries the whole motion plan and the sequence age, so a late joiner lands on the right frame;
 * a stop carries only the caster.
 */
public record S2CRoadRollerCinematicPacket(UUID casterUuid,
                                           boolean active,
                                           TheWorldRoadRollerMotion.MotionPlan motionPlan,
                                           int sequenceAge) {

    public static S2CRoadRollerCinematicPacket start(UUID casterUuid, TheWorldRoadRollerMotion.MotionPlan plan, int sequenceAge) {
        return new S2CRoadRollerCinematicPacket(casterUuid, true, plan, sequenceAge);
    }

    /**
     * The plan is null on a stop; the client reads it only for an active packet.
     */
    public static S2CRoadRollerCinematicPacket stop(UUID casterUuid) {
        // The age of 0 is never written, because encode stops after the active flag.
        return new S2CRoadRollerCinematicPacket(casterUuid, false, null, 0);
    }

    /**
     * Layout is UUID (16 bytes) then the flag (1). An active packet adds two Vec3s (48), three
     * doubles (24), a float (4) and a VarInt age (1 to 5). That makes 94 to 98 bytes for a start
     * and 17 for a stop.
     */
    public static void encode(S2CRoadRollerCinematicPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.casterUuid);
        buf.writeBoolean(msg.active);
        // A stop ends here, so its null plan is never touched.
        if (!msg.active) {
            return;
        }
        // Same field order as RoadRollerEntity's spawn data: start, target, leapY, apexY,
        // revealRollerY, yaw.
        TheWorldRoadRollerMotion.MotionPlan plan = msg.motionPlan;
        writeVec3(buf, plan.start());
        writeVec3(buf, plan.target());
        buf.writeDouble(plan.leapY());
        buf.writeDouble(plan.apexY());
        buf.writeDouble(plan.revealRollerY());
        buf.writeFloat(plan.yaw());
        // Negative ages would bloat the VarInt to five bytes, and the client clamps at zero anyway.
        buf.m_130130_(Math.max(0, msg.sequenceAge));
    }

    public static S2CRoadRollerCinematicPacket decode(FriendlyByteBuf buf) {
        UUID casterUuid = buf.m_130259_();
        // Reads the flag encode wrote; a stop comes back with a null plan and age 0.
        if (!buf.readBoolean()) {
            return stop(casterUuid);
        }
        // Java evaluates these arguments left to right, so the reads follow the write order:
        // start, target, leapY, apexY, revealRollerY, yaw.
        TheWorldRoadRollerMotion.MotionPlan plan = new TheWorldRoadRollerMotion.MotionPlan(
                readVec3(buf),
                readVec3(buf),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readFloat()
        );
        // The age is read last, after the plan, as encode wrote it.
        return start(casterUuid, plan, buf.m_130242_());
    }

    public static void handle(S2CRoadRollerCinematicPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The client-only handler runs on the client main thread; on a dedicated server nothing
        // runs.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RoadRollerClientMovement.handleForcedCinematic(msg)));
        context.setPacketHandled(true);
    }

    /**
     * Writes x, y, z in that order; readVec3 reads them back in the same order.
     */
    private static void writeVec3(FriendlyByteBuf buf, Vec3 value) {
        buf.writeDouble(value.f_82479_);
        buf.writeDouble(value.f_82480_);
        buf.writeDouble(value.f_82481_);
    }

    private static Vec3 readVec3(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }
}
