/*
 * Spins the local player's held steel ball while a spin charge is active and draws glowing
 * elliptical ring bands around it, styled by the current charge band. The calls must come in order
 * for each item render: beginHeldBallRender decides through per-thread state whether this render
 * is the local player's ball in a hand context. Then beginHeldBallModelTransform pushes a pose
 * that rotates the model about the ball pivot. After the model draws, finishHeldBallModelRender
 * pops that pose and draws the rings in the same model space, and endHeldBallRender clears the
 * per-thread state. In the overcharged band, both the ball and the rings get a small sideways
 * wobble, and the ring ends also jitter vertically.
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.client.spin.SpinClientData;
import com.sysaro.mod.registry.ModItems;
import com.sysaro.mod.spin.SpinBalance;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class SpinChargeClientEffects {
    /**
     * Model-space point (0.5, 0.421875, 0.5). The ball rotates about this point, and all rings are
     * centred on it.
     */
    private static final float BALL_PIVOT_X = 0.5F;
    private static final float BALL_PIVOT_Y = 0.421875F;
    private static final float BALL_PIVOT_Z = 0.5F;

    /**
     * Holds the display context while the current render qualifies for the effect and is null
     * otherwise. Being thread-local, it only affects the thread that set it.
     */
    private static final ThreadLocal<ItemDisplayContext> LOCAL_HELD_BALL_RENDER = new ThreadLocal<>();
    /**
     * Set only when beginHeldBallModelTransform has pushed a pose, so finishHeldBallModelRender
     * pops exactly once and never pops a pose it did not push.
     */
    private static final ThreadLocal<Boolean> BALL_TRANSFORM_PUSHED = ThreadLocal.withInitial(() -> false);

    private SpinChargeClientEffects() {}

    /**
     * The effect applies only when the entity is the local player, the stack is a steel ball, the
     * context is a first- or third-person hand, and a charge is in progress. Any other render
     * clears the context, so state from an earlier item cannot leak into this one. The pushed flag
     * is always reset.
     */
    public static void beginHeldBallRender(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext) {
        Minecraft minecraft = Minecraft.m_91087_();
        boolean localHeldBall = minecraft.f_91074_ != null
                && entity == minecraft.f_91074_
                && stack.m_150930_(ModItems.STEEL_BALL.get())
                && isHandDisplay(displayContext)
                && SpinClientData.isCharging();

        if (localHeldBall) {
            LOCAL_HELD_BALL_RENDER.set(displayContext);
        } else {
            LOCAL_HELD_BALL_RENDER.remove();
        }

        BALL_TRANSFORM_PUSHED.set(false);
    }

    /**
     * Removes both thread-local values; this is meant to run after finishHeldBallModelRender for
     * the same item.
     */
    public static void endHeldBallRender() {
        LOCAL_HELD_BALL_RENDER.remove();
        BALL_TRANSFORM_PUSHED.remove();
    }

    /**
     * The rotation angle is the charge age multiplied by degrees per tick. For example, 10 charge
     * ticks plus a partial tick of 0.5 gives an age of 10.5, which in the optimal band at 28
     * degrees per tick gives 294 degrees. The wobble is applied before the pivot translations, so
     * it shifts the whole spinning ball along X instead of moving the pivot.
     */
    public static void beginHeldBallModelTransform(PoseStack poseStack) {
        if (LOCAL_HELD_BALL_RENDER.get() == null || !SpinClientData.isCharging()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }

        float age = chargeAge(minecraft);
        float degreesPerTick = ballDegreesPerTick();

        poseStack.m_85836_();
        // The flag is set immediately after the push so that the later pop in
        // finishHeldBallModelRender always matches it.
        BALL_TRANSFORM_PUSHED.set(true);
        if (SpinClientData.getChargeBand() == SpinBalance.ChargeBand.OVERCHARGED) {
            poseStack.m_252880_(overchargeWobble(age), 0.0F, 0.0F);
        }
        // Spin the ball model around its own centre
        poseStack.m_252880_(BALL_PIVOT_X, BALL_PIVOT_Y, BALL_PIVOT_Z);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(age * degreesPerTick));
        poseStack.m_252880_(-BALL_PIVOT_X, -BALL_PIVOT_Y, -BALL_PIVOT_Z);
    }

    /**
     * Pops the spin transform first, so the rings are not rotated with the ball. The same wobble
     * is then reapplied in a fresh push, so rings and ball shake together. Rings are drawn only
     * when the model transform was pushed and a charge is still in progress.
     */
    public static void finishHeldBallModelRender(PoseStack poseStack, MultiBufferSource bufferSource) {
        if (!BALL_TRANSFORM_PUSHED.get()) {
            return;
        }

        poseStack.m_85849_();
        BALL_TRANSFORM_PUSHED.set(false);

        ItemDisplayContext displayContext = LOCAL_HELD_BALL_RENDER.get();
        if (displayContext == null || !SpinClientData.isCharging()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        float age = chargeAge(minecraft);

        poseStack.m_85836_();
        if (SpinClientData.getChargeBand() == SpinBalance.ChargeBand.OVERCHARGED) {
            poseStack.m_252880_(overchargeWobble(age), 0.0F, 0.0F);
        }

        Matrix4f pose = poseStack.m_85850_().m_252922_();
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_286086_());
        Vec3 center = new Vec3(BALL_PIVOT_X, BALL_PIVOT_Y, BALL_PIVOT_Z);
        // When displayContext.m_269069_() is true, the rings' horizontal axis is Z instead of X.
        // The vertical axis is always Y.
        Vec3 ringHorizontal = displayContext.m_269069_() ? new Vec3(0.0D, 0.0D, 1.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 ringVertical = new Vec3(0.0D, 1.0D, 0.0D);

        switch (SpinClientData.getChargeBand()) {
            case WEAK -> renderWeak(pose, consumer, center, ringHorizontal, ringVertical, age);
            case OPTIMAL -> renderOptimal(pose, consumer, center, ringHorizontal, ringVertical, age);
            case OVERCHARGED -> renderOvercharged(pose, consumer, center, ringHorizontal, ringVertical, age);
            default -> {
            }
        }
        poseStack.m_85849_();
    }

    private static boolean isHandDisplay(ItemDisplayContext displayContext) {
        return displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
    }

    /**
     * Charge ticks plus the partial tick clamped to the range 0 to 1, giving a smooth age that
     * increases by 1 per tick.
     */
    private static float chargeAge(Minecraft minecraft) {
        return SpinClientData.getChargeTicks() + Mth.m_14036_(minecraft.m_91296_(), 0.0F, 1.0F);
    }

    /**
     * The weak band spins slowly at 3 degrees per tick. The optimal and overcharged bands share 28
     * degrees per tick, which matches the highlight speed in renderGoldenRings.
     */
    private static float ballDegreesPerTick() {
        return switch (SpinClientData.getChargeBand()) {
            case WEAK -> 3.0F;
            case OPTIMAL, OVERCHARGED -> 28.0F;
        };
    }

    /**
     * Offset along X of at most 0.006 model units, oscillating with a period of about 2π/0.72, or
     * roughly 8.7 ticks of age.
     */
    private static float overchargeWobble(float age) {
        return Mth.m_14031_(age * 0.72F) * 0.006F;
    }

    /**
     * Because the loop steps by 2, only ring values -1 and +1 run, giving two rings offset 0.032
     * above and below the centre. Each ring is a faint full ellipse plus a brighter 1.18-radian
     * arc that moves at 3 degrees per tick. The factor 0.017453292 converts degrees to radians,
     * and the two arcs are offset from each other by 0.38 radians either way.
     */
    private static void renderWeak(Matrix4f pose, VertexConsumer consumer, Vec3 center, Vec3 right, Vec3 up, float age) {
        float phase = age * 3.0F * 0.017453292F;
        for (int ring = -1; ring <= 1; ring += 2) {
            Vec3 ringCenter = center.m_82549_(up.m_82490_(ring * 0.032D));
            renderEllipseArc(pose, consumer, ringCenter, right, up, 0.096F, 0.048F, 0.0025F, 0.0F, 6.2831855F, 42,
                    age, 0.0F, 0.57F, 1.0F, 0.25F, 0.43F);
            renderEllipseArc(pose, consumer, ringCenter, right, up, 0.096F, 0.048F, 0.0035F, phase + ring * 0.38F,
                    phase + ring * 0.38F + 1.18F, 12, age, 0.0F, 0.72F, 1.0F, 0.38F, 0.86F);
        }
    }

    /**
     * Differs from renderOvercharged only in having zero endpoint jitter.
     */
    private static void renderOptimal(Matrix4f pose, VertexConsumer consumer, Vec3 center, Vec3 right, Vec3 up, float age) {
        renderCenterGlow(pose, consumer, center, right, up);
        renderGoldenRings(pose, consumer, center, right, up, age, 0.0F);
    }

    /**
     * Same drawing as the optimal band but with 0.005 of vertical jitter at the ring ends.
     */
    private static void renderOvercharged(Matrix4f pose, VertexConsumer consumer, Vec3 center, Vec3 right, Vec3 up, float age) {
        renderCenterGlow(pose, consumer, center, right, up);
        renderGoldenRings(pose, consumer, center, right, up, age, 0.005F);
    }

    /**
     * Draws three rings at -0.046, 0 and +0.046 along the up axis. Each ring's highlight arc
     * starts 0.46 radians after the previous ring's, and all arcs advance at 28 degrees per tick,
     * in step with the ball's spin.
     */
    private static void renderGoldenRings(Matrix4f pose, VertexConsumer consumer, Vec3 center, Vec3 right, Vec3 up, float age, float endpointJitter) {
        float phase = age * 28.0F * 0.017453292F;
        for (int ring = -1; ring <= 1; ring++) {
            Vec3 ringCenter = center.m_82549_(up.m_82490_(ring * 0.046D));
            renderEllipseArc(pose, consumer, ringCenter, right, up, 0.105F, 0.050F, 0.003F, 0.0F, 6.2831855F, 48,
                    age, endpointJitter, 1.0F, 0.72F, 0.08F, 0.78F);
            renderEllipseArc(pose, consumer, ringCenter, right, up, 0.105F, 0.050F, 0.0042F, phase + ring * 0.46F,
                    phase + ring * 0.46F + 1.1F, 14, age, endpointJitter, 1.0F, 0.94F, 0.44F, 0.98F);
        }
    }

    /**
     * A circle of radius 0.068 and half-thickness 0.010 drawn with an alpha of 0.14. Its age is
     * passed as 0 and its jitter as 0, so it never shakes.
     */
    private static void renderCenterGlow(Matrix4f pose, VertexConsumer consumer, Vec3 center, Vec3 right, Vec3 up) {
        renderEllipseArc(pose, consumer, center, right, up, 0.068F, 0.068F, 0.010F, 0.0F, 6.2831855F, 28, 0.0F,
                0.0F, 1.0F, 0.84F, 0.30F, 0.14F);
    }

    // Draws a thick elliptical band between startAngle and endAngle as a strip of double-sided quads
    private static void renderEllipseArc(
            Matrix4f pose,
            VertexConsumer consumer,
            Vec3 center,
            Vec3 right,
            Vec3 up,
            float horizontalRadius,
            float verticalRadius,
            float halfThickness,
            float startAngle,
            float endAngle,
            int segments,
            float age,
            float endpointJitter,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // At least one segment is always drawn. Each segment spans an equal fraction of the angle
        // range, from radius plus halfThickness outward to radius minus halfThickness inward, with
        // the inner radius clamped to at least 0.001. For example, the weak ring's outer ellipse
        // is 0.0985 by 0.0505 and its inner ellipse is 0.0935 by 0.0455, with 42 segments of about
        // 0.15 radians each.
        int count = Math.max(1, segments);
        for (int segment = 0; segment < count; segment++) {
            float t0 = (float) segment / (float) count;
            float t1 = (float) (segment + 1) / (float) count;
            float angle0 = Mth.m_14179_(t0, startAngle, endAngle);
            float angle1 = Mth.m_14179_(t1, startAngle, endAngle);
            Vec3 outer0 = ellipsePoint(center, right, up, angle0, horizontalRadius + halfThickness, verticalRadius + halfThickness, age, endpointJitter);
            Vec3 outer1 = ellipsePoint(center, right, up, angle1, horizontalRadius + halfThickness, verticalRadius + halfThickness, age, endpointJitter);
            Vec3 inner1 = ellipsePoint(center, right, up, angle1, Math.max(0.001F, horizontalRadius - halfThickness), Math.max(0.001F, verticalRadius - halfThickness), age, endpointJitter);
            Vec3 inner0 = ellipsePoint(center, right, up, angle0, Math.max(0.001F, horizontalRadius - halfThickness), Math.max(0.001F, verticalRadius - halfThickness), age, endpointJitter);
            // The corners go around the segment outer0, outer1, inner1, inner0, so each quad is a
            // proper band piece rather than a crossed shape.
            quadDoubleSided(pose, consumer, outer0, outer1, inner1, inner0, red, green, blue, alpha);
        }
    }

    // Points near the horizontal ends of the ellipse are shaken vertically by endpointJitter
    private static Vec3 ellipsePoint(Vec3 center, Vec3 right, Vec3 up, float angle, float horizontalRadius, float verticalRadius, float age, float endpointJitter) {
        // The weight is zero until |cos| exceeds 0.64 and is squared after the clamp. For example,
        // |cos| = 0.82 gives (0.18/0.36)² = 0.25, and |cos| = 1 gives 1. The sign of the cosine
        // makes the two ends shake in opposite directions.
        float cosine = Mth.m_14089_(angle);
        float endpointWeight = Mth.m_14036_((Mth.m_14154_(cosine) - 0.64F) / 0.36F, 0.0F, 1.0F);
        endpointWeight *= endpointWeight;
        float endpointDirection = cosine < 0.0F ? -1.0F : 1.0F;
        float verticalShake = endpointJitter * endpointWeight * endpointDirection * Mth.m_14031_(age * 0.84F);
        return center
                .m_82549_(right.m_82490_(cosine * horizontalRadius))
                .m_82549_(up.m_82490_(Mth.m_14031_(angle) * verticalRadius + verticalShake));
    }

    /**
     * The same four corners are emitted a second time in reverse order, so the quad faces the
     * other way too and stays visible from both sides.
     */
    private static void quadDoubleSided(Matrix4f pose, VertexConsumer consumer, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float red, float green, float blue, float alpha) {
        quad(pose, consumer, a, b, c, d, red, green, blue, alpha);
        quad(pose, consumer, d, c, b, a, red, green, blue, alpha);
    }

    private static void quad(Matrix4f pose, VertexConsumer consumer, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float red, float green, float blue, float alpha) {
        vertex(pose, consumer, a, red, green, blue, alpha);
        vertex(pose, consumer, b, red, green, blue, alpha);
        vertex(pose, consumer, c, red, green, blue, alpha);
        vertex(pose, consumer, d, red, green, blue, alpha);
    }

    /**
     * The position is transformed by the current pose matrix and then coloured before the vertex
     * is ended.
     */
    private static void vertex(Matrix4f pose, VertexConsumer consumer, Vec3 point, float red, float green, float blue, float alpha) {
        consumer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(red, green, blue, alpha)
                .m_5752_();
    }
}
