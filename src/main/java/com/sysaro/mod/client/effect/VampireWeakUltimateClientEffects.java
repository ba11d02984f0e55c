/*
 * Drives the client side of a timed caster-versus-target effect. start records or cancels an entry
 * keyed by caster entity id. A tick handler counts each entry down, fires two shatter spawns at
 * fixed ages and drops the entry once it expires. The time-based checks and renderers derive an
 * age in ticks from world game time and the packet's start time, so they all follow one shared
 * timeline. While an entry lives, the world pass draws pixelated dot waves and punch afterimages,
 * the player renderer briefly forces caster and target to face each other, and the local caster
 * gets letterbox bars with the crosshair hidden. The facing override depends on Pre storing a pose
 * in SAVED_POSES for Post to restore, and both maps are emptied when the world is gone or the
 * client logs out.
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.client.camera.VampireFreezerHandAnchor;
import com.sysaro.mod.network.S2CVampireWeakUltimatePacket;
import com.sysaro.mod.vampire.config.VampireWeakUltimateTuning;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VampireWeakUltimateClientEffects {
    /**
     * Number of concentric dot rings in each wave; band 0 is innermost and the last band sits at
     * the full radius.
     */
    private static final int WAVE_BANDS = 11;

    /**
     * Ring b holds WAVE_MIN_SEGMENTS + b * WAVE_SEGMENT_STEP dots, so 11 bands hold 18, 24 and so
     * on up to 78 dots, 528 per wave in total.
     */
    private static final int WAVE_MIN_SEGMENTS = 18;

    /**
     * Outer rings get more dots so the longer rings do not become sparser as the radius grows.
     */
    private static final int WAVE_SEGMENT_STEP = 6;

    /**
     * The innermost ring sits at 28% of the wave radius, and rings are spaced linearly from there
     * out to 100%.
     */
    private static final float WAVE_INNER_RADIUS_RATIO = 0.28F;

    /**
     * Dot size is a fraction of the radial gap between rings, eased from this value on the inner
     * ring to WAVE_DOT_MAX_FILL on the outer one.
     */
    private static final float WAVE_DOT_MIN_FILL = 0.13F;

    private static final float WAVE_DOT_MAX_FILL = 0.46F;

    /**
     * Z offset pushed onto the GUI pose stack before the bars are filled, lifting them above
     * content drawn at lower depth.
     */
    private static final float CINEMATIC_BAR_GUI_Z = 520.0F;

    /**
     * Running effects keyed by caster entity id; a caster has at most one entry, so a new packet
     * for the same caster replaces the old one.
     */
    private static final Map<Integer, ActiveEffect> ACTIVE = new HashMap<>();

    /**
     * Poses saved in RenderPlayerEvent.Pre, keyed by the rendered player's id and removed again in
     * Post; expiry and cancel also purge the entries for caster and target.
     */
    private static final Map<Integer, SavedPose> SAVED_POSES = new HashMap<>();

    private VampireWeakUltimateClientEffects() {
    }

    /**
     * A packet with a non-positive duration acts as a cancel, dropping the caster's entry and any
     * saved poses for it and its target. Otherwise the entry is created or replaced, and its age
     * is later measured from packet.startGameTime rather than from when the packet arrived.
     */
    public static void start(S2CVampireWeakUltimatePacket packet) {
        if (packet.durationTicks() <= 0) {
            ActiveEffect removed = ACTIVE.remove(packet.casterId());
            SAVED_POSES.remove(packet.casterId());
            // A negative id is used throughout as no target, so only a non-negative targetId has a
            // pose worth purging.
            if (removed != null && removed.targetId >= 0) {
                SAVED_POSES.remove(removed.targetId);
            }
            return;
        }
        ACTIVE.put(packet.casterId(), new ActiveEffect(packet.targetId(), packet.durationTicks(),
                packet.randomSeed(), packet.startGameTime()));
    }

    /**
     * True for the whole life of the entry, untargeted ones included, and independent of the age
     * windows the other queries use.
     */
    public static boolean isActiveForCaster(Player player) {
        return player != null && ACTIVE.containsKey(player.m_19879_());
    }

    /**
     * Scans every effect because the lookup is by target, not caster. With partial tick 0 the age
     * is a whole number, so the target counts as frozen at ages 18 to 52 and 65 to 344. These end
     * where onClientTick fires the two shatters, and ages 53 to 64 return false.
     */
    public static boolean isWeakFrozenTarget(int entityId) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null)
            return false;
        long now = mc.f_91073_.m_46467_();
        for (ActiveEffect effect : ACTIVE.values()) {
            if (effect.targetId != entityId) {
                continue;
            }
            float age = effect.age(now, 0.0F);
            boolean initialIce = age >= 18.0F && age < 53.0F;
            boolean refrozenIce = age >= 65.0F && age < 345.0F;
            if (initialIce || refrozenIce)
                return true;
        }
        return false;
    }

    /**
     * A local caster with a target stays locked until its effect reaches age 400. A local player
     * who is the target of any effect stays locked for as long as that entry exists, whatever its
     * age. A caster entry without a target falls through to the target scan.
     */
    public static boolean isLocalInputLocked() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null)
            return false;
        int localId = mc.f_91074_.m_19879_();
        ActiveEffect localCasterEffect = ACTIVE.get(localId);
        if (localCasterEffect != null && localCasterEffect.targetId >= 0) {
            if (mc.f_91073_ == null)
                return false;
            return localCasterEffect.age(mc.f_91073_.m_46467_(), 0.0F) < 400.0F;
        }
        for (ActiveEffect effect : ACTIVE.values()) {
            if (effect.targetId >= 0 && effect.targetId == localId)
                return true;
        }
        return false;
    }

    /**
     * Returns null unless the local player is a caster with a living target, so callers can treat
     * null as no cinematic; the age includes partialTick so it moves smoothly within a frame.
     */
    public static CinematicView getLocalCinematicView(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null)
            return null;
        ActiveEffect effect = ACTIVE.get(mc.f_91074_.m_19879_());
        if (effect == null || effect.targetId < 0)
            return null;
        Entity targetEntity = mc.f_91073_.m_6815_(effect.targetId);
        if (!(targetEntity instanceof LivingEntity target) || !target.m_6084_())
            return null;
        return new CinematicView(mc.f_91074_, target, effect.age(mc.f_91073_.m_46467_(), partialTick), effect.seed,
                effect.punchSchedule);
    }

    /**
     * Letterbox envelope: eases in over ages 0 to 8, holds at 1 until 400, eases out until 420 and
     * is 0 outside. For example, age 4 gives smoothStep(0.5) = 0.5 and age 410 gives 1 -
     * smoothStep(0.5) = 0.5.
     */
    public static float getLocalCinematicBarAmount(float partialTick) {
        CinematicView view = getLocalCinematicView(partialTick);
        if (view == null)
            return 0.0F;
        float age = view.age();
        if (age < 0.0F || age >= 420.0F)
            return 0.0F;
        // The Math.max guards keep each divisor at least 1 even if a duration constant is set to
        // zero.
        if (age < 8.0F)
            return smoothStep(age / Math.max(1.0F, 8.0F));
        if (age < 400.0F)
            return 1.0F;
        return 1.0F - smoothStep((age - 400.0F) / Math.max(1.0F, 20.0F));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each effect is decremented once per client tick.
        if (event.phase != TickEvent.Phase.END)
            return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a world there is no game time or entity lookup, so all state is dropped instead
        // of being aged.
        if (mc.f_91073_ == null) {
            ACTIVE.clear();
            SAVED_POSES.clear();
            return;
        }
        Iterator<Map.Entry<Integer, ActiveEffect>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ActiveEffect> entry = iterator.next();
            ActiveEffect effect = entry.getValue();
            // remainingTicks bounds the effect in client ticks while synchronizedAge follows world
            // time; whichever runs out first ends the effect.
            effect.remainingTicks--;
            // Matches ActiveEffect.age with partial 0 once the start tick is reached, e.g. start
            // 100 and now 152 give 53; before the start it clamps to 0.
            long synchronizedAge = Math.max(0L, mc.f_91073_.m_46467_() - effect.startGameTime + 1L);
            // The flags keep each shatter to a single spawn even though the age condition stays
            // true on every later tick.
            if (effect.targetId >= 0 && !effect.initialShatterSpawned && synchronizedAge >= 53L) {
                effect.initialShatterSpawned = true;
                VampireFrozenClientEffects.spawnWeakShatter(effect.targetId);
            }
            if (effect.targetId >= 0 && !effect.finalShatterSpawned && synchronizedAge >= 345L) {
                effect.finalShatterSpawned = true;
                VampireFrozenClientEffects.spawnWeakShatter(effect.targetId);
            }
            // The entry is kept while both counters allow it. With duration 400, it goes when
            // remainingTicks reaches 0 after 400 ticks, or earlier if world time reaches age 402.
            if (effect.remainingTicks > 0 && synchronizedAge < effect.durationTicks + 2L)
                continue;
            // Removing through the iterator avoids a ConcurrentModificationException, and the
            // saved poses for both ids go with the entry.
            iterator.remove();
            SAVED_POSES.remove(entry.getKey());
            SAVED_POSES.remove(effect.targetId);
        }
    }

    /**
     * HIGHEST priority overrides the angles before other Pre listeners and the renderer read them;
     * the matching Post handler runs at LOWEST, so the override spans the whole draw.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        FacingOverride facing = resolveFacingOverride(player);
        if (facing == null)
            return;
        // The real angles must be captured before applyRenderOnlyFacing overwrites them, so that
        // Post can put them back and the override lasts only for this render.
        SAVED_POSES.put(player.m_19879_(), SavedPose.capture(player));
        applyRenderOnlyFacing(player, facing.yaw(), facing.pitch());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        Player player = event.getEntity();
        // Removing rather than reading restores each pose only once and keeps the map from growing
        // frame after frame.
        SavedPose saved = SAVED_POSES.remove(player.m_19879_());
        if (saved != null)
            saved.restore(player);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Effects are drawn only at AFTER_ENTITIES, and the empty check skips all buffer setup
        // when nothing is running.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || ACTIVE.isEmpty())
            return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null)
            return;
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 cameraPosition = camera.m_90583_();
        PoseStack poseStack = event.getPoseStack();
        // Translating by the negative camera position lets the helpers pass absolute world
        // coordinates to solidVertex; this push is paired with the pop in finally, so an exception
        // while drawing still leaves the stack balanced.
        poseStack.m_85836_();
        poseStack.m_85837_(-cameraPosition.f_82479_, -cameraPosition.f_82480_, -cameraPosition.f_82481_);
        try {
            // Taken once after the translation and shared by every vertex drawn this frame.
            Matrix4f pose = poseStack.m_85850_().m_252922_();
            MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
            // Quads from every effect go into this one render type's buffer and are flushed
            // together after the loop.
            RenderType renderType = RenderType.m_269166_();
            VertexConsumer consumer = buffers.m_6299_(renderType);
            float partialTick = event.getPartialTick();
            for (Map.Entry<Integer, ActiveEffect> entry : ACTIVE.entrySet()) {
                ActiveEffect effect = entry.getValue();
                // Untargeted effects have nothing to draw, and both entities must be loaded on the
                // client or the entry is skipped for this frame.
                if (effect.targetId < 0)
                    continue;
                Entity caster = mc.f_91073_.m_6815_(entry.getKey());
                Entity targetEntity = mc.f_91073_.m_6815_(effect.targetId);
                if (caster == null || !(targetEntity instanceof LivingEntity target))
                    continue;
                float age = effect.age(mc.f_91073_.m_46467_(), partialTick);
                renderWeakWorldEffects(pose, consumer, caster, target, effect, age, partialTick, cameraPosition);
            }
            // Flushes the batch for this render type once every effect has added its quads.
            buffers.m_109912_(renderType);
        } finally {
            poseStack.m_85849_();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        // The 0.001 threshold skips drawing once the bars are effectively closed.
        float amount = getLocalCinematicBarAmount(Minecraft.m_91087_().m_91296_());
        if (amount <= 0.001F)
            return;
        renderCinematicBars(event.getGuiGraphics(), amount);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderOverlayPre(RenderGuiOverlayEvent.Pre event) {
        // Only the overlay whose id gives "crosshair" from m_135815_ is cancelled, and only while
        // the bars are visible; other overlays keep drawing.
        if (getLocalCinematicBarAmount(event.getPartialTick()) <= 0.001F)
            return;
        if (event.getOverlay() == null || event.getOverlay().id() == null || !"crosshair".equals(event.getOverlay().id().m_135815_())) {
            return;
        }
        if (event.isCancelable()) {
            event.setCanceled(true);
        }
    }

    /**
     * Each bar is 14% of the height from m_85446_, at least 1, and slides in from above or below.
     * The amount is eased a second time here. With height 480, fullHeight is 67, and amount 0.5
     * gives progress 0.5, topY -33 and bottomY 447, so each bar shows about half its height.
     */
    private static void renderCinematicBars(GuiGraphics graphics, float amount) {
        Minecraft mc = Minecraft.m_91087_();
        int width = mc.m_91268_().m_85445_();
        int height = mc.m_91268_().m_85446_();
        int fullHeight = Math.max(1, Math.round(height * 0.14F));
        float progress = smoothStep(amount);
        int topY = Math.round(-fullHeight + fullHeight * progress);
        int bottomY = Math.round(height - fullHeight * progress);
        PoseStack stack = graphics.m_280168_();
        stack.m_85836_();
        stack.m_252880_(0.0F, 0.0F, CINEMATIC_BAR_GUI_Z);
        graphics.m_280509_(0, topY, width, topY + fullHeight, -16777216);
        graphics.m_280509_(0, bottomY, width, bottomY + fullHeight, -16777216);
        stack.m_85849_();
    }

    /**
     * Clears both maps so no effect or saved pose from this connection survives into the next one.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE.clear();
        SAVED_POSES.clear();
    }

    /**
     * Draws every wave stage whose time window covers the current age, so several can overlap in
     * one frame. forward points horizontally from caster to target, and right is forward turned a
     * quarter turn in the horizontal plane. targetFrontNormal points from the target back toward
     * the caster, so waves on the target face the caster.
     */
    private static void renderWeakWorldEffects(Matrix4f pose, VertexConsumer consumer, Entity caster,
            LivingEntity target, ActiveEffect effect, float age, float partialTick, Vec3 cameraPosition) {
        Vec3 casterFeet = interpolatedPosition(caster, partialTick);
        Vec3 targetFeet = interpolatedPosition(target, partialTick);
        // Chest heights have floors so short entities still get a usable anchor; a 0.9-tall target
        // gives max(0.72, 0.522) = 0.72 above its feet.
        Vec3 casterChest = casterFeet.m_82520_(0.0D, Math.max(1.0D, caster.m_20206_() * 0.66D), 0.0D);
        Vec3 targetChest = targetFeet.m_82520_(0.0D, Math.max(0.72D, target.m_20206_() * 0.58D), 0.0D);
        Vec3 forward = horizontalDirection(casterFeet, targetFeet);
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_).m_82541_();
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 targetFrontNormal = casterFeet.m_82546_(targetFeet);
        targetFrontNormal = horizontalDirection(Vec3.f_82478_, targetFrontNormal);
        // In-plane axis for waves on the target, perpendicular to both world up and
        // targetFrontNormal.
        Vec3 targetWaveRight = up.m_82537_(targetFrontNormal).m_82541_();
        // The first wave starts at the caster's hand just before age 53, grows from 0.16 to 1.52
        // over 11 ticks and fades out. At initialAge 5.15, progress is 0.5, the radius quantizes
        // to 0.84375 and alpha is 0.46.
        float initialAge = age - 53.0F;
        if (initialAge >= -0.35F && initialAge <= 12.0F) {
            Vec3 hand = resolveRightHand(caster, casterChest, forward, right);
            float progress = Mth.m_14036_((initialAge + 0.35F) / 11.0F, 0.0F, 1.0F);
            float radius = quantize(Mth.m_14179_(progress, 0.16F, 1.52F));
            float alpha = (1.0F - smoothStep(progress)) * 0.92F;
            renderGradientWave(pose, consumer, hand.m_82549_(forward.m_82490_(0.14D)), right, up, radius, alpha,
                    0.78F, 0.97F, 1.0F);
        }
        // From age 65, the refreeze wave on the target shrinks from 1.18 to 0.18 over 12 ticks,
        // with alpha following a sine arch that peaks at 0.72 halfway through.
        float refreezeAge = age - 65.0F;
        if (refreezeAge >= 0.0F && refreezeAge <= 12.0F) {
            float progress = Mth.m_14036_(refreezeAge / 12.0F, 0.0F, 1.0F);
            float radius = quantize(Mth.m_14179_(progress, 1.18F, 0.18F));
            float alpha = Mth.m_14031_(progress * (float) Math.PI) * 0.72F;
            renderGradientWave(pose, consumer, targetChest.m_82549_(targetFrontNormal.m_82490_(0.20D)),
                    targetWaveRight, up, radius, alpha, 0.64F, 0.92F, 1.0F);
        }
        // Major hit ages come from the tuning class, and each one gets a 10-tick expanding wave on
        // the target's front at a random body offset.
        int[] majorHitTicks = VampireWeakUltimateTuning.majorHitTicks();
        for (int i = 0; i < majorHitTicks.length; i++) {
            float hitAge = age - majorHitTicks[i];
            if (hitAge < 0.0F || hitAge > 10.0F)
                continue;
            // Seeding from the effect seed and the index gives the same offsets on every frame, so
            // a wave does not jitter; multiplication binds before XOR here.
            RandomSource random = RandomSource.m_216335_(effect.seed ^ -3335678366873096957L * (i + 1L));
            double bodyX = randomRange(random, -0.22F, 0.22F) * target.m_20205_();
            double bodyY = randomRange(random, -0.24F, 0.30F) * target.m_20206_();
            Vec3 impact = targetChest.m_82549_(targetWaveRight.m_82490_(bodyX)).m_82549_(up.m_82490_(bodyY))
                    .m_82549_(targetFrontNormal.m_82490_(0.23D));
            float progress = Mth.m_14036_(hitAge / 10.0F, 0.0F, 1.0F);
            float radius = quantize(Mth.m_14179_(progress, 0.14F, 1.22F));
            float alpha = (1.0F - smoothStep(progress)) * 0.90F;
            renderGradientWave(pose, consumer, impact, targetWaveRight, up, radius, alpha,
                    0.84F, 0.98F, 1.0F);
        }
        // Punch pulses last 8 ticks with wider offsets, and the same random then feeds the
        // afterimages so they line up with their pulse.
        for (int i = 0; i < effect.punchSchedule.length; i++) {
            float pulseAge = age - effect.punchSchedule[i];
            if (pulseAge < 0.0F || pulseAge > 8.0F)
                continue;
            RandomSource random = RandomSource.m_216335_(effect.seed ^ -7046029254386353131L * (i + 1L));
            double bodyX = randomRange(random, -0.34F, 0.34F) * target.m_20205_();
            double bodyY = randomRange(random, -0.34F, 0.38F) * target.m_20206_();
            Vec3 impact = targetChest.m_82549_(targetWaveRight.m_82490_(bodyX)).m_82549_(up.m_82490_(bodyY))
                    .m_82549_(targetFrontNormal.m_82490_(0.22D));
            float progress = Mth.m_14036_(pulseAge / 8.0F, 0.0F, 1.0F);
            float radius = quantize(Mth.m_14179_(progress, 0.10F, 0.78F));
            float alpha = (1.0F - smoothStep(progress)) * 0.78F;
            renderGradientWave(pose, consumer, impact, targetWaveRight, up, radius, alpha, 0.76F, 0.96F, 1.0F);
            // Afterimages cover only the first 5 ticks of each pulse.
            if (pulseAge <= 5.0F) {
                renderPunchAfterimages(pose, consumer, casterChest, impact, forward, right, up, cameraPosition, random, pulseAge, i);
            }
        }
        // The final and largest wave starts just before age 345 and grows from 0.32 to 2.75 over
        // 17 ticks.
        float finalAge = age - 345.0F;
        if (finalAge >= -0.25F && finalAge <= 18.0F) {
            float progress = Mth.m_14036_((finalAge + 0.25F) / 17.0F, 0.0F, 1.0F);
            float radius = quantize(Mth.m_14179_(progress, 0.32F, 2.75F));
            float alpha = (1.0F - smoothStep(progress)) * 0.96F;
            renderGradientWave(pose, consumer, targetChest.m_82549_(targetFrontNormal.m_82490_(0.26D)),
                    targetWaveRight, up, radius, alpha, 0.90F, 0.99F, 1.0F);
        }
    }

    /**
     * Draws two or three streaks from near the caster's chest to around the impact point, each
     * ending in a camera-facing square. Punch indices 0, 3, 6 and so on get three hands. The side
     * alternates with punchIndex + hand, so consecutive punches start on opposite sides. Later
     * hands are slightly wider and dimmer; hand 2 keeps 0.66 of the base alpha.
     */
    private static void renderPunchAfterimages(Matrix4f pose, VertexConsumer consumer, Vec3 casterChest,
            Vec3 impact, Vec3 forward, Vec3 right, Vec3 up, Vec3 cameraPosition, RandomSource random,
            float age, int punchIndex) {
        // Base alpha falls from 0.64 to 0 over the 5-tick life of the afterimage.
        float life = Mth.m_14036_(age / 5.0F, 0.0F, 1.0F);
        float alpha = (1.0F - smoothStep(life)) * 0.64F;
        int handCount = punchIndex % 3 == 0 ? 3 : 2;
        for (int hand = 0; hand < handCount; hand++) {
            double sideSign = ((punchIndex + hand) & 1) == 0 ? 1.0D : -1.0D;
            Vec3 start = casterChest
                    .m_82549_(right.m_82490_(sideSign * randomRange(random, 0.28F, 0.64F)))
                    .m_82549_(up.m_82490_(randomRange(random, -0.36F, 0.42F)))
                    .m_82549_(forward.m_82490_(randomRange(random, -0.12F, 0.18F)));
            Vec3 end = impact
                    .m_82549_(right.m_82490_(randomRange(random, -0.18F, 0.18F)))
                    .m_82549_(up.m_82490_(randomRange(random, -0.14F, 0.14F)));
            float trailAlpha = alpha * (1.0F - hand * 0.17F);
            renderTaperedHandTrail(pose, consumer, start, end, cameraPosition,
                    0.070F + hand * 0.012F, 0.145F + hand * 0.014F, trailAlpha);
            // The square's alpha is boosted by 1.18 but capped at 0.82.
            renderFistSquare(pose, consumer, end, cameraPosition, 0.115F + hand * 0.012F,
                    Math.min(0.82F, trailAlpha * 1.18F));
        }
    }

    /**
     * Builds a quad whose width is perpendicular to both the stroke and the view direction at its
     * midpoint, so it faces the camera. If the stroke points at the camera, world up is used
     * instead. The start is narrower and drops to 36% alpha, giving the taper.
     */
    private static void renderTaperedHandTrail(Matrix4f pose, VertexConsumer consumer, Vec3 start, Vec3 end,
            Vec3 cameraPosition, float startHalfWidth, float endHalfWidth, float alpha) {
        Vec3 along = end.m_82546_(start);
        // Zero-length or invisible strokes are skipped, which also avoids normalizing a zero
        // vector.
        if (along.m_82556_() < 1.0E-7D || alpha <= 0.001F)
            return;
        along = along.m_82541_();
        Vec3 toCamera = cameraPosition.m_82546_(start.m_82549_(end).m_82490_(0.5D));
        Vec3 side = along.m_82537_(toCamera);
        if (side.m_82556_() < 1.0E-7D)
            side = along.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        side = side.m_82541_();
        Vec3 startWidth = side.m_82490_(startHalfWidth);
        Vec3 endWidth = side.m_82490_(endHalfWidth);
        solidVertex(pose, consumer, start.m_82546_(startWidth), 0.66F, 0.90F, 1.0F, alpha * 0.36F);
        solidVertex(pose, consumer, end.m_82546_(endWidth), 0.90F, 0.99F, 1.0F, alpha);
        solidVertex(pose, consumer, end.m_82549_(endWidth), 0.90F, 0.99F, 1.0F, alpha);
        solidVertex(pose, consumer, start.m_82549_(startWidth), 0.66F, 0.90F, 1.0F, alpha * 0.36F);
    }

    /**
     * Camera-facing square whose axes come from world up crossed with the view normal. When the
     * camera is straight above or below, that cross product vanishes and the x axis is used. The
     * top corners get the lighter color.
     */
    private static void renderFistSquare(Matrix4f pose, VertexConsumer consumer, Vec3 center, Vec3 cameraPosition,
            float halfSize, float alpha) {
        Vec3 normal = cameraPosition.m_82546_(center);
        if (normal.m_82556_() < 1.0E-7D) {
            normal = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            normal = normal.m_82541_();
        }
        Vec3 right = new Vec3(0.0D, 1.0D, 0.0D).m_82537_(normal);
        if (right.m_82556_() < 1.0E-7D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.m_82541_();
        }
        Vec3 up = normal.m_82537_(right).m_82541_();
        Vec3 r = right.m_82490_(halfSize);
        Vec3 u = up.m_82490_(halfSize);
        solidVertex(pose, consumer, center.m_82546_(r).m_82549_(u), 0.96F, 1.0F, 1.0F, alpha);
        solidVertex(pose, consumer, center.m_82546_(r).m_82546_(u), 0.82F, 0.96F, 1.0F, alpha);
        solidVertex(pose, consumer, center.m_82549_(r).m_82546_(u), 0.82F, 0.96F, 1.0F, alpha);
        solidVertex(pose, consumer, center.m_82549_(r).m_82549_(u), 0.96F, 1.0F, 1.0F, alpha);
    }

    /**
     * Draws the wave as WAVE_BANDS rings of small square dots in the plane of planeRight and
     * planeUp. The color arguments are not read: every dot is white, and ring alpha runs from 10%
     * of alpha on the inner ring to 98% on the outer. radialStep uses 72% of the radius and only
     * sets dot size. For radius 1, band 10 gets a fill of 0.46 and a dot half size of 0.0331,
     * which quantizes to 1/32.
     */
    private static void renderGradientWave(Matrix4f pose, VertexConsumer consumer, Vec3 center,
            Vec3 planeRight, Vec3 planeUp, float radius, float alpha, float ignoredRed, float ignoredGreen,
            float ignoredBlue) {
        if (radius <= 0.005F || alpha <= 0.001F)
            return;
        Vec3 right = safeDirection(planeRight, new Vec3(1.0D, 0.0D, 0.0D));
        Vec3 up = safeDirection(planeUp, new Vec3(0.0D, 1.0D, 0.0D));
        float usableRadius = radius * 0.72F;
        float radialStep = usableRadius / Math.max(1, WAVE_BANDS - 1);
        for (int band = 0; band < WAVE_BANDS; band++) {
            float outward = band / (float) Math.max(1, WAVE_BANDS - 1);
            float easedOutward = smoothStep(outward);
            float radiusRatio = Mth.m_14179_(outward, WAVE_INNER_RADIUS_RATIO, 1.0F);
            // The minimum sizes keep rings and dots from quantizing to zero on small waves.
            float ringRadius = Math.max(1.0F / 32.0F, quantize(radius * radiusRatio));
            int segments = WAVE_MIN_SEGMENTS + band * WAVE_SEGMENT_STEP;
            float fill = Mth.m_14179_(easedOutward, WAVE_DOT_MIN_FILL, WAVE_DOT_MAX_FILL);
            float dotHalfSize = Math.max(1.0F / 64.0F, quantize(Math.max(radialStep * fill, radius * 0.012F)));
            float ringAlpha = alpha * Mth.m_14179_(easedOutward, 0.10F, 0.98F);
            float white = 1.0F;
            // Every other ring is rotated by half a segment so the dots interleave.
            float phase = (band & 1) == 0 ? (float) Math.PI / segments : 0.0F;
            for (int segment = 0; segment < segments; segment++) {
                float angle = (float) (Math.PI * 2.0D) * segment / segments + phase;
                // Dot offsets also snap to the 1/32 grid, so dots line up on a shared lattice.
                double localRight = quantize(Mth.m_14089_(angle) * ringRadius);
                double localUp = quantize(Mth.m_14031_(angle) * ringRadius);
                Vec3 dotCenter = center.m_82549_(right.m_82490_(localRight)).m_82549_(up.m_82490_(localUp));
                // Varies dot size by up to 10% around each ring, with a per-band offset so
                // neighbouring rings do not vary in step.
                float irregular = 0.90F + 0.10F * Mth.m_14031_(angle * 5.0F + band * 0.83F);
                renderPixelQuad(pose, consumer, dotCenter, right, up, dotHalfSize * irregular, white, white, white, ringAlpha);
            }
        }
    }

    /**
     * Emits the four corners of one square in order around its edge, starting at the top-left.
     */
    private static void renderPixelQuad(Matrix4f pose, VertexConsumer consumer, Vec3 center,
            Vec3 right, Vec3 up, float halfSize, float red, float green, float blue, float alpha) {
        Vec3 r = right.m_82490_(halfSize);
        Vec3 u = up.m_82490_(halfSize);
        solidVertex(pose, consumer, center.m_82546_(r).m_82549_(u), red, green, blue, alpha);
        solidVertex(pose, consumer, center.m_82546_(r).m_82546_(u), red, green, blue, alpha);
        solidVertex(pose, consumer, center.m_82549_(r).m_82546_(u), red, green, blue, alpha);
        solidVertex(pose, consumer, center.m_82549_(r).m_82549_(u), red, green, blue, alpha);
    }

    /**
     * Writes one vertex with position and color only; alpha is clamped to 0 to 1 so eased values
     * that overshoot stay valid.
     */
    private static void solidVertex(Matrix4f pose, VertexConsumer consumer, Vec3 position,
            float red, float green, float blue, float alpha) {
        consumer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_85950_(red, green, blue, Mth.m_14036_(alpha, 0.0F, 1.0F)).m_5752_();
    }

    /**
     * Uses the hand position from VampireFreezerHandAnchor when a player has one; otherwise it
     * takes a point offset from the chest by -0.34 along right and 0.48 along forward.
     */
    private static Vec3 resolveRightHand(Entity caster, Vec3 fallbackChest, Vec3 forward, Vec3 right) {
        if (caster instanceof Player player) {
            VampireFreezerHandAnchor.HandTransform transform =
                    VampireFreezerHandAnchor.getFreshRightHandTransform(player);
            if (transform != null && transform.position() != null)
                return transform.position();
        }
        return fallbackChest.m_82549_(right.m_82490_(-0.34D)).m_82549_(forward.m_82490_(0.48D));
    }

    /**
     * The caster branch is checked first: with a living target and an age under 400, the caster
     * faces the target, turns away after age 320 and has pitch 0 from then on. Otherwise the
     * player is checked as a target and turned toward the first living caster found. Partial tick
     * 1.0 reads current values rather than interpolated ones.
     */
    private static FacingOverride resolveFacingOverride(Player player) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || player == null)
            return null;
        ActiveEffect casterEffect = ACTIVE.get(player.m_19879_());
        if (casterEffect != null && casterEffect.targetId >= 0) {
            float age = casterEffect.age(mc.f_91073_.m_46467_(), 1.0F);
            if (age >= 400.0F)
                return null;
            Entity targetEntity = mc.f_91073_.m_6815_(casterEffect.targetId);
            if (!(targetEntity instanceof LivingEntity target) || !target.m_6084_())
                return null;
            float faceTargetYaw = yawToward(player.m_20182_(), target.m_20182_(), player.m_146908_());
            float yaw = ownerTurnYaw(faceTargetYaw, age);
            float pitch = age < 320.0F
                    ? pitchToward(player.m_20299_(1.0F), target.m_20299_(1.0F), 0.0F)
                    : 0.0F;
            return new FacingOverride(yaw, pitch);
        }
        for (Map.Entry<Integer, ActiveEffect> entry : ACTIVE.entrySet()) {
            ActiveEffect effect = entry.getValue();
            if (effect.targetId != player.m_19879_())
                continue;
            Entity casterEntity = mc.f_91073_.m_6815_(entry.getKey());
            if (!(casterEntity instanceof LivingEntity caster) || !caster.m_6084_())
                continue;
            return new FacingOverride(yawToward(player.m_20182_(), caster.m_20182_(), player.m_146908_()),
                    pitchToward(player.m_20299_(1.0F), caster.m_20299_(1.0F), 0.0F));
        }
        return null;
    }

    /**
     * Holds the target-facing yaw until age 320, eases a 180 degree turn over 13 ticks and then
     * holds the reversed yaw; at age 326.5, progress 0.5 eases to 0.5 and adds 90 degrees.
     */
    private static float ownerTurnYaw(float faceTargetYaw, float age) {
        if (age <= 320.0F)
            return faceTargetYaw;
        if (age >= 333.0F)
            return Mth.m_14177_(faceTargetYaw + 180.0F);
        float progress = (age - 320.0F) / Math.max(1.0F, 13.0F);
        progress = smoothStep(progress);
        return Mth.m_14177_(faceTargetYaw + 180.0F * progress);
    }

    /**
     * Yaw where facing +z is 0: a delta of (0,0,1) gives atan2(1,0) = 90, minus 90 = 0, and
     * (1,0,0) gives -90. Horizontally coincident points keep the fallback.
     */
    private static float yawToward(Vec3 from, Vec3 to, float fallback) {
        Vec3 delta = to.m_82546_(from).m_82542_(1.0D, 0.0D, 1.0D);
        if (delta.m_82556_() < 1.0E-7D)
            return fallback;
        return Mth.m_14177_((float) (Math.toDegrees(Math.atan2(delta.f_82481_, delta.f_82479_)) - 90.0D));
    }

    /**
     * Negative when the target is higher, so a point 1 up and 1 across gives -45; the result is
     * clamped to -90 to 90.
     */
    private static float pitchToward(Vec3 from, Vec3 to, float fallback) {
        Vec3 delta = to.m_82546_(from);
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        if (horizontal * horizontal + delta.f_82480_ * delta.f_82480_ < 1.0E-7D)
            return fallback;
        return Mth.m_14036_((float) -Math.toDegrees(Math.atan2(delta.f_82480_, horizontal)), -90.0F, 90.0F);
    }

    /**
     * Sets current and previous values alike, so interpolation yields the same angle at any
     * partial tick; body and head take the yaw too so the whole model turns.
     */
    private static void applyRenderOnlyFacing(Player player, float yaw, float pitch) {
        player.m_146922_(yaw);
        player.f_19859_ = yaw;
        player.m_146926_(pitch);
        player.f_19860_ = pitch;
        player.m_5618_(yaw);
        player.f_20884_ = yaw;
        player.m_5616_(yaw);
        player.f_20886_ = yaw;
    }

    /**
     * Blends the previous and current positions by partialTick, clamped to 0 to 1, so effects
     * follow entities smoothly between ticks.
     */
    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        float p = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        return new Vec3(Mth.m_14139_(p, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(p, entity.f_19855_, entity.m_20186_()),
                Mth.m_14139_(p, entity.f_19856_, entity.m_20189_()));
    }

    /**
     * Falls back to +z when the points coincide horizontally, so callers always get a unit vector.
     */
    private static Vec3 horizontalDirection(Vec3 from, Vec3 to) {
        Vec3 delta = to.m_82546_(from).m_82542_(1.0D, 0.0D, 1.0D);
        return delta.m_82556_() < 1.0E-7D ? new Vec3(0.0D, 0.0D, 1.0D) : delta.m_82541_();
    }

    /**
     * Returns the fallback for null or near-zero input, so later cross products work from a unit
     * vector.
     */
    private static Vec3 safeDirection(Vec3 value, Vec3 fallback) {
        return value == null || value.m_82556_() < 1.0E-8D ? fallback : value.m_82541_();
    }

    /**
     * Cubic ease with zero slope at both ends; 0.25 maps to 0.15625 and 0.5 maps to 0.5.
     */
    private static float smoothStep(float value) {
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    // Snaps to a 1/32 grid for the pixelated look.
    private static float quantize(float value) {
        return Math.round(value * 32.0F) / 32.0F;
    }

    /**
     * Takes one float per call, so the order of calls decides which offset gets which value.
     */
    private static float randomRange(RandomSource random, float min, float max) {
        return min + random.m_188501_() * (max - min);
    }

    /**
     * Snapshot of the local caster, its target, the current age, the seed and the punch timings,
     * for callers outside this class.
     */
    public record CinematicView(Entity caster, LivingEntity target, float age,
            long seed, int[] punchSchedule) {
    }

    private record FacingOverride(float yaw, float pitch) {
    }

    /**
     * Holds every angle that applyRenderOnlyFacing changes, so restore puts back exactly what the
     * override overwrote.
     */
    private record SavedPose(float yRot, float yRotO, float xRot, float xRotO, float yBodyRot,
            float yBodyRotO, float yHeadRot, float yHeadRotO) {
        private static SavedPose capture(Player player) {
            return new SavedPose(player.m_146908_(), player.f_19859_, player.m_146909_(),
                    player.f_19860_, player.f_20883_, player.f_20884_, player.m_6080_(), player.f_20886_);
        }

        private void restore(Player player) {
            player.m_146922_(yRot);
            player.f_19859_ = yRotO;
            player.m_146926_(xRot);
            player.f_19860_ = xRotO;
            player.m_5618_(yBodyRot);
            player.f_20884_ = yBodyRotO;
            player.m_5616_(yHeadRot);
            player.f_20886_ = yHeadRotO;
        }
    }

    /**
     * Per-caster state: the final fields come from the packet, and the rest are advanced by
     * onClientTick.
     */
    private static final class ActiveEffect {
        private final int targetId;

        private final long seed;

        private final long startGameTime;

        private final int durationTicks;

        private final int[] punchSchedule;

        /**
         * Counts down once per client tick and starts at no less than 1, so an entry lives at
         * least one tick.
         */
        private int remainingTicks;

        /**
         * Latches that limit each shatter to one spawn per effect.
         */
        private boolean initialShatterSpawned;

        private boolean finalShatterSpawned;

        /**
         * Untargeted effects get an empty punch schedule, so their punch loops do nothing.
         */
        private ActiveEffect(int targetId, int durationTicks, long seed, long startGameTime) {
            this.targetId = targetId;
            this.remainingTicks = Math.max(1, durationTicks);
            this.durationTicks = Math.max(1, durationTicks);
            this.seed = seed;
            this.startGameTime = startGameTime;
            this.punchSchedule = targetId < 0 ? new int[0] : VampireWeakUltimateTuning.buildPunchSchedule(seed);
        }

        // Ticks since start, counted from 1, plus the clamped partial tick.
        private float age(long currentGameTime, float partialTick) {
            long wholeTicks = Math.max(0L, currentGameTime - startGameTime);
            return wholeTicks + 1L + Mth.m_14036_(partialTick, 0.0F, 1.0F);
        }
    }
}
