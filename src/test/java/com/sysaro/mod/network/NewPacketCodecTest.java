/*
 * Checks that packet codecs read back exactly what they write. roundTrip encodes a packet into an
 * unpooled buffer, decodes it, and fails if any bytes remain unread or the result is null. Packets
 * are compared with equals where the test relies on it, and field by field otherwise. The cases
 * cover two variants of the Tusk sound packet, the start and stop forms of the road roller
 * cinematic, clamping of a negative stun length, and four packets with no fields, for which only
 * byte balance is checked.
 */
package com.sysaro.mod.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysaro.mod.stand.theworld.TheWorldRoadRollerMotion;

import io.netty.buffer.Unpooled;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class NewPacketCodecTest {
    /** Encodes, decodes and checks that decode read exactly what encode wrote. */
    private static <T> T roundTrip(T packet, BiConsumer<T, FriendlyByteBuf> encode, Function<FriendlyByteBuf, T> decode) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        encode.accept(packet, buf);
        T decoded = decode.apply(buf);
        // Leftover bytes mean decode read less than encode wrote; a decoder that tries to read
        // more than was written fails inside the buffer instead of reaching this check.
        assertEquals(0, buf.readableBytes(), packet.getClass().getSimpleName() + " left bytes unread");
        assertNotNull(decoded);
        return decoded;
    }

    @Test
    void theElevenNewPacketsSurviveEncodeAndDecode() {
        ResourceLocation sound = new ResourceLocation("jojo", "tusk_summon");
        // Two variants differ in the byte, the boolean and a zero versus non-zero vector, so both
        // branches of the codec are exercised.
        S2CTuskSoundPacket positional = new S2CTuskSoundPacket(7, -1, sound, (byte) 2, false, new Vec3(1.5, -2, 3.25), 0.7F, 1.1F);
        assertEquals(positional, roundTrip(positional, S2CTuskSoundPacket::encode, S2CTuskSoundPacket::decode));
        S2CTuskSoundPacket flat = new S2CTuskSoundPacket(7, -1, sound, (byte) 3, true, Vec3.f_82478_, 1.0F, 0.5F);
        assertEquals(flat, roundTrip(flat, S2CTuskSoundPacket::encode, S2CTuskSoundPacket::decode));

        UUID caster = UUID.randomUUID();
        S2CRoadRollerCinematicPacket start = S2CRoadRollerCinematicPacket.start(caster, new TheWorldRoadRollerMotion.MotionPlan(
                new Vec3(1, 64, 2), new Vec3(4, 63, 8), 70.5, 80.25, 66.0, 135.0F), 42);
        assertEquals(start, roundTrip(start, S2CRoadRollerCinematicPacket::encode, S2CRoadRollerCinematicPacket::decode));
        // The stop form carries only the caster, so it decodes as inactive with a null motion
        // plan.
        S2CRoadRollerCinematicPacket stop = roundTrip(S2CRoadRollerCinematicPacket.stop(caster),
                S2CRoadRollerCinematicPacket::encode, S2CRoadRollerCinematicPacket::decode);
        assertEquals(caster, stop.casterUuid());
        assertFalse(stop.active());
        assertNull(stop.motionPlan());

        AABB box = new AABB(-1.25, 60, 2.5, 0.75, 62.5, 4);
        S2CVampireAttackHitboxDebugPacket debug = roundTrip(new S2CVampireAttackHitboxDebugPacket(box, true, 4),
                S2CVampireAttackHitboxDebugPacket::encode, S2CVampireAttackHitboxDebugPacket::decode);
        // The boxes are compared through their string forms instead of by equality of the objects.
        assertEquals(box.toString(), debug.box().toString());
        assertTrue(debug.finisher());
        assertEquals(4, debug.durationTicks());

        S2CVampireStunPacket stun = new S2CVampireStunPacket(300);
        assertEquals(stun, roundTrip(stun, S2CVampireStunPacket::encode, S2CVampireStunPacket::decode));
        // Encoding -5 decodes to 0, so a negative stun length never reaches the client.
        assertEquals(0, roundTrip(new S2CVampireStunPacket(-5), S2CVampireStunPacket::encode,
                S2CVampireStunPacket::decode).stunTicks(), "a negative length is sent as 0");
        S2CVampireFrozenVisualPacket frozen = new S2CVampireFrozenVisualPacket(300, 320, true, 1.5, 64, -7.25, 0.6F, 1.8F);
        assertEquals(frozen, roundTrip(frozen, S2CVampireFrozenVisualPacket::encode, S2CVampireFrozenVisualPacket::decode));
        S2CVampireLaserAimPacket aim = new S2CVampireLaserAimPacket(12, 0.6F, -0.1F, -0.79F, 181.5F);
        assertEquals(aim, roundTrip(aim, S2CVampireLaserAimPacket::encode, S2CVampireLaserAimPacket::decode));
        S2CStandArrowAwakeningVfxPacket arrow = new S2CStandArrowAwakeningVfxPacket(9, 10.5, 65, -3, 90.0F, 120);
        assertEquals(arrow, roundTrip(arrow, S2CStandArrowAwakeningVfxPacket::encode, S2CStandArrowAwakeningVfxPacket::decode));

        // These packets carry no data; the round trip checks only that nothing is left unread and
        // that decode returns an object.
        roundTrip(new S2CTheWorldTeleportVfxPacket(), S2CTheWorldTeleportVfxPacket::encode, S2CTheWorldTeleportVfxPacket::decode);
        roundTrip(new S2CSpinCorpseBindingPacket(), S2CSpinCorpseBindingPacket::encode, S2CSpinCorpseBindingPacket::decode);
        roundTrip(new C2STuskHerbalTeaPacket(), C2STuskHerbalTeaPacket::encode, C2STuskHerbalTeaPacket::decode);
        roundTrip(new C2SVampireBasicAttackPacket(), C2SVampireBasicAttackPacket::encode, C2SVampireBasicAttackPacket::decode);
    }
}
