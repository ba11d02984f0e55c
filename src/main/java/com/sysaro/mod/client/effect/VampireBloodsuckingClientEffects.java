/*
 * Runs a client-side timeline for the vampire blood-suction effect. The timeline is keyed by
 * caster entity id in ACTIVE. start() creates, extends or cancels an entry from a server packet,
 * and onClientTick ages every entry once per tick and drops it when its caster or target
 * disappears or its age passes the duration. Render hooks read the same map. The living-render
 * Pre/Post pair moves and rotates the victim around the caster's palm, saving its rotations in
 * TARGET_RENDER_STATES so Post can undo them. The level-stage pass draws blood ribbons and ink,
 * and the GUI hooks draw letterbox bars and damage focus rays and hide the crosshair.
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.client.animation.VampirePlayerAnimationController;
import com.sysaro.mod.client.camera.VampireFreezerHandAnchor;
import com.sysaro.mod.client.render.UniversalLivingEntityRenderOverride;
import com.sysaro.mod.client.vampire.VampireClientData;
import com.sysaro.mod.network.S2CVampireBloodsuckingEffectPacket;
import com.sysaro.mod.vampire.skill.impl.BloodsuckingSkill;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-only cinematic effect timeline for vampire blood suction.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VampireBloodsuckingClientEffects {
    /**
     * Public timeline marks, in effect ticks. Bars ease in between ticks 40 and 50, stay full,
     * then ease out and reach zero at BloodsuckingSkill.THROW_COMMAND_TICK. The camera marks are
     * exposed alongside so the other timeline users share the same numbers.
     */
    public static final int BARS_START_TICK = 40;
    public static final int BARS_FULL_TICK = 50;
    public static final int CAMERA_CUT_TICK = 40;
    public static final int CAMERA_TRANSITION_END_TICK = 50;
    /**
     * Bars start closing 10 ticks before the throw, but never before the camera transition ends.
     * For example, a throw tick of 80 gives max(50, 70) = 70, while a throw tick of 55 gives
     * max(50, 45) = 50.
     */
    public static final int BARS_OUT_START_TICK = Math.max(
            CAMERA_TRANSITION_END_TICK,
            BloodsuckingSkill.THROW_COMMAND_TICK - 10
    );
    public static final int BARS_END_TICK = BloodsuckingSkill.THROW_COMMAND_TICK;
    public static final int CAMERA_RESTORE_START_TICK = BloodsuckingSkill.THROW_COMMAND_TICK;
    /**
     * Unlike the other end marks, the camera restore end is a fixed tick rather than derived from
     * the skill's throw tick.
     */
    public static final int CAMERA_RESTORE_END_TICK = 170;
    /**
     * Blood and ink visuals stop exactly when the bars begin to close, so both depend on the same
     * throw-tick arithmetic.
     */
    public static final int ABSORB_VISUAL_END_TICK = BARS_OUT_START_TICK;

    /**
     * Damage focus rays. There are 68 rays per frame, each damage pulse is visible for 9.5 ticks,
     * and a ray reaches full strength within about 0.65 ticks. The empty centre is 28.5% of the
     * shorter screen side. The GUI depth of 120 sits below the bars' 520, so the bars draw over
     * any ray that reaches them.
     */
    private static final int DAMAGE_FOCUS_RAYS = 68;
    private static final float DAMAGE_FOCUS_LIFETIME_TICKS = 9.5F;
    private static final float DAMAGE_FOCUS_FAST_APPEAR_TICKS = 0.65F;
    private static final float DAMAGE_FOCUS_CLEAR_RADIUS_RATIO = 0.285F;
    private static final float DAMAGE_FOCUS_GUI_Z = 120.0F;
    private static final float CINEMATIC_BAR_GUI_Z = 520.0F;

    /**
     * Texture used by the ribbon render type built in onRenderLevelStage.
     */
    private static final ResourceLocation BLOOD_RIBBON_TEXTURE =
            new ResourceLocation("jojo", "textures/effect/vampire_blood_ribbon.png");
    /**
     * Tendril tuning read by renderBloodInkFlow and buildFlowPath. Strand 0 is the wide hero
     * strand, and strands 4 and 5 form the rear group.
     */
    private static final int BLOOD_TENDRILS = 6;
    private static final int BLOOD_RIBBON_SEGMENTS = 40;
    private static final int BLOOD_PULSES_PER_TENDRIL = 6;
    private static final float BLOOD_FLOW_SPEED = 0.084F;
    private static final float HAND_AXIS_ORBIT_SPEED = 0.006F;
    /**
     * Counts and timing for the ink drawn around the palm. The burst gravity of 6.2 drives the
     * current-velocity direction, while positions use 3.1 * s², which is half of it, so trails
     * stay aligned with the motion.
     */
    private static final int HAND_INK_STREAMS = 7;
    private static final int HAND_INK_DRIPS = 12;
    private static final int HAND_INK_BURST_BLOBS = 14;
    private static final int HAND_INK_SPLASH_STREAKS = 10;
    private static final float HAND_INK_BURST_LIFETIME_TICKS = 13.0F;
    private static final double HAND_INK_BURST_GRAVITY = 6.2;

    /**
     * Three parallel tables indexed by strand % 9: height, sideways offset and depth of each
     * tendril's source on the victim's body, all as fractions of the body size. With six tendrils,
     * entries 0 to 5 are read.
     */
    private static final double[] BLOOD_SOURCE_HEIGHT_FRACTIONS = {
            0.94D, 0.88D, 0.82D, 0.90D, 0.84D, 0.78D, 0.86D, 0.80D, 0.74D
    };
    private static final double[] BLOOD_SOURCE_SIDE_FRACTIONS = {
            0.00D, -0.12D, 0.14D, -0.22D, 0.24D, -0.08D, 0.10D, -0.18D, 0.20D
    };
    private static final double[] BLOOD_SOURCE_DEPTH_FRACTIONS = {
            0.50D, 0.49D, 0.49D, 0.47D, 0.47D, 0.50D, 0.48D, 0.46D, 0.46D
    };

    /**
     * ACTIVE holds at most one effect per caster id; a new start for another target replaces the
     * old one. TARGET_RENDER_STATES is keyed by victim id and holds rotations captured in the
     * render Pre hook until Post restores them. A key being present also stops a nested Pre from
     * pushing the pose twice.
     */
    private static final Map<Integer, ActiveEffect> ACTIVE = new HashMap<>();
    private static final Map<Integer, TargetRenderState> TARGET_RENDER_STATES = new HashMap<>();

    private VampireBloodsuckingClientEffects() {
    }

    /**
     * Applies a server packet. A null packet is ignored. A non-positive duration acts as a cancel:
     * it removes the caster's effect and releases the animation lock (only for the local player)
     * and the hand anchor. A repeat packet for the same target while the effect is still live only
     * extends it and keeps its age, so the timeline does not restart. For example, at age 30 with
     * duration 100, a packet with 80 keeps 100, and one with 120 raises it to 120.
     */
    public static void start(S2CVampireBloodsuckingEffectPacket packet) {
        if (packet == null) return;
        if (packet.durationTicks() <= 0) {
            ACTIVE.remove(packet.casterId());
            clearLocalAnimationLock(packet.casterId());
            clearHandAnchor(packet.casterId());
            return;
        }

        int duration = Math.max(1, packet.durationTicks());
        ActiveEffect current = ACTIVE.get(packet.casterId());
        if (current != null && current.targetId == packet.targetId() && current.age <= current.durationTicks) {
            current.durationTicks = Math.max(current.durationTicks, duration);
            return;
        }

        // A negative target id starts a victimless effect. The caster's hand anchor is dropped
        // here because no attachment will be built for it.
        if (packet.targetId() < 0) {
            clearHandAnchor(packet.casterId());
        }
        ACTIVE.put(packet.casterId(), new ActiveEffect(packet.targetId(), duration));
    }

    /**
     * Input lock for the local player. The caster is locked for the whole live effect. A victim is
     * locked only until the throw tick, so it regains control once thrown. Entries whose age
     * already exceeds their duration are treated as expired even before the next tick removes
     * them.
     */
    public static boolean isLocalInputLocked() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return false;
        int localId = minecraft.f_91074_.m_19879_();
        for (Map.Entry<Integer, ActiveEffect> entry : ACTIVE.entrySet()) {
            ActiveEffect effect = entry.getValue();
            if (effect == null || effect.age > effect.durationTicks) continue;
            if (entry.getKey() == localId) return true;
            if (effect.targetId == localId && effect.age < BloodsuckingSkill.THROW_COMMAND_TICK) return true;
        }
        return false;
    }

    /**
     * True while the player's own effect is live and before the throw tick. It does not require a
     * target, so victimless effects count as well.
     */
    public static boolean isActiveForCaster(Player player) {
        if (player == null) return false;
        ActiveEffect effect = ACTIVE.get(player.m_19879_());
        return effect != null
                && effect.age <= effect.durationTicks
                && effect.age < BloodsuckingSkill.THROW_COMMAND_TICK;
    }

    /**
     * Returns a view only when the local player is the caster of a live effect with a target, and
     * both entities are found and pass m_6084_. The age gets a fractional part from partialTick
     * limited to 0..1. For example, age 45 at partial 0.3 gives 45.3, which keeps the bar and ray
     * curves smooth between ticks.
     */
    public static CinematicView getLocalCinematicView(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return null;

        ActiveEffect effect = ACTIVE.get(minecraft.f_91074_.m_19879_());
        if (effect == null || effect.targetId < 0 || effect.age > effect.durationTicks) return null;

        Entity caster = minecraft.f_91073_.m_6815_(minecraft.f_91074_.m_19879_());
        Entity target = minecraft.f_91073_.m_6815_(effect.targetId);
        if (caster == null || !(target instanceof LivingEntity living) || !caster.m_6084_() || !living.m_6084_()) {
            return null;
        }

        float age = effect.age + Mth.m_14036_(partialTick, 0.0F, 1.0F);
        return new CinematicView(caster, living, age, effect.durationTicks);
    }

    public static float getLocalCinematicBarAmount(float partialTick) {
        CinematicView view = getLocalCinematicView(partialTick);
        if (view == null) return 0.0F;
        return cinematicBarAmount(view.age());
    }

    /**
     * Letterbox envelope for a fractional age. For example, age 45 gives smoothStep((45 - 40) /
     * 10) = 0.5. With bars closing between ticks 70 and 80, age 75 gives 1 - smoothStep(0.5) =
     * 0.5. The Math.max(1, ...) keeps each span at least 1, so neither division can be by zero or
     * a negative number.
     */
    private static float cinematicBarAmount(float age) {
        if (age < BARS_START_TICK || age >= BARS_END_TICK) return 0.0F;
        if (age < BARS_FULL_TICK) {
            return smoothStep((age - BARS_START_TICK) / Math.max(1, BARS_FULL_TICK - BARS_START_TICK));
        }
        if (age < BARS_OUT_START_TICK) return 1.0F;
        return 1.0F - smoothStep((age - BARS_OUT_START_TICK) / Math.max(1, BARS_END_TICK - BARS_OUT_START_TICK));
    }

    /**
     * Ages effects only in the END phase, so each entry gains exactly one tick per client tick.
     * With no level loaded, all effect, render and hand-anchor state is wiped, so nothing survives
     * into the next world.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            ACTIVE.clear();
            TARGET_RENDER_STATES.clear();
            VampireFreezerHandAnchor.clear();
            return;
        }

        Iterator<Map.Entry<Integer, ActiveEffect>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ActiveEffect> entry = iterator.next();
            ActiveEffect effect = entry.getValue();
            // The age is incremented before the expiry test, so an effect with duration N is kept
            // through ages 1..N and removed when it reaches N + 1. Removal goes through the
            // iterator so the map can be changed during the loop.
            effect.age++;

            Entity caster = minecraft.f_91073_.m_6815_(entry.getKey());
            Entity target = effect.targetId < 0 ? null : minecraft.f_91073_.m_6815_(effect.targetId);
            if (caster == null || !caster.m_6084_() || effect.age > effect.durationTicks) {
                iterator.remove();
                clearHandAnchor(entry.getKey());
                // The animation lock is released only for effects that had a target; victimless
                // entries only drop the hand anchor.
                if (effect.targetId >= 0) clearLocalAnimationLock(entry.getKey());
                continue;
            }
            // A target that vanished or is no longer a living entity that passes m_6084_ ends the
            // effect early, releasing both the lock and the anchor.
            if (effect.targetId >= 0 && (!(target instanceof LivingEntity living) || !living.m_6084_())) {
                iterator.remove();
                clearLocalAnimationLock(entry.getKey());
                clearHandAnchor(entry.getKey());
            }
        }
    }

    /**
     * Exposes the same placement as the event path for UniversalLivingEntityRenderOverride. The
     * pivot is the grip relative to the visual feet, the rotation is the palm basis, and every yaw
     * slot gets targetYaw with zero pitch, matching what applyTargetRenderYaw sets.
     */
    public static UniversalLivingEntityRenderOverride.Transform getUniversalRenderTransform(LivingEntity target,
                                                                                            float partialTick) {
        VisualAttachment attachment = findVisualAttachment(target, partialTick);
        if (attachment == null) return null;

        float targetYaw = attachment.targetYaw();
        return new UniversalLivingEntityRenderOverride.Transform(
                attachment.visualFeet(),
                attachment.grip().m_82546_(attachment.visualFeet()),
                palmBasisRotation(attachment),
                targetYaw,
                0.0F,
                targetYaw,
                targetYaw,
                false
        );
    }

    /**
     * Runs at lowest priority so any earlier cancel is already visible. It is skipped when the
     * override reports its dispatcher mixin active, so the victim is not moved twice. The pose is
     * pushed here and popped only in onRenderLivingPost, and a stored state for this entity blocks
     * a second push.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        if (UniversalLivingEntityRenderOverride.isDispatcherMixinActive()) return;
        if (event.isCanceled()) return;
        LivingEntity target = event.getEntity();
        if (target == null || TARGET_RENDER_STATES.containsKey(target.m_19879_())) return;

        float partialTick = event.getPartialTick();
        VisualAttachment attachment = findVisualAttachment(target, partialTick);
        if (attachment == null) return;

        // Rotations are captured before applyTargetRenderYaw overwrites them, so Post can put back
        // the values the entity had.
        TargetRenderState state = TargetRenderState.capture(target);
        TARGET_RENDER_STATES.put(target.m_19879_(), state);

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        // Shifts the renderer's origin from where the entity would be drawn to visualFeet. For
        // example, rendered feet at (10, 64, 5) and visual feet at (10.3, 64.8, 5) give a shift of
        // (0.3, 0.8, 0).
        Vec3 renderedFeet = interpolatedPosition(target, partialTick);
        Vec3 translation = attachment.visualFeet.m_82546_(renderedFeet);
        poseStack.m_85837_(translation.f_82479_, translation.f_82480_, translation.f_82481_);

        // Rotate the victim around the palm: move the origin to the grip, apply the
        // palm basis rotation, then move the origin back.
        Vec3 pivotOffset = attachment.grip.m_82546_(attachment.visualFeet);
        poseStack.m_85837_(pivotOffset.f_82479_, pivotOffset.f_82480_, pivotOffset.f_82481_);
        poseStack.m_252781_(palmBasisRotation(attachment));
        poseStack.m_85837_(-pivotOffset.f_82479_, -pivotOffset.f_82480_, -pivotOffset.f_82481_);

        // Forces a single yaw with zero pitch on the entity, so the model faces targetYaw and the
        // palm rotation applied above supplies the remaining tilt and roll.
        applyTargetRenderYaw(target, attachment.targetYaw);
    }

    /**
     * Runs at highest priority, so the victim's rotations are restored before other post handlers
     * see it. It pops only when Pre stored a state, which keeps the pose stack balanced for
     * entities that were never moved.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        if (UniversalLivingEntityRenderOverride.isDispatcherMixinActive()) return;
        LivingEntity target = event.getEntity();
        TargetRenderState state = target == null ? null : TARGET_RENDER_STATES.remove(target.m_19879_());
        if (state == null) return;

        state.restore(target);
        event.getPoseStack().m_85849_();
    }

    /**
     * Draws world-space effects after entities. The pose is shifted by the negative camera
     * position, so world coordinates can be passed straight to the vertex calls. try/finally pops
     * the pose even if a render call throws. The ribbon pass and the ink pass each take a buffer
     * and flush it before the next pass starts, and each pass checks the entities again on its
     * own.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || ACTIVE.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;

        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 camPos = camera.m_90583_();
        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        poseStack.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);

        try {
            Matrix4f pose = poseStack.m_85850_().m_252922_();
            Matrix3f normal = poseStack.m_85850_().m_252943_();
            // The upper 3x3 of the pose is the view rotation. Inverting it maps the screen's right
            // and up axes back into world directions, which the billboards and ribbon sides use to
            // face the camera.
            Matrix3f cameraRotationInverse = new Matrix3f(pose).invert();
            Vector3f cameraRight = cameraRotationInverse.transform(new Vector3f(1.0F, 0.0F, 0.0F)).normalize();
            Vector3f cameraUp = cameraRotationInverse.transform(new Vector3f(0.0F, 1.0F, 0.0F)).normalize();

            MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
            float partialTick = event.getPartialTick();

            RenderType flowType = RenderType.m_110473_(BLOOD_RIBBON_TEXTURE);
            RenderType splashType = RenderType.m_269166_();

            // Ribbon pass: textured blood ribbons between the victim and the palm.
            VertexConsumer bloodConsumer = buffers.m_6299_(flowType);
            for (Map.Entry<Integer, ActiveEffect> entry : ACTIVE.entrySet()) {
                ActiveEffect effect = entry.getValue();
                // The partial tick is added unclamped here, unlike in getLocalCinematicView. The
                // age only feeds window checks and animation phases.
                float age = effect.age + partialTick;
                if (!isRenderableAbsorbEffect(effect, age)) continue;

                Entity caster = minecraft.f_91073_.m_6815_(entry.getKey());
                Entity target = minecraft.f_91073_.m_6815_(effect.targetId);
                if (caster == null || !(target instanceof LivingEntity living) || !caster.m_6084_() || !living.m_6084_()) continue;
                VisualAttachment attachment = buildVisualAttachment(caster, living, partialTick);
                if (attachment == null) continue;
                VampireBloodsuckingReferenceVfx.renderBloodSuction(
                        pose,
                        normal,
                        bloodConsumer,
                        caster,
                        living,
                        attachment.grip(),
                        attachment.attachmentHeight(),
                        attachment.frontDepth(),
                        attachment.targetForward(),
                        attachment.targetRight(),
                        attachment.targetUp(),
                        attachment.handForward(),
                        attachment.handRight(),
                        attachment.handUp(),
                        age,
                        partialTick,
                        cameraRight,
                        cameraUp
                );
            }
            // Flushes the ribbon batch before the ink consumer is requested, so the two render
            // types' vertices are not mixed.
            buffers.m_109912_(flowType);

            // Ink pass: the splash around the caster's hand.
            VertexConsumer inkConsumer = buffers.m_6299_(splashType);
            for (Map.Entry<Integer, ActiveEffect> entry : ACTIVE.entrySet()) {
                ActiveEffect effect = entry.getValue();
                float age = effect.age + partialTick;
                if (!isRenderableAbsorbEffect(effect, age)) continue;

                Entity caster = minecraft.f_91073_.m_6815_(entry.getKey());
                Entity target = minecraft.f_91073_.m_6815_(effect.targetId);
                if (caster == null || !(target instanceof LivingEntity living) || !caster.m_6084_() || !living.m_6084_()) continue;
                VisualAttachment attachment = buildVisualAttachment(caster, living, partialTick);
                if (attachment == null) continue;
                VampireBloodsuckingReferenceVfx.renderInkSplash(
                        pose,
                        normal,
                        inkConsumer,
                        living,
                        attachment.grip(),
                        attachment.attachmentHeight(),
                        attachment.frontDepth(),
                        attachment.targetForward(),
                        attachment.targetRight(),
                        attachment.targetUp(),
                        attachment.handForward(),
                        attachment.handRight(),
                        attachment.handUp(),
                        age,
                        cameraRight,
                        cameraUp
                );
            }
            buffers.m_109912_(splashType);
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Absorb visuals need a target and a fractional age from 50 through ABSORB_VISUAL_END_TICK
     * inclusive. If that end mark were also 50, only the exact age 50 would pass.
     */
    private static boolean isRenderableAbsorbEffect(ActiveEffect effect, float age) {
        return effect != null
                && effect.targetId >= 0
                && age >= 50.0F
                && age <= ABSORB_VISUAL_END_TICK;
    }

    /**
     * Lowest priority, so the rays and bars are drawn after other GUI post handlers. The rays are
     * drawn first and the bars last, so the bars cover them.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        float partial = minecraft.m_91296_();
        CinematicView cinematicView = getLocalCinematicView(partial);
        GuiGraphics guiGraphics = event.getGuiGraphics();
        float cinematicAmount = getLocalCinematicBarAmount(partial);
        int reservedBarHeight = getCinematicBarHeight(cinematicAmount);

        if (cinematicView != null) {
            float pulse = damageFocusAmount(cinematicView.age());
            if (pulse > 0.001F) {
                int screenWidth = minecraft.m_91268_().m_85445_();
                int screenHeight = minecraft.m_91268_().m_85446_();
                // Keep the focus lines out of the black bars.
                boolean hasVisibleVictimBand = reservedBarHeight > 0 && screenHeight - reservedBarHeight > reservedBarHeight;
                if (hasVisibleVictimBand) {
                    guiGraphics.m_280588_(0, reservedBarHeight, screenWidth, screenHeight - reservedBarHeight);
                }
                // try/finally ensures the scissor is removed even if drawing the rays fails.
                try {
                    renderDamageFocusLines(guiGraphics, pulse, damageFocusPulseIndex(cinematicView.age()));
                } finally {
                    if (hasVisibleVictimBand) guiGraphics.m_280618_();
                }
            }
        }

        if (cinematicAmount <= 0.001F) return;
        renderCinematicBars(guiGraphics, cinematicAmount);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderOverlayPre(RenderGuiOverlayEvent.Pre event) {
        CinematicView cinematicView = getLocalCinematicView(event.getPartialTick());
        if (cinematicView == null || cinematicView.age() < BARS_START_TICK || cinematicView.age() >= CAMERA_RESTORE_START_TICK) return;
        if (event.getOverlay() == null || event.getOverlay().id() == null) return;

        // Only the crosshair overlay is hidden.
        if (!"crosshair".equals(event.getOverlay().id().m_135815_())) return;
        if (event.isCancelable()) event.setCanceled(true);
    }

    /**
     * Draws two opaque black rectangles, one touching the top edge and one touching the bottom
     * edge, lifted to GUI depth 520.
     */
    private static void renderCinematicBars(GuiGraphics guiGraphics, float amount) {
        Minecraft minecraft = Minecraft.m_91087_();
        int screenWidth = minecraft.m_91268_().m_85445_();
        int screenHeight = minecraft.m_91268_().m_85446_();
        int barHeight = getCinematicBarHeight(amount);
        if (barHeight <= 0) return;

        PoseStack poseStack = guiGraphics.m_280168_();
        poseStack.m_85836_();
        // Raise the black bands above most other GUI elements.
        poseStack.m_252880_(0.0F, 0.0F, CINEMATIC_BAR_GUI_Z);
        guiGraphics.m_280509_(0, 0, screenWidth, barHeight, 0xFF000000);
        guiGraphics.m_280509_(0, screenHeight - barHeight, screenWidth, screenHeight, 0xFF000000);
        poseStack.m_85849_();
    }

    /**
     * Bar height is 14% of the GUI height scaled by the amount limited to 0..1. For example, on a
     * 480-high screen a full amount gives (int) 67.2 = 67, and 0.5 gives 33.
     */
    private static int getCinematicBarHeight(float amount) {
        int screenHeight = Minecraft.m_91087_().m_91268_().m_85446_();
        return Math.max(0, (int) (screenHeight * 0.14F * Mth.m_14036_(amount, 0.0F, 1.0F)));
    }

    /**
     * Draws radial black rays around a point at 52% of the screen height. pulseIndex seeds the
     * jitter, so each damage pulse gets its own pattern that stays steady across frames. Ray i
     * sits at angle 2π(i + jitter) / 68 plus a turn of 0.071 rad per pulse. Each ray starts near
     * the empty centre and ends 8 to 22 pixels past the screen edge. On an 854x480 screen the
     * centre is (427, 249.6) and the clear radius is 480 * 0.285 = 136.8.
     */
    private static void renderDamageFocusLines(GuiGraphics guiGraphics, float amount, int pulseIndex) {
        Minecraft minecraft = Minecraft.m_91087_();
        int screenWidth = minecraft.m_91268_().m_85445_();
        int screenHeight = minecraft.m_91268_().m_85446_();
        if (screenWidth <= 0 || screenHeight <= 0 || amount <= 0.001F) return;

        float centerX = screenWidth * 0.5F;
        float centerY = screenHeight * 0.52F;
        float shortSide = Math.min(screenWidth, screenHeight);
        float clearRadius = shortSide * DAMAGE_FOCUS_CLEAR_RADIUS_RATIO;
        // The overall ray opacity tops out at 205, reached when the pulse amount is 1.
        int globalAlpha = Mth.m_14045_((int) (amount * 205.0F), 0, 205);

        PoseStack poseStack = guiGraphics.m_280168_();

        for (int i = 0; i < DAMAGE_FOCUS_RAYS; i++) {
            int salt = pulseIndex * 4099 + i * 157 + 31;
            float jitterAngle = pseudoRandom01(salt + 11);
            float jitterDistance = pseudoRandom01(salt + 47);
            float colorJitter = pseudoRandom01(salt + 89);
            float baseAngle = (float) (Math.PI * 2.0D * (i + (jitterAngle - 0.5F) * 0.28F) / DAMAGE_FOCUS_RAYS + pulseIndex * 0.071D);
            float dx = Mth.m_14089_(baseAngle);
            float dy = Mth.m_14031_(baseAngle);
            float edgeDistance = distanceToScreenBoundary(centerX, centerY, dx, dy, screenWidth, screenHeight);

            // Every 14th ray (i = 0, 14, 28, 42, 56) is bright. Bright rays start 1.8% of the
            // short side inside the clear radius; the others start up to 2.5% outside it.
            boolean bright = i % 14 == 0;
            float inner = clearRadius * (0.96F + jitterDistance * 0.12F) + (bright ? -shortSide * 0.018F : colorJitter * shortSide * 0.025F);
            float outer = edgeDistance + 8.0F + jitterAngle * 14.0F;
            float length = Math.max(1.0F, outer - inner);
            float startX = centerX + dx * inner;
            float startY = centerY + dy * inner;
            float degrees = baseAngle * (180.0F / (float) Math.PI);

            // Opacity drops toward the centre: the middle segment gets 44% of the outer alpha and
            // the inner segment 10%, each capped (215, 120, 24).
            int outerAlpha = Mth.m_14045_((int) (globalAlpha * (bright ? 0.92F : 0.50F + colorJitter * 0.20F)), 0, 215);
            int middleAlpha = Mth.m_14045_((int) (outerAlpha * 0.44F), 0, 120);
            int innerAlpha = Mth.m_14045_((int) (outerAlpha * 0.10F), 0, 24);
            // Each ray is split into three segments that get thicker and more opaque toward the screen edge.
            int innerLength = Math.max(1, (int) (length * (0.34F + jitterAngle * 0.08F)));
            int middleLength = Math.max(1, (int) (length * (0.27F + jitterDistance * 0.07F)));
            int outerLength = Math.max(1, (int) length - innerLength - middleLength);
            int innerHeight = 1;
            int middleHeight = bright ? 2 : 1;
            int outerHeight = bright ? 3 : colorJitter > 0.78F ? 2 : 1;

            // The ray starts at the edge of the clear centre and runs outward along the rotated local x axis.
            poseStack.m_85836_();
            // The ray start becomes the local origin and the rotation points local x along the
            // ray. The three fills can then use plain horizontal coordinates 0..length.
            poseStack.m_252880_(startX, startY, DAMAGE_FOCUS_GUI_Z);
            poseStack.m_252781_(Axis.f_252403_.m_252977_(degrees));
            fillCenteredHorizontalSegment(guiGraphics, 0, innerLength, innerHeight, innerAlpha);
            fillCenteredHorizontalSegment(guiGraphics, innerLength, innerLength + middleLength, middleHeight, middleAlpha);
            fillCenteredHorizontalSegment(guiGraphics, innerLength + middleLength, innerLength + middleLength + outerLength, outerHeight, outerAlpha);
            poseStack.m_85849_();
        }
    }

    /**
     * Fills a black bar along the local x axis from {@code x0} to {@code x1}, vertically centred on y = 0.
     */
    private static void fillCenteredHorizontalSegment(GuiGraphics guiGraphics, int x0, int x1, int height, int alpha) {
        // Draws nothing for an empty span, zero height or zero alpha. The bar is centred on y = 0
        // by integer halving: height 1 covers 0..1, height 2 covers -1..1, and height 3 covers
        // -1..2. The colour keeps RGB at zero, so alpha << 24 gives black at that opacity.
        if (x1 <= x0 || height <= 0 || alpha <= 0) return;
        int top = -(height / 2);
        int bottom = top + height;
        guiGraphics.m_280509_(x0, top, x1, bottom, alpha << 24);
    }

    /**
     * Distance from the given centre to the first screen-rectangle boundary in the ray direction.
     */
    private static float distanceToScreenBoundary(float centerX, float centerY, float dx, float dy, int screenWidth, int screenHeight) {
        // Divides the distance to each pair of edges by the direction component to find where the
        // ray leaves the screen, and takes the nearer edge. A component near zero counts as never
        // reaching that pair of edges. For example, from (427, 249.6) heading (1, 0), the result
        // is (854 - 427) / 1 = 427.
        float xDistance = Math.abs(dx) < 0.0001F
                ? Float.MAX_VALUE
                : dx > 0.0F ? (screenWidth - centerX) / dx : -centerX / dx;
        float yDistance = Math.abs(dy) < 0.0001F
                ? Float.MAX_VALUE
                : dy > 0.0F ? (screenHeight - centerY) / dy : -centerY / dy;
        return Math.max(0.0F, Math.min(xDistance, yDistance));
    }

    /**
     * Takes the strongest envelope among the damage pulses now in their 9.5-tick window. The rise
     * reaches 1 at 0.47 ticks after the pulse and is already about 0.19 at the pulse tick, because
     * of the 0.18 lead. The fall holds at 1 until 0.85 ticks and reaches 0 at 9.5. Overlapping
     * pulses do not add up.
     */
    private static float damageFocusAmount(float age) {
        float best = 0.0F;
        for (int pulse = 0; pulse < BloodsuckingSkill.ABSORB_DAMAGE_PULSES; pulse++) {
            float pulseTick = BloodsuckingSkill.ABSORB_DAMAGE_START_TICK + pulse * BloodsuckingSkill.ABSORB_DAMAGE_INTERVAL_TICKS;
            float localAge = age - pulseTick;
            if (localAge < 0.0F || localAge > DAMAGE_FOCUS_LIFETIME_TICKS) continue;

            float in = smoothStep((localAge + 0.18F) / DAMAGE_FOCUS_FAST_APPEAR_TICKS);
            float out = 1.0F - smoothStep((localAge - 0.85F) / Math.max(0.001F, DAMAGE_FOCUS_LIFETIME_TICKS - 0.85F));
            best = Math.max(best, in * out);
        }
        return Mth.m_14036_(best, 0.0F, 1.0F);
    }

    /**
     * Picks the youngest pulse still inside its window, so a new pulse immediately reseeds the ray
     * pattern. If no pulse is active it returns 0, which is harmless because the caller then skips
     * drawing.
     */
    private static int damageFocusPulseIndex(float age) {
        int selected = 0;
        float highestAmount = -1.0F;
        for (int pulse = 0; pulse < BloodsuckingSkill.ABSORB_DAMAGE_PULSES; pulse++) {
            float pulseTick = BloodsuckingSkill.ABSORB_DAMAGE_START_TICK + pulse * BloodsuckingSkill.ABSORB_DAMAGE_INTERVAL_TICKS;
            float localAge = age - pulseTick;
            if (localAge < 0.0F || localAge > DAMAGE_FOCUS_LIFETIME_TICKS) continue;

            float amount = 1.0F - (localAge / DAMAGE_FOCUS_LIFETIME_TICKS);
            if (amount > highestAmount) {
                highestAmount = amount;
                selected = pulse;
            }
        }
        return selected;
    }

    /**
     * Acts only when the id is the local player's. Remote casters have no local animation lock to
     * release.
     */
    private static void clearLocalAnimationLock(int casterId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91074_.m_19879_() != casterId) return;
        VampireClientData.clearStateAnimationLock();
        VampirePlayerAnimationController.forceRefreshStateAnimation();
    }

    /**
     * Needs a loaded level and a Player with that id. Missing or non-player entities are ignored,
     * so cancelling after the caster left is harmless.
     */
    private static void clearHandAnchor(int casterId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        Entity caster = minecraft.f_91073_.m_6815_(casterId);
        if (caster instanceof Player player) {
            VampireFreezerHandAnchor.clear(player);
        }
    }

    /**
     * Uses the first live effect (before the throw tick and not expired) whose target is this
     * entity. ACTIVE is a HashMap, so if two casters hold the same victim, which one wins is not
     * defined. An effect whose attachment cannot be built is skipped in favour of the next.
     */
    private static VisualAttachment findVisualAttachment(LivingEntity target, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (target == null || minecraft.f_91073_ == null) return null;

        for (Map.Entry<Integer, ActiveEffect> entry : ACTIVE.entrySet()) {
            ActiveEffect effect = entry.getValue();
            if (effect.targetId != target.m_19879_()) continue;
            // The visual attachment is held until the throw command tick.
            if (effect.age >= BloodsuckingSkill.THROW_COMMAND_TICK || effect.age > effect.durationTicks) continue;

            Entity caster = minecraft.f_91073_.m_6815_(entry.getKey());
            VisualAttachment attachment = buildVisualAttachment(caster, target, partialTick);
            if (attachment != null) return attachment;
        }
        return null;
    }

    /**
     * The contact point sits at 70% of the target's height (at least 0.38) and 48% of its width in
     * front (at least 0.10). For example, 1.8 x 0.6 gives 1.26 and 0.288. With a complete hand
     * transform, the grip is the sampled palm position and the target basis is the hand's target
     * axes after applyTargetRotationOffsets. Otherwise the fallback builds a pose from entity
     * positions.
     */
    private static VisualAttachment buildVisualAttachment(Entity caster, LivingEntity living, float partialTick) {
        if (!(caster instanceof Player player) || living == null) return null;

        // Height and depth of the palm contact point on the target's front.
        double height = Math.max(0.38D, living.m_20206_() * 0.70D);
        double front = Math.max(0.10D, living.m_20205_() * 0.48D);

        // Prefer the sampled right-hand transform; fall back to a position-based attachment when it is unavailable.
        VampireFreezerHandAnchor.HandTransform handTransform =
                VampireFreezerHandAnchor.getFreshRightHandTransform(player);
        if (handTransform == null || handTransform.position() == null
                || handTransform.forward() == null || handTransform.right() == null || handTransform.up() == null) {
            return buildFallbackVisualAttachment(player, living, height, front, partialTick);
        }

        Vec3 rawHandForward = safeDirection(handTransform.forward());
        Vec3 rawHandRight = safeDirection(handTransform.right());
        Vec3 rawHandUp = safeDirection(handTransform.up());
        TargetBasis rawTargetBasis = applyTargetRotationOffsets(
                safeDirection(handTransform.targetForward()),
                safeDirection(handTransform.targetRight()),
                safeDirection(handTransform.targetUp())
        );
        Vec3 targetForward = rawTargetBasis.forward();
        Vec3 targetRight = rawTargetBasis.right();
        Vec3 targetUp = rawTargetBasis.up();

        // The grip sits directly on the palm origin.
        Vec3 grip = handTransform.position()
                .m_82549_(rawHandForward.m_82490_(0.0))
                .m_82549_(rawHandRight.m_82490_(0.0))
                .m_82549_(rawHandUp.m_82490_(0.0));

        // visualFeet is placed so that a point front ahead and height up from the feet lands on
        // the grip. For example, a grip at (0, 65.26, 0) with yaw 0 (forward +Z) and front 0.288
        // puts the feet at (0, 64, -0.288).
        float targetYaw = yawFromDirection(targetForward);
        Vec3 targetHorizontalForward = horizontalDirection(targetYaw);
        Vec3 visualFeet = grip
                .m_82546_(targetHorizontalForward.m_82490_(front))
                .m_82520_(0.0D, -height, 0.0D);
        return new VisualAttachment(
                grip, visualFeet, height, front, targetForward, targetRight, targetUp,
                rawHandForward, rawHandRight, rawHandUp, targetYaw
        );
    }

    /**
     * Keeps the victim where it already is: visualFeet is its interpolated position, and the grip
     * is derived from it. As a result, the render Pre translation is zero on this path. The victim
     * faces the caster horizontally. If they stand on the same vertical line, the yaw is the
     * caster's f_20883_ angle turned by 180 degrees instead. The record's hand slots receive up,
     * right and forward in that order.
     */
    private static VisualAttachment buildFallbackVisualAttachment(Player player, LivingEntity living,
                                                                  double height, double front, float partialTick) {

        // The fallback faces the target toward the caster and applies the same rotation offset as the normal path.
        Vec3 fallbackFeet = interpolatedPosition(living, partialTick);
        Vec3 rawTargetForward = interpolatedPosition(player, partialTick).m_82546_(fallbackFeet).m_82542_(1.0D, 0.0D, 1.0D);
        if (rawTargetForward.m_82556_() < 1.0E-8D) {
            rawTargetForward = horizontalDirection(Mth.m_14177_(player.f_20883_ + 180.0F));
        } else {
            rawTargetForward = rawTargetForward.m_82541_();
        }

        Vec3 rawTargetUp = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 rawTargetRight = safeDirection(rawTargetUp.m_82537_(rawTargetForward));
        TargetBasis fallbackBasis = applyTargetRotationOffsets(rawTargetForward, rawTargetRight, rawTargetUp);
        Vec3 fallbackForward = fallbackBasis.forward();
        Vec3 fallbackRight = fallbackBasis.right();
        Vec3 fallbackUp = fallbackBasis.up();

        Vec3 fallbackGrip = fallbackFeet
                .m_82549_(rawTargetForward.m_82490_(front))
                .m_82549_(rawTargetUp.m_82490_(height));
        float targetYaw = yawFromDirection(fallbackForward);
        return new VisualAttachment(
                fallbackGrip, fallbackFeet, height, front,
                fallbackForward, fallbackRight, fallbackUp,
                fallbackUp, fallbackRight, fallbackForward, targetYaw
        );
    }

    /**
     * The roll maps local x to (0, -1, 0), local y to (1, 0, 0) and leaves z, so right becomes the
     * negated raw up, up becomes the raw right, and forward is unchanged. The result is then
     * orthonormalized: right loses its forward component, or falls back to up × forward if nothing
     * is left, up is rebuilt from forward × right, and right once more from up × forward.
     */
    private static TargetBasis applyTargetRotationOffsets(Vec3 rawForward, Vec3 rawRight, Vec3 rawUp) {
        // Roll the target basis by -90 degrees around its local forward axis.
        Quaternionf targetRotationOffset = new Quaternionf().rotationXYZ(0.0F, 0.0F, -1.5707964F);
        Vector3f localX = new Vector3f(1.0F, 0.0F, 0.0F);
        Vector3f localY = new Vector3f(0.0F, 1.0F, 0.0F);
        Vector3f localZ = new Vector3f(0.0F, 0.0F, 1.0F);
        targetRotationOffset.transform(localX);
        targetRotationOffset.transform(localY);
        targetRotationOffset.transform(localZ);

        Vec3 rotatedRight = localAxisToWorld(rawForward, rawRight, rawUp, localX);
        Vec3 rotatedUp = localAxisToWorld(rawForward, rawRight, rawUp, localY);
        Vec3 rotatedForward = localAxisToWorld(rawForward, rawRight, rawUp, localZ);

        Vec3 forward = safeDirection(rotatedForward);
        Vec3 right = rotatedRight.m_82546_(forward.m_82490_(rotatedRight.m_82526_(forward)));
        if (right.m_82556_() <= 1.0E-8D) right = safeDirection(rotatedUp.m_82537_(forward));
        else right = right.m_82541_();

        Vec3 up = safeDirection(forward.m_82537_(right));
        // Re-orthonormalize the basis.
        right = safeDirection(up.m_82537_(forward));
        return new TargetBasis(forward, right, up);
    }

    /** Maps a local axis into world space using the given basis. */
    private static Vec3 localAxisToWorld(Vec3 forward, Vec3 right, Vec3 up, Vector3f local) {
        return right.m_82490_(local.x).m_82549_(up.m_82490_(local.y)).m_82549_(forward.m_82490_(local.z));
    }

    /**
     * Writes the same yaw into the current and previous slots (the values TargetRenderState calls
     * yRot/yRotO, yBodyRot/yBodyRotO, yHeadRot/yHeadRotO) and zeroes both pitch slots.
     * Interpolating between previous and current then cannot show a turn. The Post hook restores
     * all eight values.
     */
    private static void applyTargetRenderYaw(LivingEntity target, float targetYaw) {
        target.m_146922_(targetYaw);
        target.f_19859_ = targetYaw;
        target.m_146926_(0.0F);
        target.f_19860_ = 0.0F;
        target.m_5618_(targetYaw);
        target.f_20884_ = targetYaw;
        target.m_5616_(targetYaw);
        target.f_20886_ = targetYaw;
    }

    /**
     * Master fade: eases in over ticks 50–53 and out over the last 6 ticks before
     * ABSORB_VISUAL_END_TICK. For example, age 51.5 gives smoothStep(0.5) = 0.5 for the fade-in.
     * normalCache, the view normal (right × up), is passed as the first side axis. Crossing it
     * with the path tangent gives ribbon sides perpendicular to the line of sight, so the ribbons
     * face the camera.
     */
    private static void renderBloodInkFlow(Matrix4f pose,
                                           Matrix3f normal,
                                           VertexConsumer consumer,
                                           Entity caster,
                                           LivingEntity target,
                                           VisualAttachment attachment,
                                           float age,
                                           float partialTick,
                                           Vector3f cameraRight,
                                           Vector3f cameraUp) {
        float inFade = smoothStep((age - 50.0F) / 3.0F);
        float outFade = smoothStep((ABSORB_VISUAL_END_TICK - age) / 6.0F);
        float master = Mth.m_14036_(inFade * outFade, 0.0F, 1.0F);
        if (master <= 0.001F) return;

        Vec3 right = safeDirection(new Vec3(cameraRight.x, cameraRight.y, cameraRight.z));
        Vec3 up = safeDirection(new Vec3(cameraUp.x, cameraUp.y, cameraUp.z));
        Vec3 normalCache = safeDirection(right.m_82537_(up));
        float impact = damageBurstAmount(age);

        for (int i = 0; i < BLOOD_TENDRILS; i++) {
            // Strand 0 is the hero strand and strands 4 and up form the rear group. These flags
            // select widths, alphas and pulse counts.
            boolean hero = i == 0;
            boolean rear = i >= 4;
            FlowPath path = buildFlowPath(caster, target, attachment, age, i, partialTick, impact, right, up);
            float phase = age * 0.105F + i * 1.31F;

            // Slightly irregular widths keep the strands from looking identical.
            float widthScale = hero ? 0.088F : rear ? 0.046F + (i % 2) * 0.004F : 0.036F + (i % 3) * 0.004F;
            float damageWidth = 1.0F + impact * (hero ? 0.34F : 0.24F);
            float baseAlpha = master * (hero ? 0.98F : rear ? 0.82F : 0.76F);

            // Dark outer glow and main body.
            renderFlowRibbon(pose, normal, consumer, path, normalCache, up,
                    widthScale * 1.56F * damageWidth, baseAlpha * 0.66F, 0.16F, 0.0F, 0.0F, phase);
            renderFlowRibbon(pose, normal, consumer, path, normalCache, up,
                    widthScale * damageWidth, baseAlpha, 0.82F, 0.0F, 0.0F, phase + 0.53F);

            // Thin bright core.
            renderFlowRibbon(pose, normal, consumer, path, normalCache, up,
                    widthScale * 0.27F * damageWidth, baseAlpha * 0.78F, 1.0F, 0.015F, 0.005F, phase + 1.04F);

            int pulses = hero ? BLOOD_PULSES_PER_TENDRIL + 3 : BLOOD_PULSES_PER_TENDRIL;
            // Each pulse runs along the path, looping every 1 / 0.084 ≈ 11.9 ticks. Pulses are
            // offset by 1/pulses, so the hero's 9 pulses sit 1/9 of a loop apart. suctionProgress
            // bunches them near the body and speeds them up toward the palm.
            for (int p = 0; p < pulses; p++) {
                float rawCycle = positiveModulo((age - 50.0F) * BLOOD_FLOW_SPEED
                        + i * 0.082F - p / (float) pulses, 1.0F);
                float cycle = suctionProgress(rawCycle);
                float suctionRush = smoothStep((cycle - 0.42F) / 0.58F);

                // The alpha fades at both ends of a loop (the first 3% and the last 4.5%), so
                // pulses do not pop in at the body or out at the palm. It brightens as suctionRush
                // rises past 42% of the eased progress.
                float alpha = master
                        * smoothStep(rawCycle / 0.030F)
                        * smoothStep((1.0F - rawCycle) / 0.045F)
                        * (hero ? 0.98F : 0.76F)
                        * (1.0F + impact * 0.24F)
                        * (0.84F + suctionRush * 0.34F);
                if (alpha <= 0.002F) continue;

                // Packets are elongated along the path and stretch near the palm to show the suction direction.
                float length = hero ? 0.205F + impact * 0.055F : 0.136F + (i % 3) * 0.018F + impact * 0.035F;
                float width = hero ? 0.032F + impact * 0.009F : 0.017F + (i % 3) * 0.0028F + impact * 0.005F;
                length *= 1.0F + suctionRush * (hero ? 1.75F : 1.30F);
                width *= 1.0F - suctionRush * 0.52F;
                renderFlowSprite(pose, normal, consumer, path, cycle, normalCache, up, length, width, alpha, 1.0F, 0.0F, 0.0F);
            }

            if (hero || i == BLOOD_TENDRILS - 1) {
                renderFlowFlashLines(pose, normal, consumer, path, normalCache, up, age, i, master, impact);
            }
        }
    }

    /**
     * The source is a body point chosen from the fraction tables and pushed out along the body's
     * surface normal by 0.030–0.046. The endpoint (intake) lies just past the grip along the
     * suction line. An orbit frame perpendicular to that line is taken from camera up with its
     * along-line component removed, then from camera right, then from the palm's right axis if the
     * view runs along the line. The cubic's two controls are swung out in that frame.
     */
    private static FlowPath buildFlowPath(Entity caster,
                                          LivingEntity target,
                                          VisualAttachment attachment,
                                          float age,
                                          int strand,
                                          float partialTick,
                                          float impact,
                                          Vec3 cameraRight,
                                          Vec3 cameraUp) {
        double height = Math.max(0.55D, target.m_20206_());
        double width = Math.max(0.35D, target.m_20205_());

        int sourceIndex = strand % BLOOD_SOURCE_HEIGHT_FRACTIONS.length;
        double side = BLOOD_SOURCE_SIDE_FRACTIONS[sourceIndex] * 0.72D;
        double sideHeight = BLOOD_SOURCE_HEIGHT_FRACTIONS[sourceIndex];
        double sideDepth = BLOOD_SOURCE_DEPTH_FRACTIONS[sourceIndex];
        Vec3 localNormal = attachment.bodySurfaceNormal(width, height, side, sideHeight, sideDepth);
        Vec3 source = attachment.bodyPoint(width, height, side, sideHeight, sideDepth)
                .m_82549_(localNormal.m_82490_(0.030D + (strand % 3) * 0.008D));

        Vec3 grip = attachment.grip();
        Vec3 toward = safeDirection(grip.m_82546_(source));
        double distance = Math.max(0.001D, grip.m_82554_(source));
        // The endpoint sits slightly past the palm along the suction axis.
        Vec3 intake = grip.m_82549_(toward.m_82490_(0.075D + impact * 0.018D));

        Vec3 orbitUp = cameraUp.m_82546_(toward.m_82490_(cameraUp.m_82526_(toward)));
        if (orbitUp.m_82556_() < 1.0E-6D) {
            orbitUp = cameraRight.m_82546_(toward.m_82490_(cameraRight.m_82526_(toward)));
        }
        if (orbitUp.m_82556_() < 1.0E-6D) {
            // Fall back to the palm's right axis when the view is parallel to the suction line.
            orbitUp = attachment.rightAxis().m_82546_(
                    toward.m_82490_(attachment.rightAxis().m_82526_(toward)));
        }
        orbitUp = safeDirection(orbitUp);
        Vec3 orbitRight = safeDirection(orbitUp.m_82537_(toward));
        orbitUp = safeDirection(toward.m_82537_(orbitRight));

        boolean hero = strand == 0;
        boolean rearGroup = strand >= 4;
        // Non-hero strands 1..5 map to slots 0..4, spaced 2π/5 apart and offset by 0.34 rad. For
        // example, strand 1 sits at 0.34 and strand 5 at 8π/5 + 0.34. The whole set turns 0.006
        // rad per tick, with a sway of up to 0.035 rad.
        int cyclicSlots = Math.max(1, BLOOD_TENDRILS - 1);
        int cyclicIndex = Math.max(0, strand - 1);
        float baseAngle = hero
                ? -1.18F
                : (float) (Math.PI * 2.0D * cyclicIndex / cyclicSlots + 0.34D);
        float slowTurn = age * HAND_AXIS_ORBIT_SPEED;
        float sway = Mth.m_14031_(age * 0.055F + strand * 1.09F) * 0.035F;
        float startAngle = baseAngle + slowTurn + sway;
        // The end angle twists past the start: +0.88 rad for the hero, +1.08 for even strands and
        // -1.08 for odd ones. Neighbouring strands therefore spiral in opposite directions.
        float endAngle = startAngle + (hero ? 0.88F : (strand & 1) == 0 ? 1.08F : -1.08F);
        Vec3 startRay = orbitRight.m_82490_(Mth.m_14089_(startAngle)).m_82549_(orbitUp.m_82490_(Mth.m_14031_(startAngle)));
        Vec3 endRay = orbitRight.m_82490_(Mth.m_14089_(endAngle)).m_82549_(orbitUp.m_82490_(Mth.m_14031_(endAngle)));

        // Controls follow the long direction of the suction and produce curved strands, not tiny straight beams.
        double orbitBase = Math.min(0.20D, distance * 0.090D);
        double orbitRadius = hero
                ? 0.420D + orbitBase
                : rearGroup ? 0.430D + orbitBase + (strand % 2) * 0.055D
                           : 0.250D + orbitBase * 0.620D + (strand % 3) * 0.035D;
        orbitRadius += impact * (hero ? 0.070D : 0.045D);

        double sourceOrbitScale = hero ? 0.920D : rearGroup ? 1.040D : 0.760D;
        double endOrbitScale = hero ? 0.620D : rearGroup ? 0.780D : 0.520D;
        // Controls sit 30% of the way in from the source and 26% back from the grip, capped at
        // 0.58 and 0.50. For example, at distance 2 they land at 0.58 from the source and 0.50
        // from the grip.
        double sourceForward = Math.min(distance * 0.300D, 0.580D);
        double endBackward = Math.min(distance * 0.260D, 0.500D);
        Vec3 sourceControl = source
                .m_82549_(toward.m_82490_(sourceForward))
                .m_82549_(startRay.m_82490_(orbitRadius * sourceOrbitScale));
        Vec3 intakeControl = grip
                .m_82546_(toward.m_82490_(endBackward))
                .m_82549_(endRay.m_82490_(orbitRadius * endOrbitScale));

        // Extra bow for the hero strand and the rear group.
        if (hero) {
            sourceControl = sourceControl.m_82549_(orbitUp.m_82490_(-0.100D));
            intakeControl = intakeControl.m_82549_(orbitUp.m_82490_(-0.055D));
        } else if (rearGroup) {
            sourceControl = sourceControl.m_82549_(startRay.m_82490_(0.100D));
            intakeControl = intakeControl.m_82549_(endRay.m_82490_(0.085D));
        }

        return new FlowPath(source, sourceControl, intakeControl, intake);
    }

    /**
     * Draws BLOOD_RIBBON_SEGMENTS quads along the path. Each quad's end B uses the same point,
     * side and width that the next quad uses for its end A, so the strip stays connected. u runs
     * 0..1 along the path; v is 1 on the minus side and 0 on the plus side.
     */
    private static void renderFlowRibbon(Matrix4f pose,
                                         Matrix3f normal,
                                         VertexConsumer consumer,
                                         FlowPath path,
                                         Vec3 cameraRight,
                                         Vec3 cameraUp,
                                         float width,
                                         float alpha,
                                         float red,
                                         float green,
                                         float blue,
                                         float phase) {
        if (alpha <= 0.001F || width <= 0.0F) return;
        for (int i = 0; i < BLOOD_RIBBON_SEGMENTS; i++) {
            float a = i / (float) BLOOD_RIBBON_SEGMENTS;
            float b = (i + 1) / (float) BLOOD_RIBBON_SEGMENTS;
            Vec3 centerA = path.point(a);
            Vec3 centerB = path.point(b);
            Vec3 sideA = ribbonSide(path.tangent(a), cameraRight, cameraUp);
            Vec3 sideB = ribbonSide(path.tangent(b), cameraRight, cameraUp);

            float widthA = width * ribbonWidthEnvelope(a, phase);
            float widthB = width * ribbonWidthEnvelope(b, phase);
            Vec3 offsetA = sideA.m_82490_(widthA);
            Vec3 offsetB = sideB.m_82490_(widthB);

            texturedEffectVertex(pose, normal, consumer, centerA.m_82546_(offsetA), cameraRight, red, green, blue, alpha, a, 1.0F);
            texturedEffectVertex(pose, normal, consumer, centerB.m_82546_(offsetB), cameraRight, red, green, blue, alpha, b, 1.0F);
            texturedEffectVertex(pose, normal, consumer, centerB.m_82549_(offsetB), cameraRight, red, green, blue, alpha, b, 0.0F);
            texturedEffectVertex(pose, normal, consumer, centerA.m_82549_(offsetA), cameraRight, red, green, blue, alpha, a, 0.0F);
        }
    }

    /**
     * The side is perpendicular to the tangent and the first axis. If the tangent runs parallel to
     * that axis, the second axis is used; safeDirection still returns +Z if both products vanish.
     */
    private static Vec3 ribbonSide(Vec3 tangent, Vec3 cameraRight, Vec3 cameraUp) {
        Vec3 side = tangent.m_82537_(cameraRight);
        if (side.m_82556_() < 1.0E-6D) side = tangent.m_82537_(cameraUp);
        return safeDirection(side);
    }

    /**
     * Width profile along the path, combining a sine bulge, a taper toward the palm and a phase
     * wobble. For example, at t = 0 the profile is about 0.40 * 1.12 ≈ 0.45, at t = 0.5 it is 1.0
     * * 0.76, and at t = 1 about 0.40 * 0.40 = 0.16. The result never drops below 0.09.
     */
    private static float ribbonWidthEnvelope(float t, float phase) {
        t = Mth.m_14036_(t, 0.0F, 1.0F);
        float thickCore = 0.40F + 0.60F * (float) Math.pow(Math.sin(Math.PI * t), 0.62D);
        float suctionTaper = 1.12F - t * 0.72F;
        float organicBreak = 0.92F + 0.08F * Mth.m_14031_(phase + t * 15.0F);
        return Math.max(0.090F, thickCore * suctionTaper * organicBreak);
    }

    private static float suctionProgress(float t) {
        // Slow departure from the body, then acceleration into the palm.
        t = Mth.m_14036_(t, 0.0F, 1.0F);
        // For example, halfway through the cycle (0.5) the packet has covered only 0.5^2.15 ≈
        // 0.225 of the path.
        return (float) Math.pow(t, 2.15D);
    }

    /**
     * One textured quad centred on the path point. It spans length both ahead and behind along the
     * tangent and width to each side, so the sprite is 2 * length long. u is 1 at the front end.
     */
    private static void renderFlowSprite(Matrix4f pose,
                                         Matrix3f normal,
                                         VertexConsumer consumer,
                                         FlowPath path,
                                         float t,
                                         Vec3 cameraRight,
                                         Vec3 cameraUp,
                                         float length,
                                         float width,
                                         float alpha,
                                         float red,
                                         float green,
                                         float blue) {
        if (alpha <= 0.001F || length <= 0.0F || width <= 0.0F) return;
        t = Mth.m_14036_(t, 0.0F, 1.0F);
        Vec3 center = path.point(t);
        Vec3 tangent = path.tangent(t);
        Vec3 side = ribbonSide(tangent, cameraRight, cameraUp);
        Vec3 front = center.m_82549_(tangent.m_82490_(length));
        Vec3 back = center.m_82546_(tangent.m_82490_(length));
        Vec3 lateralOffset = side.m_82490_(width);

        texturedEffectVertex(pose, normal, consumer, front.m_82546_(lateralOffset), cameraRight, red, green, blue, alpha, 1.0F, 1.0F);
        texturedEffectVertex(pose, normal, consumer, back.m_82546_(lateralOffset), cameraRight, red, green, blue, alpha, 0.0F, 1.0F);
        texturedEffectVertex(pose, normal, consumer, back.m_82549_(lateralOffset), cameraRight, red, green, blue, alpha, 0.0F, 0.0F);
        texturedEffectVertex(pose, normal, consumer, front.m_82549_(lateralOffset), cameraRight, red, green, blue, alpha, 1.0F, 0.0F);
    }

    /**
     * Ink around the palm uses fixed world axes, so it always falls straight down whatever the
     * hand's orientation. Everything starts 0.015 below the grip. It draws, in order: seven pour
     * streams with travelling packets and a landing stain, a two-layer pulsing pool, twelve
     * looping drips, and the ballistic bursts tied to damage pulses. The same 50-tick fade-in and
     * end fade as the blood flow apply.
     */
    private static void renderHandInkEffects(Matrix4f pose,
                                             Matrix3f normal,
                                             VertexConsumer consumer,
                                             VisualAttachment attachment,
                                             float age,
                                             Vector3f cameraRight,
                                             Vector3f cameraUp) {
        float inFade = smoothStep((age - 50.0F) / 3.0F);
        float outFade = smoothStep((ABSORB_VISUAL_END_TICK - age) / 6.0F);
        float master = Mth.m_14036_(inFade * outFade, 0.0F, 1.0F);
        if (master <= 0.001F) return;

        Vec3 right = safeDirection(new Vec3(cameraRight.x, cameraRight.y, cameraRight.z));
        Vec3 up = safeDirection(new Vec3(cameraUp.x, cameraUp.y, cameraUp.z));
        Vec3 normalCache = safeDirection(right.m_82537_(up));

        Vec3 worldDown = new Vec3(0.0D, -1.0D, 0.0D);
        Vec3 worldUp = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 worldRight = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 worldForward = new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 handOrigin = attachment.grip().m_82549_(worldDown.m_82490_(0.015D));
        float impact = damageBurstAmount(age);
        float local = age - 50.0F;

        for (int stream = 0; stream < HAND_INK_STREAMS; stream++) {
            // Streams are spaced evenly around the palm.
            float angle = (float) (stream * (Math.PI * 2.0D / HAND_INK_STREAMS) + 0.31D);
            Vec3 localLateral = worldRight.m_82490_(Mth.m_14089_(angle)).m_82549_(worldForward.m_82490_(Mth.m_14031_(angle)));
            float phase = stream * 0.89F;
            float liquidSway = Mth.m_14031_(local * 0.145F + phase);
            float gestureTurn = Mth.m_14031_(local * 0.225F + phase * 1.31F);
            float length = 0.760F + (stream % 3) * 0.105F + impact * 0.240F;
            float root = 0.012F + (stream % 3) * 0.010F;

            // Each stream starts near the palm and falls downward with a slight sway.
            Vec3 start = handOrigin.m_82549_(localLateral.m_82490_(root)).m_82549_(worldDown.m_82490_(stream % 2 * 0.007D));
            Vec3 end = start.m_82549_(worldDown.m_82490_(length))
                    .m_82549_(localLateral.m_82490_(liquidSway * (0.06D + stream * 0.003D)));
            Vec3 control = start.m_82549_(worldDown.m_82490_(length * 0.36D))
                    .m_82549_(localLateral.m_82490_(gestureTurn * 0.09D));
            float halfWidth = 0.058F + (stream % 3) * 0.008F + impact * 0.018F;
            float strandAlpha = master * (0.78F + stream % 3 * 0.065F);

            // A wider dark strip with a narrower, lighter strip on top.
            renderFlowingInkPourStrip(pose, normal, consumer, start, control, end, normalCache, up,
                    halfWidth * 1.38F, strandAlpha * 0.58F, 0.045F, 0f, 0f, local, phase);
            renderFlowingInkPourStrip(pose, normal, consumer, start, control, end, normalCache, up,
                    halfWidth, strandAlpha, 0.35F, 0f, 0f, local, phase + 1.17f);

            // Flowing ink is visualized as a small number of traveling glossy packets along the animated curve.
            for (int packet = 0; packet < 3; packet++) {
                // Three packets per stream, a third of a loop apart. Raising the stage to the
                // power 1.72 makes them linger near the palm and speed up as they fall. Packets
                // also stretch from 0.072 to 0.167 in height along the way.
                float rawStage = positiveModulo(local * (0.112F + stream * 0.0018F) + stream * 0.097F - packet / 3.0F, 1.0F);
                float stage = (float) Math.pow(rawStage, 1.72D);
                Vec3 base = quadratic(start, control, end, stage);
                Vec3 center = base.m_82549_(localLateral.m_82490_(
                        Mth.m_14031_(local * 0.360F - rawStage * 9.0F + phase) * 0.010D));
                float fade = smoothStep(rawStage / 0.055F) * smoothStep((1.0F - rawStage) / 0.105F);
                float alpha = strandAlpha * fade * 0.98F;
                float width = 0.038F + (stream % 3) * 0.006F;
                float height = 0.072F + rawStage * 0.095F;
                renderInkBillboard(pose, normal, consumer, center, normalCache, right, up,
                        width, height, alpha, 0.42F, 0f, 0f);
            }

            // Landing stain at the end of each stream.
            Vec3 landing = end.m_82549_(worldDown.m_82490_(0.032D));
            renderInkBillboard(pose, normal, consumer, landing, normalCache, right, up,
                    0.058F + (stream % 3) * 0.009F, 0.075F + (stream % 3) * 0.012F,
                    strandAlpha * 0.88F, 0.31f, 0f, 0f);
        }

        // Palm pool: a wide dark disc under a smaller, lighter one.
        float pulse = 0.5F + 0.5F * Mth.m_14031_(local * 0.430F);
        Vec3 poolCenter = handOrigin.m_82549_(worldDown.m_82490_(0.024D + pulse * 0.012D));
        renderInkBillboard(pose, normal, consumer, poolCenter, normalCache, right, up,
                0.198F + impact * 0.070F + pulse * 0.012F, 0.162F + impact * 0.060F + pulse * 0.018F,
                master * 0.86F, 0.04F, 0f, 0f);
        renderInkBillboard(pose, normal, consumer, poolCenter.m_82549_(worldUp.m_82490_(0.010D)), normalCache, right, up,
                0.145F + impact * 0.052F, 0.118F + impact * 0.047F,
                master * 0.98F, 0.38F, 0f, 0f);

        // Rolling droplets: they separate, accelerate downward and fade in a repeating stream above the pool.
        for (int drop = 0; drop < HAND_INK_DRIPS; drop++) {
            // Each drop's direction turns by a fixed 2.39996323 rad step around the palm. Its fall
            // has a linear part and a squared part. For example, drop 0 at stage 0.5 falls 0.08 +
            // 0.09 + 0.25 * 0.72 = 0.35.
            float dropStage = positiveModulo(local * (0.066F + drop * 0.002F) + drop * 0.109F, 1.0F);
            float accelerated = dropStage * dropStage;
            float angle = (float) (drop * 2.39996323D);
            Vec3 side = worldRight.m_82490_(Mth.m_14089_(angle)).m_82549_(worldForward.m_82490_(Mth.m_14031_(angle)));
            double fall = 0.080D + dropStage * 0.180D + accelerated * (0.720D + drop * 0.022D);
            Vec3 center = handOrigin.m_82549_(side.m_82490_(0.022D + (drop % 3) * 0.014D + dropStage * 0.022D))
                    .m_82549_(worldDown.m_82490_(fall));
            float fade = smoothStep(dropStage / 0.060F) * smoothStep((1.0F - dropStage) / 0.120F);
            float alpha = master * fade * (0.56F + drop % 3 * 0.080F);
            renderInkBillboard(pose, normal, consumer, center, normalCache, right, up,
                    0.034F + (drop % 3) * 0.007F, 0.060F + dropStage * 0.092F + (drop % 2) * 0.012F,
                    alpha, 0.30F, 0f, 0f);
        }

        renderBallisticInkBursts(pose, normal, consumer, handOrigin, worldDown, worldUp,
                worldRight, worldForward, normalCache, right, up, age, master);
    }

    /**
     * Each damage pulse spawns a burst that lives 13 ticks, timed in seconds (ticks / 20).
     * Positions follow origin + v·s + down·3.1·s², and the current velocity v - 6.2·s·down gives
     * the trail direction. For example, at 10 ticks (0.5 s) a blob launched at vertical speed 1.0
     * has moved 0.5 - 0.775 = -0.275 vertically.
     */
    private static void renderBallisticInkBursts(Matrix4f pose,
                                                 Matrix3f normal,
                                                 VertexConsumer consumer,
                                                 Vec3 handOrigin,
                                                 Vec3 worldDown,
                                                 Vec3 worldUp,
                                                 Vec3 worldRight,
                                                 Vec3 worldForward,
                                                 Vec3 cameraNormal,
                                                 Vec3 cameraRight,
                                                 Vec3 cameraUp,
                                                 float age,
                                                 float master) {
        for (int pulse = 0; pulse < BloodsuckingSkill.ABSORB_DAMAGE_PULSES; pulse++) {
            float elapsedTicks = age - (BloodsuckingSkill.ABSORB_DAMAGE_START_TICK
                    + pulse * BloodsuckingSkill.ABSORB_DAMAGE_INTERVAL_TICKS);
            if (elapsedTicks < 0.0F || elapsedTicks > HAND_INK_BURST_LIFETIME_TICKS) continue;
            float seconds = elapsedTicks / 20.0F;

            // Each damage pulse throws one short-lived burst of ink blobs.
            float appear = smoothStep((elapsedTicks + 0.35F) / 0.55F);
            float fadeOut = smoothStep((HAND_INK_BURST_LIFETIME_TICKS - elapsedTicks) / 4.0F);
            float burstAlpha = master * appear * fadeOut;
            if (burstAlpha <= 0.002F) continue;

            // Short impact splash at the palm right after the pulse.
            float hit = smoothStep((3.2F - elapsedTicks) / 3.2F);
            if (hit > 0.001F) {
                Vec3 flash = handOrigin.m_82549_(worldDown.m_82490_(0.025D + elapsedTicks * 0.006D));
                renderInkBillboard(pose, normal, consumer, flash, cameraNormal, cameraRight, cameraUp,
                        0.225F + hit * 0.105F, 0.185F + hit * 0.085F,
                        master * hit * 0.90F, 0.055F, 0f, 0f);
                renderInkBillboard(pose, normal, consumer, flash.m_82549_(worldUp.m_82490_(0.008D)), cameraNormal,
                        cameraRight, cameraUp, 0.158F + hit * 0.075F, 0.128F + hit * 0.060F,
                        master * hit, 0.43F, 0f, 0f);
            }

            // Seeds depend only on the pulse index and element index, so every frame of one burst
            // draws the same blobs while each pulse looks different. Splash streaks add 5003 to
            // the seed so they do not reuse the blobs' random values.
            int seed = pulse * 1009;
            for (int drop = 0; drop < HAND_INK_BURST_BLOBS; drop++) {
                int salt = seed + drop * 97;
                float spread = pseudoRandom01(salt + 11);
                float fallSpeed = pseudoRandom01(salt + 23);
                float colorJitter = pseudoRandom01(salt + 47);
                float angle = (float) (drop * (Math.PI * 2.0D / HAND_INK_BURST_BLOBS) + spread * 0.62D);
                Vec3 side = worldRight.m_82490_(Mth.m_14089_(angle)).m_82549_(worldForward.m_82490_(Mth.m_14031_(angle)));
                double lateral = 0.78D + fallSpeed * 0.95D;
                double vertical = 0.42D + colorJitter * 1.36D;
                Vec3 velocity = side.m_82490_(lateral).m_82549_(worldUp.m_82490_(vertical));
                Vec3 center = handOrigin.m_82549_(velocity.m_82490_(seconds))
                        .m_82549_(worldDown.m_82490_(3.1D * seconds * seconds));
                Vec3 currentVelocity = velocity.m_82549_(worldDown.m_82490_(HAND_INK_BURST_GRAVITY * seconds));

                float size = 0.052F + spread * 0.055F;
                float alpha = burstAlpha * (0.72F + fallSpeed * 0.24F);
                renderInkBillboard(pose, normal, consumer, center, cameraNormal, cameraRight, cameraUp,
                        size * 1.30F, size * (1.05F + elapsedTicks * 0.018F),
                        alpha * 0.82F, 0.050F, 0f, 0f);
                renderInkBillboard(pose, normal, consumer, center, cameraNormal, cameraRight, cameraUp,
                        size * 0.86F, size * (0.82F + elapsedTicks * 0.015F),
                        alpha, 0.40F, 0f, 0f);

                // Short trail behind each blob along its current velocity.
                Vec3 trailDirection = safeDirection(currentVelocity);
                float trailLength = 0.055F + colorJitter * 0.080F + elapsedTicks * 0.004F;
                Vec3 tail = center.m_82546_(trailDirection.m_82490_(trailLength));
                Vec3 lift = tail.m_165921_(center, 0.52D).m_82549_(worldUp.m_82490_(0.010D));
                renderInkPourStrip(pose, normal, consumer, tail, lift, center, cameraNormal, cameraUp,
                        0.010F + spread * 0.008F, alpha * 0.74F, 0.34F, 0f, 0f);
            }

            for (int splash = 0; splash < HAND_INK_SPLASH_STREAKS; splash++) {
                int salt = seed + 5003 + splash * 83;
                float spread = pseudoRandom01(salt + 7);
                float drift = pseudoRandom01(salt + 31);
                float hangTime = pseudoRandom01(salt + 59);
                float angle = (float) (splash * (Math.PI * 2.0D / HAND_INK_SPLASH_STREAKS) + spread * 0.48D);
                Vec3 side = worldRight.m_82490_(Mth.m_14089_(angle)).m_82549_(worldForward.m_82490_(Mth.m_14031_(angle)));
                double lateral = 1.25D + drift * 1.15D;
                double vertical = 0.55D + hangTime * 1.55D;
                Vec3 velocity = side.m_82490_(lateral).m_82549_(worldUp.m_82490_(vertical));
                Vec3 center = handOrigin.m_82549_(velocity.m_82490_(seconds))
                        .m_82549_(worldDown.m_82490_(3.1D * seconds * seconds));
                Vec3 currentVelocity = velocity.m_82549_(worldDown.m_82490_(HAND_INK_BURST_GRAVITY * seconds));

                float length = 0.180F + spread * 0.180F + elapsedTicks * 0.008F;
                Vec3 motion = safeDirection(currentVelocity);
                Vec3 tail = center.m_82546_(motion.m_82490_(length));
                Vec3 arc = tail.m_165921_(center, 0.50D).m_82549_(worldUp.m_82490_(0.018D));
                float width = 0.016F + (splash % 3) * 0.004F;
                float alpha = burstAlpha * (0.64F + drift * 0.24F);
                renderInkPourStrip(pose, normal, consumer, tail, arc, center, cameraNormal, cameraUp,
                        width, alpha, 0.36F, 0f, 0f);
            }
        }
    }

    /**
     * Short bright dashes on a strand: two for the hero, one for the others. Each repeats every
     * 4.2–5.35 ticks. It fades in over the first 12% of its interval, starts fading out at 38%,
     * and is gone from 58% until the next repeat. The repeat count feeds the seed, so each repeat
     * lands at a new spot between 10% and 90% of the path and tilts slightly to one side.
     */
    private static void renderFlowFlashLines(Matrix4f pose,
                                             Matrix3f normal,
                                             VertexConsumer consumer,
                                             FlowPath path,
                                             Vec3 cameraRight,
                                             Vec3 cameraUp,
                                             float age,
                                             int strand,
                                             float master,
                                             float impact) {
        int lines = strand == 0 ? 2 : 1;
        for (int line = 0; line < lines; line++) {
            float interval = 4.20F + line * 0.65F + (strand % 3) * 0.25F;
            float phase = age + strand * 1.73F + line * 0.91F;
            int cycle = (int) Math.floor(phase / interval);
            float local = positiveModulo(phase, interval) / interval;
            float in = smoothStep(local / 0.120F);
            float out = smoothStep((0.580F - local) / 0.200F);
            float fade = in * out * master * (strand == 0 ? 0.98F : 0.76F) * (1.0F + impact * 0.18F);
            if (fade <= 0.003F) continue;

            int salt = cycle * 997 + strand * 131 + line * 37;
            float t = 0.10F + pseudoRandom01(salt + 7) * 0.80F;
            Vec3 center = path.point(t);
            Vec3 tangent = path.tangent(t);
            Vec3 side = ribbonSide(tangent, cameraRight, cameraUp);
            double crossMix = 0.16D + pseudoRandom01(salt + 23) * 0.20D;
            double direction = pseudoRandom01(salt + 17) < 0.5F ? -1.0D : 1.0D;
            Vec3 arrow = tangent.m_82490_(0.960D).m_82549_(side.m_82490_(direction * crossMix));
            Vec3 crossDirection = safeDirection(arrow);
            float length = (strand == 0 ? 0.225F : 0.155F) + pseudoRandom01(salt + 29) * (strand == 0 ? 0.120F : 0.095F);
            float width = (strand == 0 ? 0.0045F : 0.0032F) + pseudoRandom01(salt + 31) * 0.0018F;
            renderStraightFlash(pose, normal, consumer, center, crossDirection, side, cameraRight,
                    length, width, fade, 1.0F, 0.0F, 0.0F);
        }
    }

    /**
     * The lengths are half-extents: the quad runs halfLength each way along the direction and
     * halfWidth each way sideways. Both vectors are renormalized, so callers may pass unnormalized
     * ones.
     */
    private static void renderStraightFlash(Matrix4f pose,
                                            Matrix3f normal,
                                            VertexConsumer consumer,
                                            Vec3 center,
                                            Vec3 direction,
                                            Vec3 side,
                                            Vec3 cameraRight,
                                            float halfLength,
                                            float halfWidth,
                                            float alpha,
                                            float red,
                                            float green,
                                            float blue) {
        Vec3 dir = safeDirection(direction).m_82490_(halfLength);
        Vec3 lateral = safeDirection(side).m_82490_(halfWidth);
        Vec3 a = center.m_82549_(dir);
        Vec3 b = center.m_82546_(dir);
        texturedEffectVertex(pose, normal, consumer, a.m_82546_(lateral), cameraRight, red, green, blue, alpha, 1f, 1f);
        texturedEffectVertex(pose, normal, consumer, b.m_82546_(lateral), cameraRight, red, green, blue, alpha, 0f, 1f);
        texturedEffectVertex(pose, normal, consumer, b.m_82549_(lateral), cameraRight, red, green, blue, alpha, 0f, 0f);
        texturedEffectVertex(pose, normal, consumer, a.m_82549_(lateral), cameraRight, red, green, blue, alpha, 1f, 0f);
    }

    /**
     * Quadratic strip of 18 segments. Each segment's side comes from its own chord, and a small
     * wave moves the centreline sideways by up to 0.01. Two bulges travel down the strip 0.47
     * apart, widening it by up to 46% and 28% and raising its alpha. The width also narrows 20%
     * toward the end. Each quad uses one alpha, the lower of its two ends.
     */
    private static void renderFlowingInkPourStrip(Matrix4f pose,
                                                  Matrix3f normal,
                                                  VertexConsumer consumer,
                                                  Vec3 source,
                                                  Vec3 control,
                                                  Vec3 landing,
                                                  Vec3 cameraRight,
                                                  Vec3 cameraUp,
                                                  float halfWidth,
                                                  float alpha,
                                                  float red,
                                                  float green,
                                                  float blue,
                                                  float age,
                                                  float phase) {
        if (alpha <= 0.001F || halfWidth <= 0.0F) return;
        int segments = 18;
        float physicalFlow = positiveModulo(age * 0.105F + phase * 0.071F, 1.0F);
        float secondaryFlow = positiveModulo(physicalFlow + 0.47F, 1.0F);

        for (int i = 0; i < segments; i++) {
            float a = i / (float) segments;
            float b = (i + 1) / (float) segments;
            Vec3 baseA = quadratic(source, control, landing, a);
            Vec3 baseB = quadratic(source, control, landing, b);
            Vec3 tangent = safeDirection(baseB.m_82546_(baseA));
            Vec3 side = ribbonSide(tangent, cameraRight, cameraUp);

            // Small travelling sideways wave along the strip.
            float lumpA = Mth.m_14031_(age * 0.460F - a * 17.0F + phase);
            float lumpB = Mth.m_14031_(age * 0.460F - b * 17.0F + phase);
            Vec3 a0 = baseA.m_82549_(side.m_82490_(lumpA * (0.0040D + a * 0.0060D)));
            Vec3 a1 = baseB.m_82549_(side.m_82490_(lumpB * (0.0040D + b * 0.0060D)));

            // Two moving bulges widen and brighten the strip as they travel down it; it tapers toward the end.
            float highlightA = cyclicFlowPulse(a, physicalFlow, 0.105F);
            float highlightB = cyclicFlowPulse(b, physicalFlow, 0.105F);
            float trailA = cyclicFlowPulse(a, secondaryFlow, 0.135F);
            float trailB = cyclicFlowPulse(b, secondaryFlow, 0.135F);
            float waveA = 0.93F + 0.07F * Mth.m_14031_(age * 0.54F - a * 22.0F + phase * 1.31F);
            float waveB = 0.93F + 0.07F * Mth.m_14031_(age * 0.54F - b * 22.0F + phase * 1.31F);
            float wA = halfWidth * (1.00F - a * 0.20F) * (1.0F + highlightA * 0.46F + trailA * 0.28F) * waveA;
            float wB = halfWidth * (1.00F - b * 0.20F) * (1.0F + highlightB * 0.46F + trailB * 0.28F) * waveB;
            float localCoreA = alpha * (0.83F + highlightA * 0.12F + trailA * 0.05F);
            float localCoreB = alpha * (0.83F + highlightB * 0.12F + trailB * 0.05F);
            float localAlpha = Math.min(localCoreA, localCoreB);
            Vec3 offsetA = side.m_82490_(wA);
            Vec3 offsetB = side.m_82490_(wB);

            texturedEffectVertex(pose, normal, consumer, a0.m_82546_(offsetA), cameraRight, red, green, blue, localAlpha, a, 1f);
            texturedEffectVertex(pose, normal, consumer, a1.m_82546_(offsetB), cameraRight, red, green, blue, localAlpha, b, 1f);
            texturedEffectVertex(pose, normal, consumer, a1.m_82549_(offsetB), cameraRight, red, green, blue, localAlpha, b, 0f);
            texturedEffectVertex(pose, normal, consumer, a0.m_82549_(offsetA), cameraRight, red, green, blue, localAlpha, a, 0f);
        }
    }

    /**
     * Distance on a loop of length 1, so a bulge leaving the end reappears at the start. For
     * example, t = 0.95 with centre 0.05 is 0.1 apart, not 0.9. With width 0.105 that gives 1 -
     * 0.952 = 0.048 before smoothing.
     */
    private static float cyclicFlowPulse(float t, float center, float width) {
        float distance = Math.abs(t - center);
        distance = Math.min(distance, 1.0F - distance);
        float normalized = 1.0F - Mth.m_14036_(distance / Math.max(0.001F, width), 0.0F, 1.0F);
        return smoothStep(normalized);
    }

    /**
     * Plain quadratic strip of 14 segments. Both ends of a segment share one chord-based side, and
     * the width narrows 18% from start to end.
     */
    private static void renderInkPourStrip(Matrix4f pose,
                                           Matrix3f normal,
                                           VertexConsumer consumer,
                                           Vec3 source,
                                           Vec3 control,
                                           Vec3 landing,
                                           Vec3 cameraRight,
                                           Vec3 cameraUp,
                                           float halfWidth,
                                           float alpha,
                                           float red,
                                           float green,
                                           float blue) {
        if (alpha <= 0.001F || halfWidth <= 0.0F) return;
        int segments = 14;
        for (int i = 0; i < segments; i++) {
            float a = i / (float) segments;
            float b = (i + 1) / (float) segments;
            Vec3 p0 = quadratic(source, control, landing, a);
            Vec3 p1 = quadratic(source, control, landing, b);
            Vec3 tangent0 = safeDirection(p1.m_82546_(p0));
            Vec3 tangent1 = tangent0;
            Vec3 side0 = ribbonSide(tangent0, cameraRight, cameraUp);
            Vec3 side1 = ribbonSide(tangent1, cameraRight, cameraUp);

            // Taper slightly toward the end of the strip.
            float w0 = halfWidth * (1.0F - a * 0.18F);
            float w1 = halfWidth * (1.0F - b * 0.18F);
            Vec3 offset0 = side0.m_82490_(w0);
            Vec3 offset1 = side1.m_82490_(w1);
            texturedEffectVertex(pose, normal, consumer, p0.m_82546_(offset0), cameraRight, red, green, blue, alpha, a, 1f);
            texturedEffectVertex(pose, normal, consumer, p1.m_82546_(offset1), cameraRight, red, green, blue, alpha, b, 1f);
            texturedEffectVertex(pose, normal, consumer, p1.m_82549_(offset1), cameraRight, red, green, blue, alpha, b, 0f);
            texturedEffectVertex(pose, normal, consumer, p0.m_82549_(offset0), cameraRight, red, green, blue, alpha, a, 0f);
        }
    }

    /**
     * Deterministic hash into 0..1. The multiply-add overflows in int arithmetic, the high half is
     * folded in with xor, and the sign bit is masked off before dividing. The same input always
     * gives the same value, which is what keeps the ray and burst patterns steady from frame to
     * frame.
     */
    private static float pseudoRandom01(int value) {
        int x = value * 1103515245 + 12345;
        x ^= x >>> 16;
        return (x & 0x7fff_ffff) / (float) Integer.MAX_VALUE;
    }

    /**
     * Returns 0 until 3 ticks before the first damage pulse. Otherwise it returns 1 at each pulse
     * tick, falling smoothly to 0 at 2.8 ticks either side, and takes the highest value among all
     * pulses. For example, 1.4 ticks from a pulse gives 1 - smoothStep(0.5) = 0.5.
     */
    private static float damageBurstAmount(float age) {
        if (age < BloodsuckingSkill.ABSORB_DAMAGE_START_TICK - 3.0F) return 0.0F;
        float best = 0.0F;
        for (int pulse = 0; pulse < BloodsuckingSkill.ABSORB_DAMAGE_PULSES; pulse++) {
            float pulseTick = BloodsuckingSkill.ABSORB_DAMAGE_START_TICK + pulse * BloodsuckingSkill.ABSORB_DAMAGE_INTERVAL_TICKS;
            float delta = Math.abs(age - pulseTick);
            best = Math.max(best, 1.0F - smoothStep(delta / 2.8F));
        }
        return Mth.m_14036_(best, 0.0F, 1.0F);
    }

    /**
     * Quad spanned by the given right and up axes at half-sizes around the centre. The UVs cover
     * the full texture, and the passed normal is written to all four vertices.
     */
    private static void renderInkBillboard(Matrix4f pose,
                                           Matrix3f normal,
                                           VertexConsumer consumer,
                                           Vec3 center,
                                           Vec3 cameraNormal,
                                           Vec3 cameraRight,
                                           Vec3 cameraUp,
                                           float halfWidth,
                                           float halfHeight,
                                           float alpha,
                                           float red,
                                           float green,
                                           float blue) {
        if (alpha <= 0.001F || halfWidth <= 0.0F || halfHeight <= 0.0F) return;
        Vec3 right = cameraRight.m_82490_(halfWidth);
        Vec3 up = cameraUp.m_82490_(halfHeight);
        texturedEffectVertex(pose, normal, consumer, center.m_82546_(right).m_82549_(up), cameraNormal, red, green, blue, alpha, 0f, 1f);
        texturedEffectVertex(pose, normal, consumer, center.m_82546_(right).m_82546_(up), cameraNormal, red, green, blue, alpha, 0f, 0f);
        texturedEffectVertex(pose, normal, consumer, center.m_82549_(right).m_82546_(up), cameraNormal, red, green, blue, alpha, 1f, 0f);
        texturedEffectVertex(pose, normal, consumer, center.m_82549_(right).m_82549_(up), cameraNormal, red, green, blue, alpha, 1f, 1f);
    }

    /**
     * Emits one vertex: the position through the pose matrix, the colour with alpha limited to
     * 0..1, the UV, a fixed overlay and a fixed light value from 12 and 12, and a normal through
     * the normal matrix. The light value is the same everywhere, so the effect does not follow
     * scene lighting.
     */
    private static void texturedEffectVertex(Matrix4f pose,
                                             Matrix3f normal,
                                             VertexConsumer consumer,
                                             Vec3 world,
                                             Vec3 cameraNormal,
                                             float red,
                                             float green,
                                             float blue,
                                             float alpha,
                                             float u,
                                             float v) {
        consumer.m_252986_(pose, (float) world.f_82479_, (float) world.f_82480_, (float) world.f_82481_)
                .m_85950_(red, green, blue, Mth.m_14036_(alpha, 0.0F, 1.0F))
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(LightTexture.m_109885_(12, 12))
                .m_252939_(normal, (float) cameraNormal.f_82479_, (float) cameraNormal.f_82480_, (float) cameraNormal.f_82481_)
                .m_5752_();
    }

    /**
     * The rotation that carries the yaw-only forward onto the full target basis. targetYaw was
     * derived from targetForward, so the first step only tilts that horizontal direction onto
     * targetForward. The roll then turns the carried world-up about targetForward until it meets
     * targetUp, with the sine and cosine taken from cross and dot products. Applying roll after
     * yaw is what fills the gap between the yaw forced by applyTargetRenderYaw and the palm pose.
     */
    private static Quaternionf palmBasisRotation(VisualAttachment attachment) {
        Vec3 rawForward = horizontalDirection(attachment.targetYaw);
        Vec3 targetForward = safeDirection(attachment.targetForward);
        Vec3 targetUp = safeDirection(attachment.targetUp);
        Quaternionf yawRotation = new Quaternionf().rotationTo(
                (float) rawForward.f_82479_, (float) rawForward.f_82480_, (float) rawForward.f_82481_,
                (float) targetForward.f_82479_, (float) targetForward.f_82480_, (float) targetForward.f_82481_
        );

        // After aligning the forward vectors, match the up vector with a roll
        // around the target forward axis so the full palm basis is reproduced.
        Vector3f rotatedUpVector = new Vector3f(0.0F, 1.0F, 0.0F);
        yawRotation.transform(rotatedUpVector);
        Vec3 rotatedUp = safeDirection(new Vec3(rotatedUpVector.x, rotatedUpVector.y, rotatedUpVector.z));

        double sinusRoll = targetForward.m_82526_(rotatedUp.m_82537_(targetUp));
        double cosinusRoll = Mth.m_14008_(rotatedUp.m_82526_(targetUp), -1.0D, 1.0D);
        double roll = Math.atan2(sinusRoll, cosinusRoll);
        Quaternionf rollRotation = new Quaternionf().rotationAxis(
                (float) roll, (float) targetForward.f_82479_, (float) targetForward.f_82480_, (float) targetForward.f_82481_
        );
        return rollRotation.mul(yawRotation).normalize();
    }

    /**
     * Quadratic Bezier with t limited to 0..1. For example, at t = 0.5 the weights are 0.25, 0.5
     * and 0.25.
     */
    private static Vec3 quadratic(Vec3 start, Vec3 control, Vec3 end, float t) {
        t = Mth.m_14036_(t, 0.0F, 1.0F);
        double oneMinus = 1.0D - t;
        return start.m_82490_(oneMinus * oneMinus)
                .m_82549_(control.m_82490_(2.0D * oneMinus * t))
                .m_82549_(end.m_82490_((double) t * t));
    }

    /**
     * Cubic Bezier with t limited to 0..1. At t = 0.5 the weights are 0.125, 0.375, 0.375 and
     * 0.125, so the ends pull toward the controls without passing through them.
     */
    private static Vec3 cubic(Vec3 start, Vec3 controlA, Vec3 controlB, Vec3 end, float t) {
        t = Mth.m_14036_(t, 0.0F, 1.0F);
        double oneMinus = 1.0D - t;
        return start.m_82490_(oneMinus * oneMinus * oneMinus)
                .m_82549_(controlA.m_82490_(3.0D * oneMinus * oneMinus * t))
                .m_82549_(controlB.m_82490_(3.0D * oneMinus * t * t))
                .m_82549_(end.m_82490_((double) t * t * t));
    }

    /**
     * Blends each coordinate pair by partialTick limited to 0..1. At 0 it yields the first value
     * of each pair, and at 1 the entity's current coordinate.
     */
    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        float delta = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        return new Vec3(
                Mth.m_14139_(delta, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(delta, entity.f_19855_, entity.m_20186_()),
                Mth.m_14139_(delta, entity.f_19856_, entity.m_20189_())
        );
    }

    /**
     * Rodrigues rotation about the normalized axis. For example, rotating (1, 0, 0) a quarter turn
     * about +Y gives 0 + (0, 0, -1) + 0 = (0, 0, -1).
     */
    private static Vec3 rotateAroundAxis(Vec3 vector, Vec3 unitAxis, float angle) {
        Vec3 axis = safeDirection(unitAxis);
        double cosAngle = Mth.m_14089_(angle);
        double sinAngle = Mth.m_14031_(angle);
        return vector.m_82490_(cosAngle)
                .m_82549_(axis.m_82537_(vector).m_82490_(sinAngle))
                .m_82549_(axis.m_82490_(axis.m_82526_(vector) * (1.0D - cosAngle)));
    }

    /**
     * Normalizes, but returns +Z for null, non-finite or near-zero vectors (squared length under
     * 1e-8, that is a length under 1e-4). All degenerate inputs therefore collapse to the same
     * direction rather than producing NaN.
     */
    private static Vec3 safeDirection(Vec3 value) {
        if (value == null || value.m_82556_() < 1.0E-8D
                || !Double.isFinite(value.f_82479_) || !Double.isFinite(value.f_82480_) || !Double.isFinite(value.f_82481_)) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return value.m_82541_();
    }

    /**
     * The input goes through safeDirection first, so a zero or invalid vector yields the yaw of +Z
     * rather than a NaN angle.
     */
    private static float yawFromDirection(Vec3 direction) {
        Vec3 normalized = safeDirection(direction);
        return Mth.m_14177_((float) (Mth.m_14136_(-normalized.f_82479_, normalized.f_82481_) * 57.295776F));
    }

    /** Horizontal forward direction for a yaw in degrees. */
    private static Vec3 horizontalDirection(float yawDegrees) {
        // Converts degrees to radians and builds a unit vector in the horizontal plane. For
        // example, yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        float yawRadians = yawDegrees * ((float) Math.PI / 180.0F);
        Vec3 direction = new Vec3(-Mth.m_14031_(yawRadians), 0.0D, Mth.m_14089_(yawRadians));
        return direction.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.m_82541_();
    }

    private static float positiveModulo(float value, float divisor) {
        // Java's % keeps the sign of the dividend, so negative results are shifted up by one
        // divisor. For example, -0.25 mod 1 gives 0.75, which keeps looping animations continuous
        // before tick 50.
        float result = value % divisor;
        return result < 0.0F ? result + divisor : result;
    }

    private static float smoothStep(float value) {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        // Cubic ease with the input limited to 0..1. For example, 0.5 maps to 0.5 and 0.25 maps to
        // 0.15625.
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Per-frame snapshot for the local caster, with the age including the partial tick.
     */
    public record CinematicView(Entity caster, LivingEntity target, float age, int durationTicks) {
    }

    /**
     * Mutable timeline entry. targetId is fixed, durationTicks can only be raised by a repeat
     * packet, and age starts at 0 and grows by one each client tick end.
     */
    private static final class ActiveEffect {
        private final int targetId;
        private int durationTicks;
        private int age;

        private ActiveEffect(int targetId, int durationTicks) {
            this.targetId = targetId;
            this.durationTicks = durationTicks;
        }
    }

    private record TargetBasis(Vec3 forward, Vec3 right, Vec3 up) {
    }

    /**
     * Cubic path from victim body to the right flat hand.
     *
     * @param source first body contact
     * @param sourceControl near source, offset from the blood-line axis
     * @param intakeControl near hand, offset from the axis
     * @param intake hand grip
     */
    private record FlowPath(Vec3 source, Vec3 sourceControl, Vec3 intakeControl, Vec3 intake) {
        /**
         * Clamps t, so sampling just beyond either end returns the endpoint.
         */
        private Vec3 point(float t) {
            return cubic(source, sourceControl, intakeControl, intake, Mth.m_14036_(t, 0.0F, 1.0F));
        }

        /**
         * Central difference 0.008 either side. At the ends the clamp makes it one-sided: t = 0
         * compares 0 with 0.008.
         */
        private Vec3 tangent(float t) {
            float before = Mth.m_14036_(t - 0.008F, 0.0F, 1.0F);
            float after = Mth.m_14036_(t + 0.008F, 0.0F, 1.0F);
            return safeDirection(point(after).m_82546_(point(before)));
        }
    }

    /**
     * Placement shared by the render and effect code. grip is the world palm point; visualFeet is
     * where the victim's origin should be drawn; attachmentHeight and frontDepth locate the grip
     * above and in front of those feet; the target axes orient the body; the hand axes describe
     * the palm; targetYaw is the yaw derived from targetForward.
     */
    private record VisualAttachment(Vec3 grip,
                                    Vec3 visualFeet,
                                    double attachmentHeight,
                                    double frontDepth,
                                    Vec3 targetForward,
                                    Vec3 targetRight,
                                    Vec3 targetUp,
                                    Vec3 handForward,
                                    Vec3 handRight,
                                    Vec3 handUp,
                                    float targetYaw) {
        /**
         * Estimates a point on the victim's body in the target basis, relative to the grip.
         */
        private Vec3 bodyPoint(double width, double height, double sideFraction, double heightFraction, double depthFraction) {
            // Offsets are measured from the grip, so the grip's own height and depth are
            // subtracted. For example, with width 0.6, height 1.8, attachment height 1.26 and
            // depth 0.288, fractions (0, 0.94, 0.5) give (0, 0.432, 0.012).
            double localX = width * sideFraction;
            double localY = height * heightFraction - attachmentHeight;
            double localZ = width * depthFraction - frontDepth;
            return grip.m_82549_(targetRight.m_82490_(localX))
                    .m_82549_(targetUp.m_82490_(localY))
                    .m_82549_(targetForward.m_82490_(localZ));
        }

        private Vec3 bodySurfaceNormal(double width, double height, double sideFraction, double heightFraction, double depthFraction) {
            double localX = sideFraction;
            // The normal leans up or down with the height fraction, scaled by how tall the body is
            // relative to its width. A non-negative depth fraction weights forward by 0.85 +
            // 0.35d. For example, side 0, height fraction 0.94 and an aspect of 3 give up 0.462
            // and forward 1.025 before normalizing.
            double localY = (heightFraction - 0.5D) * Math.max(0.55D, height / Math.max(0.0001D, width)) * 0.35D;
            double localZ = depthFraction >= 0.0D ? 0.85D + depthFraction * 0.35D : depthFraction * 0.45D;
            Vec3 normal = targetRight.m_82490_(localX).m_82549_(targetUp.m_82490_(localY)).m_82549_(targetForward.m_82490_(localZ));
            return safeDirection(normal);
        }

        /** Axes of the caster's right hand. */
        private Vec3 forwardAxis() {
            return handForward;
        }

        private Vec3 rightAxis() {
            return handRight;
        }

        private Vec3 downAxis() {
            // Down is the negated up axis, so it is a unit vector whenever handUp is.
            return handUp.m_82490_(-1.0D);
        }
    }

    /**
     * The eight rotation values that applyTargetRenderYaw overwrites, in current/previous pairs.
     * capture and restore touch the same fields, so Post returns the entity to its exact
     * pre-render rotation and the game state is not affected by the visual pose.
     */
    private record TargetRenderState(float yRot, float yRotO, float xRot, float xRotO,
                                     float yBodyRot, float yBodyRotO, float yHeadRot, float yHeadRotO) {
        private static TargetRenderState capture(LivingEntity target) {
            return new TargetRenderState(
                    target.m_146908_(), target.f_19859_,
                    target.m_146909_(), target.f_19860_,
                    target.f_20883_, target.f_20884_,
                    target.m_6080_(), target.f_20886_
            );
        }

        private void restore(LivingEntity target) {
            target.m_146922_(yRot);
            target.f_19859_ = yRotO;
            target.m_146926_(xRot);
            target.f_19860_ = xRotO;
            target.m_5618_(yBodyRot);
            target.f_20884_ = yBodyRotO;
            target.m_5616_(yHeadRot);
            target.f_20886_ = yHeadRotO;
        }
    }
}
