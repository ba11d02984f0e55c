/*
 * Keeps client-side timing for Tusk Act 4 cinematic sequences sent by the server, one per
 * attacking entity id, and answers render and HUD queries from that timing. handle() stores a
 * Sequence stamped with the client's own game time. Each query derives the sequence's age from
 * that stamp and compares it with the phase ticks taken from TuskCombatHandler: barrage start, VFX
 * start, END_TICK, and then an execution phase lasting until durationTicks. The tick handler drops
 * finished entries. Event handlers hide the victim from the attacker, apply a body shake to the
 * pose stack, draw letterbox bars and cancel the crosshair. Pre and Post living-render handlers
 * both call bodyShakeFor, so a pose-stack push in Pre is matched by a pop in Post.
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.client.render.UniversalLivingEntityRenderOverride;
import com.sysaro.mod.network.S2CTuskAct4VHitSequencePacket;
import com.sysaro.mod.stand.tusk.TuskCombatHandler;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TuskAct4VHitClientState {

    /**
     * These are copied from TuskCombatHandler so client phase checks use the same tick boundaries
     * as that class; all of them are compared against a sequence's age.
     */
    public static final int BARRAGE_START_TICK = TuskCombatHandler.ACT4_V_HIT_BARRAGE_START_TICK;
    public static final int VFX_START_TICK = TuskCombatHandler.ACT4_V_HIT_VFX_START_TICK;
    public static final int PLAYER_SHOT_START_TICK = TuskCombatHandler.ACT4_V_HIT_PLAYER_CAMERA_TICK;
    public static final int SKY_START_TICK = TuskCombatHandler.ACT4_V_HIT_SKY_CAMERA_TICK;
    public static final int END_TICK = TuskCombatHandler.ACT4_V_HIT_END_TICK;
    public static final int EXECUTION_END_TICK = TuskCombatHandler.ACT4_V_HIT_EXECUTION_END_TICK;

    // Client-only cinematic bar settings; these values only affect HUD rendering.
    public static int CINEMATIC_BAR_ENTER_TICKS = 12;
    /**
     * getLocalCinematicBarAmount clamps both tick counts to at least 1 and caps the exit count at
     * END_TICK, so the exit fade never starts before age 0.
     */
    public static int CINEMATIC_BAR_EXIT_TICKS = 18;
    // Height of each black bar as a fraction of the screen height.
    public static float CINEMATIC_BAR_HEIGHT_RATIO = 0.115F;
    /**
     * renderCinematicBars applies this depth so the bars draw in front of GUI elements drawn at
     * lower depth.
     */
    private static final float CINEMATIC_BAR_GUI_Z = 540.0F;

    /**
     * Keyed by owner entity id, so a new packet for the same attacker replaces its earlier
     * sequence; each attacker has at most one entry.
     */
    private static final Map<Integer, Sequence> ACTIVE = new HashMap<>();

    private TuskAct4VHitClientState() {}

    /**
     * A non-positive duration or a negative victim id works as a stop signal and removes the
     * owner's entry. When a world is loaded, the start time is the client's current game time
     * rather than the packet's value, so ages run on the client clock; the packet's start time is
     * only a fallback. A null packet is ignored.
     */
    public static void handle(S2CTuskAct4VHitSequencePacket packet) {
        if (packet == null) return;
        if (packet.durationTicks() <= 0 || packet.victimId() < 0) {
            ACTIVE.remove(packet.ownerId());
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        long clientStart = client.f_91073_ == null ? packet.startGameTime() : client.f_91073_.m_46467_();
        ACTIVE.put(packet.ownerId(), new Sequence(packet.ownerId(), packet.victimId(), packet.standId(), packet.holeId(), packet.durationTicks(), clientStart,
                packet.victimLockX(), packet.victimLockY(), packet.victimLockZ(), packet.victimLockYaw(), packet.victimLockPitch()));
    }

    /**
     * Uses whole ticks (partial tick 0) and the full durationTicks, including the execution phase.
     * With no world, age is infinite, so the result is false.
     */
    public static boolean isLocalVictimLocked() {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null) return false;
        int localId = client.f_91074_.m_19879_();
        for (Sequence s : ACTIVE.values()) {
            if (s.victimId == localId && age(s, 0.0F) < s.durationTicks) return true;
        }
        return false;
    }


    /**
     * Same test as isLocalVictimLocked, but it also matches when the local player is the attacker.
     */
    public static boolean isLocalSequenceActorLocked() {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null) return false;
        int localId = client.f_91074_.m_19879_();
        for (Sequence s : ACTIVE.values()) {
            float age = age(s, 0.0F);
            if ((s.ownerId == localId || s.victimId == localId) && age < s.durationTicks) return true;
        }
        return false;
    }

    /**
     * The radius is floored at 0.25, so r2 is at least 0.0625. If the victim entity is not loaded,
     * its locked position raised by 0.9 is used; otherwise its mid-height point is used. Example:
     * radius 2 gives r2 = 4, so a sound 1.5 blocks above the centre matches (2.25 ≤ 4).
     */
    public static boolean isSoundNearActiveVictim(double x, double y, double z, double radius) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null) return false;
        double r2 = Math.max(0.25D, radius) * Math.max(0.25D, radius);
        for (Sequence s : ACTIVE.values()) {
            float age = age(s, 0.0F);
            if (age < 0.0F || age >= s.durationTicks) continue;
            Entity victim = client.f_91073_.m_6815_(s.victimId);
            double vx = victim == null ? s.victimLockX : victim.m_20185_();
            double vy = victim == null ? s.victimLockY + 0.90D : victim.m_20186_() + victim.m_20206_() * 0.50D;
            double vz = victim == null ? s.victimLockZ : victim.m_20189_();
            double dx = x - vx;
            double dy = y - vy;
            double dz = z - vz;
            if (dx * dx + dy * dy + dz * dz <= r2) return true;
        }
        return false;
    }

    /**
     * Active only until END_TICK, so the execution phase between END_TICK and durationTicks does
     * not count here.
     */
    public static boolean isActiveForAttacker(Player attacker) {
        if (attacker == null) return false;
        Sequence s = ACTIVE.get(attacker.m_19879_());
        return s != null && age(s, 0.0F) < END_TICK;
    }

    /**
     * The window is [BARRAGE_START_TICK, END_TICK), keyed by the attacker's id.
     */
    public static boolean shouldPlayLastAnimation(Player attacker) {
        if (attacker == null) return false;
        Sequence s = ACTIVE.get(attacker.m_19879_());
        if (s == null) return false;
        float age = age(s, 0.0F);
        return age >= BARRAGE_START_TICK && age < END_TICK;
    }

    /**
     * Matched by stand id; the first sequence in map order that uses this stand decides, and any
     * later sequence using the same stand is never checked.
     */
    public static boolean isArmAfterimageActive(Entity standEntity) {
        if (standEntity == null) return false;
        for (Sequence s : ACTIVE.values()) {
            if (s.standId != standEntity.m_19879_()) continue;
            float age = age(s, 0.0F);
            return age >= BARRAGE_START_TICK && age < END_TICK;
        }
        return false;
    }

    /**
     * Same lookup as isArmAfterimageActive, but the window starts at VFX_START_TICK.
     */
    public static boolean isBarrageVfxActive(Entity standEntity) {
        if (standEntity == null) return false;
        for (Sequence s : ACTIVE.values()) {
            if (s.standId != standEntity.m_19879_()) continue;
            float age = age(s, 0.0F);
            return age >= VFX_START_TICK && age < END_TICK;
        }
        return false;
    }

    /**
     * Only sequences where the local player is owner or victim qualify, and age must be in [0,
     * END_TICK). Owner and victim must both be loaded as LivingEntity; stand and hole may be null.
     * Returns the first match in map order.
     */
    public static CinematicView getLocalCinematicView(float partialTick) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || client.f_91073_ == null) return null;
        int localId = client.f_91074_.m_19879_();
        for (Sequence s : ACTIVE.values()) {
            if (s.ownerId != localId && s.victimId != localId) continue;
            float age = age(s, partialTick);
            if (age < 0.0F || age >= END_TICK) continue;
            Entity owner = client.f_91073_.m_6815_(s.ownerId);
            Entity victim = client.f_91073_.m_6815_(s.victimId);
            Entity stand = client.f_91073_.m_6815_(s.standId);
            Entity hole = client.f_91073_.m_6815_(s.holeId);
            if (owner instanceof LivingEntity lo && victim instanceof LivingEntity lv) {
                return new CinematicView(lo, lv, stand, hole, age, s.durationTicks);
            }
        }
        return null;
    }

    /**
     * 0 = no bars, 1 = full cinematic bars.
     */
    public static float getLocalCinematicBarAmount(float partialTick) {
        // Example with enter 12: at age 6, smoothStep(0.5) = 0.5. With exit 18, the fade starts at
        // END_TICK − 18; at END_TICK − 9, t = 0.5, so the amount is 1 − 0.5 = 0.5.
        CinematicView view = getLocalCinematicView(partialTick);
        if (view == null) return 0.0F;
        float age = view.age();
        int enter = Math.max(1, CINEMATIC_BAR_ENTER_TICKS);
        int exit = Math.max(1, Math.min(CINEMATIC_BAR_EXIT_TICKS, END_TICK));
        if (age < enter) return smoothStep(age / (float) enter);
        float exitStart = END_TICK - exit;
        if (age < exitStart) return 1.0F;
        float t = (age - exitStart) / (float) exit;
        return 1.0F - smoothStep(t);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft client = Minecraft.m_91087_();
        // Without a world every age is infinite, so all entries would be inactive anyway.
        if (client.f_91073_ == null) {
            ACTIVE.clear();
            return;
        }
        var it = ACTIVE.values().iterator();
        while (it.hasNext()) {
            Sequence s = it.next();
            float age = age(s, 0.0F);
            // Entries are kept two ticks past their duration; queries already treat them as
            // inactive from age == durationTicks.
            if (age >= s.durationTicks + 2.0F) it.remove();
        }
    }

    /**
     * Pins an active victim to its locked position, with the locked yaw used for body and head.
     * During the VFX and execution phases it adds the bodyShakeFor rotation around a pivot. It
     * returns null when the entity is not a victim with age in [0, durationTicks).
     */
    public static UniversalLivingEntityRenderOverride.Transform getUniversalRenderTransform(LivingEntity entity, float partialTick) {
        if (entity == null) return null;
        Sequence sequence = null;
        float age = 0.0F;
        for (Sequence s : ACTIVE.values()) {
            if (s.victimId != entity.m_19879_()) continue;
            float candidateAge = age(s, partialTick);
            if (candidateAge >= 0.0F && candidateAge < s.durationTicks) {
                sequence = s;
                age = candidateAge;
                break;
            }
        }
        if (sequence == null) return null;

        float yaw = sequence.victimLockYaw;
        float pitch = sequence.victimLockPitch;
        float body = sequence.victimLockYaw;
        float head = sequence.victimLockYaw;
        Minecraft client = Minecraft.m_91087_();

        // Same rule as shouldHideVictimForLocalAttacker: the attacker's own view hides the victim
        // before the VFX start.
        if (client.f_91074_ != null && sequence.ownerId == client.f_91074_.m_19879_() && age < VFX_START_TICK) {
            return UniversalLivingEntityRenderOverride.Transform.hidden(yaw, pitch, body, head);
        }
        BodyShake shake = bodyShakeFor(entity, partialTick);
        Quaternionf roll = new Quaternionf();
        Vec3 pivot = Vec3.f_82478_;
        if (shake != null) {
            // Converts degrees to radians and rotates in the order Y, X, Z, the same order
            // onRenderLivingPre uses.
            roll.rotateY(shake.yaw * (float) (Math.PI / 180.0))
                .rotateX(shake.pitch * (float) (Math.PI / 180.0))
                .rotateZ(shake.roll * (float) (Math.PI / 180.0))
                .normalize();
            // The pivot sits at 52% of the entity's height; with no shake it stays at zero and the
            // rotation is the identity.
            pivot = new Vec3(0.0D, entity.m_20206_() * 0.52D, 0.0D);
        }
        return new UniversalLivingEntityRenderOverride.Transform(
            new Vec3(sequence.victimLockX, sequence.victimLockY, sequence.victimLockZ),
            pivot,
            roll,
            yaw,
            pitch,
            body,
            head,
            false
        );
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        // When the dispatcher mixin is active, both living-render handlers skip, so hiding and
        // shaking are not applied a second time on top of getUniversalRenderTransform.
        if (UniversalLivingEntityRenderOverride.isDispatcherMixinActive()) return;
        if (shouldHideVictimForLocalAttacker(event.getEntity(), event.getPartialTick())) {
            // The early return means no pose is pushed on this path, so Post must not pop for it.
            event.setCanceled(true);
            return;
        }
        BodyShake shake = bodyShakeFor(event.getEntity(), event.getPartialTick());
        if (shake == null) return;
        double pivotY = event.getEntity().m_20206_() * 0.52D;
        // This push is popped by onRenderLivingPost, which calls bodyShakeFor again with the same
        // entity and partial tick. Both calls must agree on whether a shake exists, or the pose
        // stack becomes unbalanced.
        event.getPoseStack().m_85836_();
        // Translating to the pivot, rotating, then translating back rotates the body about its
        // mid-height instead of its feet.
        event.getPoseStack().m_85837_(0.0D, pivotY, 0.0D);
        event.getPoseStack().m_252781_(Axis.f_252436_.m_252977_(shake.yaw));
        event.getPoseStack().m_252781_(Axis.f_252529_.m_252977_(shake.pitch));
        event.getPoseStack().m_252781_(Axis.f_252403_.m_252977_(shake.roll));
        event.getPoseStack().m_85837_(0.0D, -pivotY, 0.0D);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        if (UniversalLivingEntityRenderOverride.isDispatcherMixinActive()) return;
        if (bodyShakeFor(event.getEntity(), event.getPartialTick()) != null) {
            event.getPoseStack().m_85849_();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        Minecraft client = Minecraft.m_91087_();
        float amount = getLocalCinematicBarAmount(client.m_91296_());
        // Skips drawing while the bars are effectively fully retracted.
        if (amount <= 0.001F) return;
        renderCinematicBars(event.getGuiGraphics(), amount);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onOverlayPre(RenderGuiOverlayEvent.Pre event) {
        // The crosshair is hidden during the local cinematic (age up to END_TICK) and also while
        // the local victim lock lasts, up to durationTicks.
        if ((getLocalCinematicView(event.getPartialTick()) != null || isLocalVictimLocked()) && event.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out clears every entry, so ids from the old world can't match entities in the
        // next one.
        ACTIVE.clear();
    }

    /**
     * The first sequence owned by the local player that targets this entity decides; the victim is
     * hidden from age 0 until VFX_START_TICK.
     */
    private static boolean shouldHideVictimForLocalAttacker(LivingEntity entity, float partialTick) {
        if (entity == null) return false;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || client.f_91073_ == null) return false;
        int localId = client.f_91074_.m_19879_();
        for (Sequence s : ACTIVE.values()) {
            if (s.ownerId != localId || s.victimId != entity.m_19879_()) continue;
            float age = age(s, partialTick);
            return age >= 0.0F && age < VFX_START_TICK;
        }
        return false;
    }

    /**
     * Returns the result for the first sequence whose victim is this entity. There are three
     * cases: null before VFX_START_TICK or from durationTicks on; a sine shake up to END_TICK; an
     * execution spin after that.
     */
    private static BodyShake bodyShakeFor(LivingEntity entity, float partialTick) {
        if (entity == null) return null;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null) return null;
        for (Sequence s : ACTIVE.values()) {
            if (s.victimId != entity.m_19879_()) continue;
            float age = age(s, partialTick);
            if (age < VFX_START_TICK || age >= s.durationTicks) return null;
            if (age < END_TICK) {
                float t = age - VFX_START_TICK;
                // t counts ticks since the VFX start. Mixed frequencies keep the motion irregular.
                // Peaks are about ±12° yaw, ±6.5° pitch and ±10° roll.
                float yaw = (float) (Math.sin(t * 1.31D) * 8.0D + Math.sin(t * 0.47D) * 4.0D);
                float pitch = (float) (Math.sin(t * 1.73D + 0.8D) * 6.5D);
                float roll = (float) (Math.sin(t * 1.09D + 1.7D) * 10.0D);
                return new BodyShake(yaw, pitch, roll);
            }

            // Floored at 1 so the division stays finite when durationTicks ≤ END_TICK.
            float execLength = Math.max(1.0F, s.durationTicks - END_TICK);
            float execT = Mth.m_14036_((age - END_TICK) / execLength, 0.0F, 1.0F);
            // Quadratic acceleration of the execution spin.
            float accel = execT * execT;
            // Rotations are floored at 1. Example: with 2 rotations and execT 0.5, accel is 0.25
            // and the spin is 180°; at execT 1 it reaches 720°.
            float spin = 360.0F * Math.max(1.0F, TuskCombatHandler.ACT4_V_HIT_EXECUTION_ROTATIONS) * accel;
            float yaw = spin;
            // The wobble amplitudes scale with execT, so they start at zero when the spin begins.
            float pitch = Mth.m_14031_(execT * 23.0F) * 18.0F * execT;
            float roll = Mth.m_14031_(execT * 17.0F + 0.8F) * 24.0F * execT;
            return new BodyShake(yaw, pitch, roll);
        }
        return null;
    }

    private static float smoothStep(float value) {
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        // Cubic ease 3t² − 2t³ with clamped input; 0.25 maps to 0.15625 and 0.5 maps to 0.5.
        return t * t * (3.0F - 2.0F * t);
    }

    private static float age(Sequence s, float partialTick) {
        Minecraft client = Minecraft.m_91087_();
        // Infinity makes every age < limit check fail when no world exists.
        if (client.f_91073_ == null) return Float.POSITIVE_INFINITY;
        // Elapsed ticks are floored at 0 and the partial tick is clamped to [0, 1]. Example: 5
        // elapsed ticks with partial 0.3 gives 5.3.
        return Math.max(0L, client.f_91073_.m_46467_() - s.clientStartGameTime) + Math.max(0.0F, Math.min(1.0F, partialTick));
    }

    private static void renderCinematicBars(GuiGraphics graphics, float amount) {
        Minecraft client = Minecraft.m_91087_();
        int width = client.m_91268_().m_85445_();
        int height = client.m_91268_().m_85446_();
        // The bar height is at least 1 pixel. Example: a screen 480 high gives 480 × 0.115 = 55.2,
        // rounded to 55.
        int total = Math.max(1, Math.round(height * Math.max(0.0F, CINEMATIC_BAR_HEIGHT_RATIO)));
        float eased = smoothStep(amount);
        // The top bar slides from −total (off-screen) down to 0, and the bottom bar from height up
        // to height − total. The amount is eased again here on top of the easing in
        // getLocalCinematicBarAmount.
        int top = Math.round(-total + (total * eased));
        int bottom = Math.round(height - (total * eased));

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, CINEMATIC_BAR_GUI_Z);
        graphics.m_280509_(0, top, width, top + total, 0xFF000000);
        graphics.m_280509_(0, bottom, width, bottom + total, 0xFF000000);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Returned by getLocalCinematicView; age includes the partial tick, and stand and hole may be
     * null.
     */
    public record CinematicView(LivingEntity owner, LivingEntity victim, Entity stand, Entity hole, float age, int durationTicks) {}

    /**
     * The lock fields carry the victim pose from the packet; getUniversalRenderTransform pins the
     * victim to it, and isSoundNearActiveVictim falls back to it.
     */
    private record Sequence(int ownerId, int victimId, int standId, int holeId, int durationTicks, long clientStartGameTime,
                            double victimLockX, double victimLockY, double victimLockZ, float victimLockYaw, float victimLockPitch) {}

    /**
     * Angles in degrees, applied in the order yaw, pitch, roll.
     */
    private record BodyShake(float yaw, float pitch, float roll) {}
}
