/*
 * Plays client-side PlayerAnimator clips for players on two registered modifier layers: a
 * full-body layer and an arm layer. Body requests turn a name or id into a registered keyframe
 * clip. They refuse anything but the stand arrow clip while the arrow sequence runs for that
 * player, then set the clip on the body layer, with an optional fade, and record its id per player
 * UUID. Arm requests go through playArmLayerAnimation, which lets a running arm-fire clip finish
 * by queueing the next request or a stop; tickTuskArmAnimation applies that queue once the layer
 * goes inactive and keeps Spin clips on the matching moving or still variant. Rotation-only arm
 * requests wrap the clip in TuskSpinArmBlendAnimation, which changes only arm rotations. All
 * per-player state and the one-time warning keys live in static concurrent maps and sets.
 */
package com.sysaro.mod.client.animation;

import com.sysaro.mod.JojoMod;
import com.sysaro.mod.client.sequence.StandArrowUseSequence;
import com.sysaro.mod.spin.SpinAnimationNames;
import com.sysaro.mod.stand.tusk.TuskAnimationNames;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Subscribed on the mod event bus for the client dist only, so onClientSetup is only reached
 * during client setup.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientPlayerAnimationHandler {
    /**
     * Key under which each player's full-body ModifierLayer is registered and later looked up by
     * getJojoPlayerLayer.
     */
    private static final ResourceLocation JOJO_PLAYER_LAYER_ID = new ResourceLocation("jojo", "jojo_player_layer");
    /**
     * Key for the separate arm layer, looked up by getTuskArmLayer; arm clips never touch the body
     * layer.
     */
    private static final ResourceLocation TUSK_ARM_LAYER_ID = new ResourceLocation("jojo", "tusk_arm_layer");
    private static final ResourceLocation STONE_MASK_EQUIP_ANIMATION_ID =
            new ResourceLocation("jojo", "stone_mask_equip");
    private static final ResourceLocation STAND_ARROW_USE_ANIMATION_ID =
            new ResourceLocation("jojo", "stand_arrow_use");

    /**
     * Id last started on the body layer, per player UUID; only stopJojoAnimation removes entries,
     * so this holds the last started clip, not whether the layer is still playing.
     */
    private static final Map<UUID, ResourceLocation> ACTIVE_ANIMATION_BY_PLAYER = new ConcurrentHashMap<>();
    /**
     * Arm id last started per player; for rotation-only requests this is the source name, not the
     * moving or still variant actually playing.
     */
    private static final Map<UUID, ResourceLocation> ACTIVE_TUSK_ARM_ANIMATION_BY_PLAYER = new ConcurrentHashMap<>();
    /**
     * At most one deferred arm request per player, held while an arm-fire clip plays; a later
     * request replaces an earlier one.
     */
    private static final Map<UUID, PendingTuskArmAnimation> PENDING_TUSK_ARM_ANIMATION_BY_PLAYER = new ConcurrentHashMap<>();
    /**
     * Players whose arm stop was asked during a fire clip; each path that sets this or the pending
     * map clears the other, so a player is never in both.
     */
    private static final Set<UUID> PENDING_TUSK_ARM_STOP = ConcurrentHashMap.newKeySet();
    /**
     * Clip ids already reported as missing, so each missing id is logged once however often it is
     * requested.
     */
    private static final Set<ResourceLocation> MISSING_ANIMATION_WARNED = ConcurrentHashMap.newKeySet();
    /**
     * Players already warned about a missing layer; shared by both layers, so a warning for one
     * layer silences the other for that player.
     */
    private static final Set<UUID> MISSING_LAYER_WARNED = ConcurrentHashMap.newKeySet();

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration on the main thread after setup; each factory gives
        // every player a fresh empty ModifierLayer under its id.
        event.enqueueWork(() -> {
            JojoMod.LOGGER.info("[JOJO] Registering PlayerAnimator layer");
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                    JOJO_PLAYER_LAYER_ID,
                    90,
                    player -> new ModifierLayer<>()
            );
            // The arm layer gets priority 100 against the body layer's 90, so both exist side by
            // side with different priorities.
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                    TUSK_ARM_LAYER_ID,
                    100,
                    player -> new ModifierLayer<>()
            );
        });
    }

    /**
     * Same path as playStandArrowUseAnimation but the success flag is dropped.
     */
    public static void playStoneMaskEquipAnimation(Player player) {
        playAnimation(player, STONE_MASK_EQUIP_ANIMATION_ID);
    }

    /**
     * The arrow clip is the only body clip isStandArrowAnimationProtected lets through while the
     * arrow sequence is active.
     */
    public static boolean playStandArrowUseAnimation(Player player) {
        return playAnimation(player, STAND_ARROW_USE_ANIMATION_ID);
    }

    /**
     * String overloads build an id in the "jojo" namespace; a null or blank name returns false
     * before any id is built.
     */
    public static boolean playAnimation(Player player, String animationName) {
        if (animationName == null || animationName.isBlank()) {
            return false;
        }

        return playAnimation(player, new ResourceLocation("jojo", animationName));
    }

    public static boolean playAnimationIfChanged(Player player, String animationName) {
        if (animationName == null || animationName.isBlank()) {
            return false;
        }

        return playAnimationIfChanged(player, new ResourceLocation("jojo", animationName));
    }

    public static boolean playAnimationAtTick(Player player, String animationName, int startTick) {
        if (animationName == null || animationName.isBlank()) {
            return false;
        }

        return playAnimationAtTick(player, new ResourceLocation("jojo", animationName), startTick);
    }

    /**
     * Returns true without replaying when the recorded id already matches, e.g. asking for
     * "tusk_idle" twice with fade 4 fades it in once. This check runs before the arrow-protection
     * check inside playAnimationWithFade, so a matching recorded id still returns true during the
     * arrow sequence.
     */
    public static boolean playAnimationIfChangedWithFade(Player player, String animationName, int fadeTicks) {
        if (player == null || animationName == null || animationName.isBlank()) {
            return false;
        }

        ResourceLocation animationId = new ResourceLocation("jojo", animationName);

        if (animationId.equals(ACTIVE_ANIMATION_BY_PLAYER.get(player.m_20148_()))) {
            return true;
        }

        return playAnimationWithFade(player, animationId, fadeTicks);
    }

    /**
     * Compares against the recorded id only, so it can stay true after the clip itself has run
     * out.
     */
    public static boolean isAnimationActive(Player player, String animationName) {
        if (player == null || animationName == null || animationName.isBlank()) {
            return false;
        }

        ResourceLocation animationId = new ResourceLocation("jojo", animationName);
        return animationId.equals(ACTIVE_ANIMATION_BY_PLAYER.get(player.m_20148_()));
    }

    public static boolean hasActiveAnimation(Player player) {
        return player != null && ACTIVE_ANIMATION_BY_PLAYER.containsKey(player.m_20148_());
    }

    /**
     * Returns the string part of the recorded id, or an empty string for a null player or no
     * record.
     */
    public static String getActiveAnimationName(Player player) {
        if (player == null) {
            return "";
        }

        ResourceLocation animationId = ACTIVE_ANIMATION_BY_PLAYER.get(player.m_20148_());
        return animationId == null ? "" : animationId.m_135815_();
    }

    /**
     * Returns -1 for a non-client player, a missing layer, or a layer whose animation is not a
     * KeyframeAnimationPlayer; otherwise the clip's tick plus partialTick passed through
     * Mth.m_14036_ with bounds 0 and 1.
     */
    public static float getActiveAnimationTick(Player player, float partialTick) {
        if (!(player instanceof AbstractClientPlayer clientPlayer)) {
            return -1.0F;
        }

        ModifierLayer<IAnimation> layer = getJojoPlayerLayer(clientPlayer);
        if (layer == null || !(layer.getAnimation() instanceof KeyframeAnimationPlayer animation)) {
            return -1.0F;
        }

        return animation.getCurrentTick() + Mth.m_14036_(partialTick, 0.0F, 1.0F);
    }

    /**
     * Needs both a recorded arm id and an active layer, since the record can outlive the clip, for
     * example after a fire clip ends without any tick handling it.
     */
    public static boolean hasActiveTuskArmAnimation(Player player) {
        if (!(player instanceof AbstractClientPlayer clientPlayer)
                || !ACTIVE_TUSK_ARM_ANIMATION_BY_PLAYER.containsKey(player.m_20148_())) {
            return false;
        }

        ModifierLayer<IAnimation> layer = getTuskArmLayer(clientPlayer);
        return layer != null && layer.isActive();
    }

    public static String getActiveTuskArmAnimationName(Player player) {
        if (player == null) {
            return "";
        }

        ResourceLocation animationId = ACTIVE_TUSK_ARM_ANIMATION_BY_PLAYER.get(player.m_20148_());
        return animationId == null ? "" : animationId.m_135815_();
    }

    /**
     * Full-clip arm request; restart=false keeps an identical running clip instead of restarting
     * it.
     */
    public static boolean playTuskArmAnimation(Player player, String animationName, boolean restart) {
        return playArmLayerAnimation(player, animationName, restart, false);
    }

    /**
     * Rotation-only request: plays a moving or still variant wrapped in TuskSpinArmBlendAnimation
     * so only arm rotations change.
     */
    public static boolean playArmRotationOnlyAnimation(Player player, String animationName, boolean restart) {
        return playArmLayerAnimation(player, animationName, restart, true);
    }

    /**
     * Shared arm entry: validates input, refuses during the arrow sequence, checks the world and
     * layer, runs one queue step, then either defers behind a fire clip, keeps a matching clip, or
     * starts the new one.
     */
    private static boolean playArmLayerAnimation(
            Player player,
            String animationName,
            boolean restart,
            boolean rotationOnly
    ) {
        if (player == null || animationName == null || animationName.isBlank()) {
            return false;
        }

        // Unlike body requests, arm requests are refused outright while the arrow sequence runs,
        // with no exception for any clip.
        if (StandArrowUseSequence.isActiveFor(player)) {
            return false;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || !(player instanceof AbstractClientPlayer clientPlayer)) {
            return false;
        }

        ModifierLayer<IAnimation> layer = getTuskArmLayer(clientPlayer);
        if (layer == null) {
            if (MISSING_LAYER_WARNED.add(player.m_20148_())) {
                JojoMod.LOGGER.warn("[JOJO] Tusk arm PlayerAnimator layer is null for {}: {}", player.m_7755_().getString(), TUSK_ARM_LAYER_ID);
            }
            return false;
        }

        // Runs the queue step first so a fire clip that has just ended applies its queued stop or
        // request before this request is judged.
        tickTuskArmAnimation(player);

        ResourceLocation animationId = new ResourceLocation("jojo", animationName);
        UUID playerId = player.m_20148_();
        ResourceLocation currentId = ACTIVE_TUSK_ARM_ANIMATION_BY_PLAYER.get(playerId);
        // While a fire clip still plays, the request is queued instead of started and true is
        // returned even though nothing starts yet. Any queued stop is dropped because the newer
        // request replaces it.
        boolean currentFireStillPlaying = currentId != null
                && TuskAnimationNames.isArmFire(currentId.m_135815_())
                && layer.isActive();
        if (currentFireStillPlaying) {
            PENDING_TUSK_ARM_STOP.remove(playerId);
            PENDING_TUSK_ARM_ANIMATION_BY_PLAYER.put(playerId, new PendingTuskArmAnimation(animationId, restart, rotationOnly));
            return true;
        }
        // Same id, no restart and still playing: leave it running and report success.
        if (!restart && animationId.equals(currentId) && layer.isActive()) {
            return true;
        }
        // A failed start (missing clip) leaves the previous record unchanged.
        return startTuskArmAnimation(player, layer, animationId, restart, rotationOnly);
    }

    /**
     * Starts one arm clip on the layer and records the requested id; returns false only when the
     * clip id is not registered.
     */
    private static boolean startTuskArmAnimation(Player player, ModifierLayer<IAnimation> layer, ResourceLocation animationId, boolean restart, boolean rotationOnly) {
        // The moving state is only looked up for rotation-only clips, since only they have
        // variants.
        boolean moving = rotationOnly && isTuskMoving(player);
        // Rotation-only requests load a variant id built from the source name and the moving flag,
        // while the map later records the source id; updateTuskSpinLocomotionVariant depends on
        // that split.
        ResourceLocation clipId = rotationOnly
                ? new ResourceLocation("jojo", SpinAnimationNames.tuskArmVariant(animationId.m_135815_(), moving))
                : animationId;
        KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(clipId);
        if (animation == null) {
            if (MISSING_ANIMATION_WARNED.add(clipId)) {
                JojoMod.LOGGER.warn("[JOJO] Missing Tusk arm animation id: {}", clipId);
            }
            return false;
        }

        KeyframeAnimationPlayer keyframePlayer = new KeyframeAnimationPlayer(animation);
        IAnimation animationPlayer = keyframePlayer;
        if (rotationOnly) {
            // A previous arm animation is only used as the blend origin while it is still active;
            // otherwise the blend starts from the incoming pose.
            IAnimation previousAnimation = layer.getAnimation();
            if (previousAnimation != null && !previousAnimation.isActive()) {
                previousAnimation = null;
            }
            animationPlayer = new TuskSpinArmBlendAnimation(
                    keyframePlayer,
                    previousAnimation,
                    "spin_steel_ball_charge_right".equals(animationId.m_135815_()),
                    moving,
                    false
            );
            layer.setAnimation(animationPlayer);
        } else if (!restart && ACTIVE_TUSK_ARM_ANIMATION_BY_PLAYER.get(player.m_20148_()) != null) {
            layer.replaceAnimationWithFade(
                    AbstractFadeModifier.standardFadeIn(2, Ease.INOUTSINE),
                    animationPlayer
            );
        } else {
            layer.setAnimation(animationPlayer);
        }

        // Recorded only after the clip was found and set, so a missing clip leaves the old record.
        ACTIVE_TUSK_ARM_ANIMATION_BY_PLAYER.put(player.m_20148_(), animationId);
        return true;
    }

    /**
     * Swaps an active Spin blend between its moving and still variants without restarting it;
     * throws and unchanged states are left alone.
     */
    public static void updateTuskSpinLocomotionVariant(Player player, boolean moving) {
        if (!(player instanceof AbstractClientPlayer clientPlayer)) {
            return;
        }
        UUID playerId = player.m_20148_();
        ResourceLocation sourceId = ACTIVE_TUSK_ARM_ANIMATION_BY_PLAYER.get(playerId);
        if (sourceId == null || !SpinAnimationNames.isTuskArmSource(sourceId.m_135815_())) {
            return;
        }
        ModifierLayer<IAnimation> layer = getTuskArmLayer(clientPlayer);
        // Returns when there is no layer, the layer holds no active Spin blend, or the blend
        // already uses the requested variant.
        if (layer == null || !(layer.getAnimation() instanceof TuskSpinArmBlendAnimation current) || !current.isActive() || current.usesMovingVariant() == moving) {
            return;
        }
        // A throw keeps the variant it started with until it ends.
        if (current.isThrowing()) {
            return;
        }
        ResourceLocation variantId = new ResourceLocation("jojo", SpinAnimationNames.tuskArmVariant(sourceId.m_135815_(), moving));
        KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(variantId);

        if (animation == null) {
            if (MISSING_ANIMATION_WARNED.add(variantId)) {
                JojoMod.LOGGER.warn("[JOJO] Missing Tusk Spin locomotion variant: {}", variantId);
            }
            return;
        }
        // Starting the replacement at the current tick keeps the motion in step, e.g. a swap at
        // tick 12 continues from tick 12 of the other variant.
        KeyframeAnimationPlayer replacementSource = new KeyframeAnimationPlayer(animation, current.getCurrentTick());

        // The old blend becomes transitionFrom, and locomotionVariantChange=true gives a 3-tick
        // cross-blend without holding the source.
        layer.setAnimation(new TuskSpinArmBlendAnimation(
                replacementSource,
                current,
                "spin_steel_ball_charge_right".equals(sourceId.m_135815_()),
                moving,
                true
        ));
    }

    /**
     * Three outcomes: an active Spin blend fades out; a running fire clip gets a deferred stop;
     * anything else is cleared at once.
     */
    public static void stopTuskArmAnimation(Player player) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null
                || !(player instanceof AbstractClientPlayer clientPlayer)) {
            return;
        }

        ModifierLayer<IAnimation> layer = getTuskArmLayer(clientPlayer);
        if (layer == null) {
            return;
        }

        UUID playerId = player.m_20148_();
        ResourceLocation currentId = ACTIVE_TUSK_ARM_ANIMATION_BY_PLAYER.get(playerId);
        if (currentId != null
                && SpinAnimationNames.isTuskArmSource(currentId.m_135815_())
                && layer.getAnimation() instanceof TuskSpinArmBlendAnimation spinAnimation
                && spinAnimation.isActive()) {
            // The blend stays on the layer for its 5-tick exit while all arm state is cleared at
            // once, so hasActiveTuskArmAnimation turns false immediately.
            spinAnimation.beginFadeOut();
            ACTIVE_TUSK_ARM_ANIMATION_BY_PLAYER.remove(playerId);
            PENDING_TUSK_ARM_ANIMATION_BY_PLAYER.remove(playerId);
            PENDING_TUSK_ARM_STOP.remove(playerId);
            return;
        }
        // A running fire clip is not cut; the stop waits for tickTuskArmAnimation and drops any
        // queued request.
        if (currentId != null && TuskAnimationNames.isArmFire(currentId.m_135815_()) && layer.isActive()) {
            PENDING_TUSK_ARM_ANIMATION_BY_PLAYER.remove(playerId);
            PENDING_TUSK_ARM_STOP.add(playerId);
            return;
        }

        forceStopTuskArmAnimation(layer, playerId);
    }

    /**
     * One queue step for the arm layer. It keeps Spin variants in line with movement; for a
     * finished fire clip it applies a queued stop first, then a queued request, else clears the
     * layer.
     */
    public static void tickTuskArmAnimation(Player player) {
        if (!(player instanceof AbstractClientPlayer clientPlayer)) {
            return;
        }

        UUID playerId = player.m_20148_();
        ResourceLocation currentId = ACTIVE_TUSK_ARM_ANIMATION_BY_PLAYER.get(playerId);
        // Spin sources only get variant upkeep; the fire queue is not consulted for them.
        if (currentId != null && SpinAnimationNames.isTuskArmSource(currentId.m_135815_())) {
            updateTuskSpinLocomotionVariant(player, isTuskMoving(player));
            return;
        }
        if (currentId == null || !TuskAnimationNames.isArmFire(currentId.m_135815_())) {
            return;
        }

        ModifierLayer<IAnimation> layer = getTuskArmLayer(clientPlayer);
        // Nothing happens while the fire clip is still playing; queued work waits for the layer to
        // go inactive.
        if (layer == null || layer.isActive()) {
            return;
        }

        // A queued stop wins; since a stop and a request exclude each other, the request branch
        // below is not reached with both set.
        if (PENDING_TUSK_ARM_STOP.remove(playerId)) {
            forceStopTuskArmAnimation(layer, playerId);
            return;
        }

        PendingTuskArmAnimation pending = PENDING_TUSK_ARM_ANIMATION_BY_PLAYER.remove(playerId);
        if (pending != null) {
            // The queued request starts directly, skipping the checks playArmLayerAnimation made
            // when it was queued.
            startTuskArmAnimation(player, layer, pending.animationId(), pending.restart(), pending.rotationOnly());
            return;
        }

        // Fire clip ended with nothing queued: clear the layer and the record.
        forceStopTuskArmAnimation(layer, playerId);
    }

    /**
     * A recorded tusk movement body clip decides first: any such clip other than "tusk_idle"
     * counts as moving, and "tusk_idle" as still. Only without one does the player's
     * m_20184_().m_165925_() value decide, against the 0.0001 threshold.
     */
    private static boolean isTuskMoving(Player player) {
        ResourceLocation bodyAnimation = ACTIVE_ANIMATION_BY_PLAYER.get(player.m_20148_());

        if (bodyAnimation != null && TuskAnimationNames.isMovement(bodyAnimation.m_135815_())) {
            return !"tusk_idle".equals(bodyAnimation.m_135815_());
        }

        return player.m_20184_().m_165925_() > 0.0001D;
    }

    /**
     * Clears the arm layer and all three per-player arm entries, so no queued work survives a hard
     * stop.
     */
    private static void forceStopTuskArmAnimation(ModifierLayer<IAnimation> layer, UUID playerId) {
        layer.setAnimation(null);
        ACTIVE_TUSK_ARM_ANIMATION_BY_PLAYER.remove(playerId);
        PENDING_TUSK_ARM_ANIMATION_BY_PLAYER.remove(playerId);
        PENDING_TUSK_ARM_STOP.remove(playerId);
    }

    /**
     * Unlike the fade variant, the arrow check runs before the equality check, so during the arrow
     * sequence even an already recorded id returns false.
     */
    public static boolean playAnimationIfChanged(Player player, ResourceLocation animationId) {
        if (player == null || animationId == null) {
            return false;
        }

        if (isStandArrowAnimationProtected(player, animationId)) {
            return false;
        }

        ResourceLocation current = ACTIVE_ANIMATION_BY_PLAYER.get(player.m_20148_());
        if (animationId.equals(current)) {
            return true;
        }

        return playAnimation(player, animationId);
    }

    /**
     * Like playAnimation but starts partway in; a negative startTick such as -5 starts at tick 0.
     */
    public static boolean playAnimationAtTick(Player player, ResourceLocation animationId, int startTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || animationId == null) {
            return false;
        }

        if (isStandArrowAnimationProtected(player, animationId)) {
            return false;
        }

        if (!(player instanceof AbstractClientPlayer clientPlayer)) {
            return false;
        }

        ModifierLayer<IAnimation> layer = getJojoPlayerLayer(clientPlayer);
        if (layer == null) {
            if (MISSING_LAYER_WARNED.add(player.m_20148_())) {
                JojoMod.LOGGER.warn("[JOJO] PlayerAnimator layer is null for {}: {}", player.m_7755_().getString(), JOJO_PLAYER_LAYER_ID);
            }
            return false;
        }

        KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(animationId);
        if (animation == null) {
            if (MISSING_ANIMATION_WARNED.add(animationId)) {
                JojoMod.LOGGER.warn("[JOJO] Missing player animation id: {}", animationId);
            }
            return false;
        }

        layer.setAnimation(new KeyframeAnimationPlayer(animation, Math.max(0, startTick)));
        ACTIVE_ANIMATION_BY_PLAYER.put(player.m_20148_(), animationId);
        return true;
    }

    /**
     * Checks a world is loaded, the arrow rule, a client player, the body layer and the clip, in
     * that order; the first failure returns false with no state change.
     */
    public static boolean playAnimation(Player player, ResourceLocation animationId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || animationId == null) {
            return false;
        }

        if (isStandArrowAnimationProtected(player, animationId)) {
            return false;
        }

        if (!(player instanceof AbstractClientPlayer clientPlayer)) {
            return false;
        }

        ModifierLayer<IAnimation> layer = getJojoPlayerLayer(clientPlayer);
        if (layer == null) {
            if (MISSING_LAYER_WARNED.add(player.m_20148_())) {
                JojoMod.LOGGER.warn("[JOJO] PlayerAnimator layer is null for {}: {}", player.m_7755_().getString(), JOJO_PLAYER_LAYER_ID);
            }
            return false;
        }

        KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(animationId);
        if (animation == null) {
            if (MISSING_ANIMATION_WARNED.add(animationId)) {
                // The missing-clip warning names the player_animation json files the clip can be
                // added to.
                JojoMod.LOGGER.warn(
                        "[JOJO] Missing player animation id: {}. Put it in assets/{}/player_animation/vampire.json, vampire_skill.json, or a matching exported json.",
                        animationId,
                        "jojo"
                );
            }
            return false;
        }

        // setAnimation swaps instantly with no fade; the record is written only after the swap.
        layer.setAnimation(new KeyframeAnimationPlayer(animation));
        ACTIVE_ANIMATION_BY_PLAYER.put(player.m_20148_(), animationId);
        return true;
    }

    /**
     * fadeTicks of zero or less delegates to playAnimation for an instant swap; otherwise the same
     * checks run and the clip fades in over fadeTicks with INOUTSINE easing.
     */
    private static boolean playAnimationWithFade(Player player, ResourceLocation animationId, int fadeTicks) {
        if (fadeTicks <= 0) {
            return playAnimation(player, animationId);
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || animationId == null) {
            return false;
        }

        if (isStandArrowAnimationProtected(player, animationId)) {
            return false;
        }

        if (!(player instanceof AbstractClientPlayer clientPlayer)) {
            return false;
        }

        ModifierLayer<IAnimation> layer = getJojoPlayerLayer(clientPlayer);
        if (layer == null) {
            if (MISSING_LAYER_WARNED.add(player.m_20148_())) {
                JojoMod.LOGGER.warn("[JOJO] PlayerAnimator layer is null for {}: {}", player.m_7755_().getString(), JOJO_PLAYER_LAYER_ID);
            }
            return false;
        }

        KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(animationId);
        if (animation == null) {
            if (MISSING_ANIMATION_WARNED.add(animationId)) {
                JojoMod.LOGGER.warn("[JOJO] Missing player animation id: {}", animationId);
            }
            return false;
        }

        layer.replaceAnimationWithFade(
                AbstractFadeModifier.standardFadeIn(fadeTicks, Ease.INOUTSINE),
                new KeyframeAnimationPlayer(animation)
        );

        ACTIVE_ANIMATION_BY_PLAYER.put(player.m_20148_(), animationId);
        return true;
    }

    /**
     * Clears the body layer and its record; without a loaded world or a layer it returns early and
     * the record is kept.
     */
    public static void stopJojoAnimation(Player player) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || !(player instanceof AbstractClientPlayer clientPlayer)) {
            return;
        }

        ModifierLayer<IAnimation> layer = getJojoPlayerLayer(clientPlayer);
        if (layer == null) {
            return;
        }

        layer.setAnimation(null);
        ACTIVE_ANIMATION_BY_PLAYER.remove(player.m_20148_());
    }

    /**
     * True only during the arrow sequence for this player and for any id other than the stand
     * arrow clip; null player or id never counts as protected.
     */
    private static boolean isStandArrowAnimationProtected(Player player, ResourceLocation requested) {
        return player != null
                && requested != null
                && StandArrowUseSequence.isActiveFor(player)
                && !STAND_ARROW_USE_ANIMATION_ID.equals(requested);
    }

    /**
     * Returns null when the player has no associated data or the entry is not a ModifierLayer;
     * onClientSetup registers ModifierLayer instances under this id.
     */
    @SuppressWarnings("unchecked")
    private static ModifierLayer<IAnimation> getJojoPlayerLayer(AbstractClientPlayer player) {
        PlayerAnimationAccess.PlayerAssociatedAnimationData animationData = PlayerAnimationAccess.getPlayerAssociatedData(player);
        if (animationData == null) {
            return null;
        }

        IAnimation layer = animationData.get(JOJO_PLAYER_LAYER_ID);
        if (layer instanceof ModifierLayer<?>) {
            return (ModifierLayer<IAnimation>) layer;
        }

        return null;
    }

    /**
     * Same lookup as getJojoPlayerLayer for the arm layer key.
     */
    @SuppressWarnings("unchecked")
    private static ModifierLayer<IAnimation> getTuskArmLayer(AbstractClientPlayer player) {
        PlayerAnimationAccess.PlayerAssociatedAnimationData animationData = PlayerAnimationAccess.getPlayerAssociatedData(player);
        if (animationData == null) {
            return null;
        }

        IAnimation layer = animationData.get(TUSK_ARM_LAYER_ID);
        if (layer instanceof ModifierLayer<?>) {
            return (ModifierLayer<IAnimation>) layer;
        }

        return null;
    }

    /**
     * Snapshot of a deferred arm request, replayed as given by tickTuskArmAnimation.
     */
    private record PendingTuskArmAnimation(ResourceLocation animationId, boolean restart, boolean rotationOnly) {
    }

    /**
     * Applies only the arm rotation pose from authored Spin clips, blended over the incoming
     * arm rotation; all other parts and transform types pass through unchanged.
     */
    private static final class TuskSpinArmBlendAnimation implements IAnimation {
        /**
         * Passed as the default to the source so its arm rotation is read against zero rather than
         * the incoming pose.
         */
        private static final Vec3f ZERO = new Vec3f(0.0f, 0.0f, 0.0f);
        /**
         * First charge with nothing to blend from eases in over 5 ticks.
         */
        private static final int ENTER_BLEND_TICKS = 5;
        /**
         * A charge replacing an active arm animation blends from it over 3 ticks.
         */
        private static final int ACTION_REPLACEMENT_BLEND_TICKS = 3;
        private static final int LOCOMOTION_VARIANT_BLEND_TICKS = 3;
        /**
         * A throw blends over 2 ticks and holds its first frame during them.
         */
        private static final int THROW_WINDUP_BLEND_TICKS = 2;
        private static final int EXIT_BLEND_TICKS = 5;
        /**
         * A charge's weight ramps down over the last 2 ticks before its end, see recoveryWeight.
         */
        private static final int THROW_RECOVERY_TICKS = 2;
        /**
         * A charge reaches at most 0.9 of the authored rotation, so a tenth of the incoming pose
         * remains.
         */
        private static final float CHARGE_ACTION_WEIGHT = 0.9f;

        private final KeyframeAnimationPlayer source;
        private final int transitionTicks;
        private final float actionWeight;
        private final boolean throwing;
        private final boolean movingVariant;
        private final boolean holdSourceDuringTransition;
        /**
         * Released once the transition finishes so the old animation is no longer sampled or set
         * up.
         */
        private IAnimation transitionFrom;
        private int transitionAge;
        private boolean fadingOut;
        private int fadeOutAge;

        /**
         * Transition length, e.g. a charge with no previous animation gets 5 ticks, a charge over
         * an active one 3, a throw 2 with its source held, and any locomotion variant change 3
         * without holding.
         */
        private TuskSpinArmBlendAnimation(
                KeyframeAnimationPlayer source,
                IAnimation transitionFrom,
                boolean charging,
                boolean movingVariant,
                boolean locomotionVariantChange
        ) {
            this.source = source;
            this.transitionFrom = transitionFrom;
            this.throwing = !charging;
            this.movingVariant = movingVariant;
            this.transitionTicks = locomotionVariantChange
                    ? LOCOMOTION_VARIANT_BLEND_TICKS
                    : (throwing
                    ? THROW_WINDUP_BLEND_TICKS
                    : (transitionFrom == null ? ENTER_BLEND_TICKS : ACTION_REPLACEMENT_BLEND_TICKS));
            this.holdSourceDuringTransition = throwing && !locomotionVariantChange;
            this.actionWeight = charging ? CHARGE_ACTION_WEIGHT : 1.0f;
        }

        private int getCurrentTick() {
            return source.getCurrentTick();
        }

        private boolean usesMovingVariant() {
            return movingVariant;
        }

        private boolean isThrowing() {
            return throwing;
        }

        private void beginFadeOut() {
            if (!fadingOut) {
                fadingOut = true;
                fadeOutAge = 0;
            }
        }

        @Override
        public void tick() {
            // During a throw's windup the source is not ticked, so the arms blend toward its first
            // pose before it plays.
            boolean holdingThrowWindup = holdSourceDuringTransition && transitionAge < transitionTicks;
            if (!holdingThrowWindup) {
                source.tick();
            }
            if (transitionAge < transitionTicks) {
                transitionAge++;
                // transitionFrom is cleared on the tick the transition completes.
                if (transitionAge >= transitionTicks) {
                    transitionFrom = null;
                }
            }
            // fadeOutAge stops at 5, which isActive treats as finished.
            if (fadingOut && fadeOutAge < EXIT_BLEND_TICKS) {
                fadeOutAge++;
            }
        }

        @Override
        public boolean isActive() {
            if (fadingOut) {
                return fadeOutAge < EXIT_BLEND_TICKS;
            }
            // Otherwise it stays active while the source runs or a transition is still in
            // progress.
            return source.isActive() || transitionAge < transitionTicks;
        }

        @Override
        public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
            boolean isRightArm = "rightArm".equals(modelName);
            boolean isLeftArm = "leftArm".equals(modelName);
            if (!isRightArm && !isLeftArm || type != TransformType.ROTATION) {
                return value0;
            }

            Vec3f authoredTarget = source.get3DTransform(modelName, type, tickDelta, ZERO);
            // Throws blend each Euler component directly at full weight; charges below use
            // quaternion slerp.
            if (throwing) {
                Vec3f result = authoredTarget;
                float transitionProgress = easedProgress(transitionAge + tickDelta, transitionTicks);
                if (transitionProgress < 1.0f) {
                    Vec3f previous = value0;
                    if (transitionFrom != null && transitionFrom.isActive()) {
                        previous = transitionFrom.get3DTransform(modelName, type, tickDelta, value0);
                    }
                    result = lerpComponents(previous, authoredTarget, transitionProgress);
                }
                if (fadingOut) {
                    float exitProgress = easedProgress(fadeOutAge + tickDelta, EXIT_BLEND_TICKS);
                    result = lerpComponents(result, value0, exitProgress);
                }
                return result;
            }

            Quaternionf baseRotation = rotation(value0);
            Quaternionf actionTarget = rotation(authoredTarget);
            // A charge's weight is 0.9 times the recovery ramp, so it eases back toward the
            // incoming pose near the clip's end.
            float weightedAction = actionWeight * recoveryWeight(tickDelta);
            Quaternionf result = new Quaternionf(baseRotation).slerp(actionTarget, weightedAction).normalize();

            float transitionProgress = easedProgress(transitionAge + tickDelta, transitionTicks);
            if (transitionProgress < 1.0f) {
                Quaternionf previousRotation = new Quaternionf(baseRotation);
                if (transitionFrom != null && transitionFrom.isActive()) {
                    previousRotation = rotation(transitionFrom.get3DTransform(modelName, type, tickDelta, value0));
                }
                // During a transition the result is blended from the previous animation's
                // rotation, or from the incoming pose when there is none.
                result = previousRotation.slerp(result, transitionProgress).normalize();
            }

            if (fadingOut) {
                float exitProgress = easedProgress(fadeOutAge + tickDelta, EXIT_BLEND_TICKS);
                // The fade-out blends toward the incoming pose as exitProgress rises.
                result.slerp(baseRotation, exitProgress).normalize();
            }

            return euler(result);
        }

        /**
         * Infinite clips keep full weight. Otherwise the weight comes from the ticks left, e.g.
         * end tick 40 at tick 38 with delta 0.5 leaves 1.5 ticks, fed to easedProgress over 2
         * ticks.
         */
        private float recoveryWeight(float tickDelta) {
            if (source.isInfinite()) {
                return 1.0f;
            }
            // Uses the later of the data end tick and the player's stop tick.
            int animationEndTick = Math.max(source.getData().endTick, source.getStopTick());
            float remainingTicks = animationEndTick - (source.getCurrentTick() + tickDelta);
            return easedProgress(remainingTicks, THROW_RECOVERY_TICKS);
        }

        @Override
        public void setupAnim(float tickDelta) {
            // transitionFrom is set up too so its pose is current when sampled during the blend.
            source.setupAnim(tickDelta);
            if (transitionFrom != null) {
                transitionFrom.setupAnim(tickDelta);
            }
        }

        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            // First-person behaviour comes from the source clip unchanged.
            return source.getFirstPersonMode(tickDelta);
        }

        @Override
        public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
            return source.getFirstPersonConfiguration(tickDelta);
        }

        private static Vec3f lerpComponents(Vec3f from, Vec3f to, float progress) {
            // Each axis is mixed by progress through Mth.m_14179_, with null components read as 0.
            return new Vec3f(
                    Mth.m_14179_(progress, value(from.getX()), value(to.getX())),
                    Mth.m_14179_(progress, value(from.getY()), value(to.getY())),
                    Mth.m_14179_(progress, value(from.getZ()), value(to.getZ()))
            );
        }

        /**
         * A duration of zero or less returns 1 at once. Otherwise elapsed/duration is bounded to
         * 0..1 with Mth.m_14036_ and shaped through 0.5 - 0.5 * Mth.m_14089_(π·progress).
         */
        private static float easedProgress(float elapsed, int duration) {
            if (duration <= 0) {
                return 1.0f;
            }
            float progress = Mth.m_14036_(elapsed / duration, 0.0f, 1.0f);
            return 0.5f - 0.5f * Mth.m_14089_((float) Math.PI * progress);
        }

        private static Quaternionf rotation(Vec3f rotation) {
            // Builds the rotation in ZYX order from the Z, Y and X components; euler reads it back
            // in the same ZYX order.
            return new Quaternionf()
                    .rotationZYX(value(rotation.getZ()), value(rotation.getY()), value(rotation.getX()));
        }

        private static Vec3f euler(Quaternionf rotation) {
            Vector3f angles = rotation.getEulerAnglesZYX(new Vector3f());
            return new Vec3f(angles.x, angles.y, angles.z);
        }

        /**
         * Null components count as 0, so a partly keyed pose still converts.
         */
        private static float value(Number value) {
            return value == null ? 0.0f : value.floatValue();
        }
    }
}
