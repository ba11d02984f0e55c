/*
 * Draws a single item stack as a client-side prop that falls from beside a locked feet position,
 * lands, slides, hops and rests before vanishing. spawn stores the stack, position and yaw in
 * static state and precomputes the impact time. The client tick advances a whole-tick age and
 * clears everything after the rest period. The AFTER_ENTITIES stage renders at that age plus the
 * partial tick. Only one prop exists at a time, so a new spawn replaces the current one and
 * restarts its age.
 */
package com.sysaro.mod.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class StandArrowFallingRenderer {
    /**
     * Motion constants are in blocks and ticks: upward speed per tick, downward acceleration per
     * tick squared, launch and rest heights above the feet, and the ticks the prop stays after
     * landing.
     */
    private static final double INITIAL_VERTICAL_VELOCITY = 0.105D;
    private static final double GRAVITY_PER_TICK_SQUARED = 0.038D;
    private static final double START_HEIGHT = 1.28D;
    private static final double GROUND_HEIGHT = 0.12D;
    private static final int GROUND_REMAIN_TICKS = 200;

    private static boolean active;
    private static ItemStack arrowStack = ItemStack.f_41583_;
    private static Vec3 lockedFeetPosition = Vec3.f_82478_;
    private static float lockedYaw;
    private static int ageTicks;
    private static double impactAgeTicks;

    private StandArrowFallingRenderer() {
    }

    public static void spawn(ItemStack sourceStack, Vec3 feetPosition, float playerYaw) {
        if (sourceStack == null || sourceStack.m_41619_() || feetPosition == null) {
            return;
        }
        // Keeps a one-item copy, so later changes to the caller's stack do not alter what is
        // drawn.
        arrowStack = sourceStack.m_41777_();
        arrowStack.m_41764_(1);
        lockedFeetPosition = feetPosition;
        lockedYaw = playerYaw;
        ageTicks = 0;
        // With a drop of 1.28 - 0.12 = 1.16 blocks, the impact age comes to about 11.05 ticks.
        impactAgeTicks = solveImpactAge(START_HEIGHT - GROUND_HEIGHT);
        active = true;
    }

    public static boolean isActive() {
        return active && !arrowStack.m_41619_();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !active) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Leaving the world or losing the local player drops the prop instead of carrying it over.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            clear();
            return;
        }
        ageTicks++;
        // This is the impact age rounded up plus the rest ticks; for a normal spawn that is 12 +
        // 200 = 212, so the prop is cleared when the age reaches 213.
        int finalAge = Mth.m_14165_(impactAgeTicks) + GROUND_REMAIN_TICKS;
        if (ageTicks > finalAge) {
            clear();
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        if (!isActive()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        if (minecraft.f_91073_ == null || player == null) {
            return;
        }

        renderFallingArrow(event, player, arrowStack, ageTicks + event.getPartialTick());
    }

    private static void renderFallingArrow(RenderLevelStageEvent event, Player player, ItemStack stack, float age) {
        Minecraft minecraft = Minecraft.m_91087_();
        float yawRadians = lockedYaw * ((float) Math.PI / 180F);
        // Turns the yaw in degrees into horizontal unit vectors; at yaw 0, forward is +Z and right
        // is -X.
        Vec3 forward = new Vec3(-Mth.m_14031_(yawRadians), 0.0D, Mth.m_14089_(yawRadians)).m_82541_();
        Vec3 right = new Vec3(-Mth.m_14089_(yawRadians), 0.0D, -Mth.m_14031_(yawRadians)).m_82541_();
        Vec3 start = lockedFeetPosition.m_82549_(forward.m_82490_(0.28D)).m_82549_(right.m_82490_(0.42D)).m_82520_(0.0D, START_HEIGHT, 0.0D);
        Vec3 horizontalVelocity = forward.m_82490_(0.030D).m_82549_(right.m_82490_(0.120D));
        double groundY = lockedFeetPosition.f_82480_ + GROUND_HEIGHT;
        Vec3 position;
        float impactBlend;
        // Up to the impact age, the path follows y = v t - g t²/2 plus constant horizontal drift.
        if (age <= impactAgeTicks) {
            double airAge = age;
            position = start.m_82549_(horizontalVelocity.m_82490_(airAge))
                    .m_82520_(0.0D, INITIAL_VERTICAL_VELOCITY * airAge - 0.5D * GRAVITY_PER_TICK_SQUARED * airAge * airAge, 0.0D);
            impactBlend = 0.0F;
        } else {
            double postImpact = age - impactAgeTicks;
            // The landing spot is the drift at impact age with Y pinned to groundY, which equals
            // the airborne height at that moment, so the two phases join without a jump.
            Vec3 impactPosition = start.m_82549_(horizontalVelocity.m_82490_(impactAgeTicks))
                    .m_193103_(Direction.Axis.Y, groundY);
            // The slide grows quickly and then levels off: (1 - e^(-0.3t)) / 0.3 tends to about
            // 3.33, so the total slide approaches 0.26 × 3.33 ≈ 0.87 ticks' worth of horizontal
            // drift.
            double slideDistance = (1.0D - Math.exp(-0.30D * postImpact)) / 0.30D;
            Vec3 slide = horizontalVelocity.m_82490_(0.26D * slideDistance);
            double bounce = Math.abs(Math.sin(postImpact * 0.88D)) * 0.115D * Math.exp(-0.30D * postImpact);
            position = impactPosition.m_82549_(slide).m_82520_(0.0D, bounce, 0.0D);
            // Eases from 0 to 1 over the first 8 ticks after impact, blending spin and tilt from
            // their airborne values into the resting pose.
            impactBlend = smoothStep((float) Mth.m_14008_(postImpact / 8.0D, 0.0D, 1.0D));
        }

        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        // The stage's pose stack is relative to the camera, so the world position is offset by the
        // camera position.
        poseStack.m_85837_(position.f_82479_ - cameraPosition.f_82479_, position.f_82480_ - cameraPosition.f_82480_, position.f_82481_ - cameraPosition.f_82481_);

        // In flight, spin grows by 43 degrees per tick and roll by 13; after landing they blend
        // toward a slower spin and a fixed 88-degree roll.
        float airSpin = age * 43.0F;
        float settleSpin = Mth.m_14179_(impactBlend, airSpin, airSpin * 0.35F + 112.0F);
        float roll = Mth.m_14179_(impactBlend, 18.0F + age * 13.0F, 88.0F);
        float pitch = Mth.m_14179_(impactBlend, -lockedYaw + 90.0F, 18.0F);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-lockedYaw + 180.0F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(roll));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(pitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(settleSpin));

        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        int packedLight = getPackedLight(player, position);
        minecraft.m_91291_().m_269128_(stack, ItemDisplayContext.FIXED, packedLight, OverlayTexture.f_118083_, poseStack, buffers, player.m_9236_(), player.m_19879_());
        buffers.m_109911_();

        poseStack.m_85849_();
    }

    /**
     * This is the positive root of g t²/2 - v t - h = 0, the time at which the path has dropped h
     * blocks below its start; a negative height counts as zero.
     */
    private static double solveImpactAge(double height) {
        double discriminant = INITIAL_VERTICAL_VELOCITY * INITIAL_VERTICAL_VELOCITY
                + 2.0D * GRAVITY_PER_TICK_SQUARED * Math.max(0.0D, height);
        return (INITIAL_VERTICAL_VELOCITY + Math.sqrt(discriminant)) / GRAVITY_PER_TICK_SQUARED;
    }

    private static int getPackedLight(Player player, Vec3 position) {
        BlockPos blockPos = BlockPos.m_274446_(position);
        int block = player.m_9236_().m_45517_(LightLayer.BLOCK, blockPos);
        int sky = player.m_9236_().m_45517_(LightLayer.SKY, blockPos);
        // Block light gets +3, capped at 15, so block light 0 yields 3 and 12 or more yields 15;
        // sky light passes through unchanged.
        return LightTexture.m_109885_(Mth.m_14045_(block + 3, 0, 15), sky);
    }

    /**
     * Applies the cubic 3x² - 2x³ to the clamped input; 0.5 maps to 0.5 and 0.25 maps to 0.15625.
     */
    private static float smoothStep(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    private static void clear() {
        active = false;
        arrowStack = ItemStack.f_41583_;
        lockedFeetPosition = Vec3.f_82478_;
        lockedYaw = 0.0F;
        ageTicks = 0;
        impactAgeTicks = 0.0D;
    }
}
