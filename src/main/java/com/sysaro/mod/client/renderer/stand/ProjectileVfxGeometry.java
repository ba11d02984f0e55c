/*
 * Builds flat, untextured coloured shapes for projectile effects straight into a vertex buffer.
 * ring lays quads around a circle in the local XY plane, and streak lays one tapered quad along
 * +Z. Both take the current pose matrix from the caller's PoseStack, so callers position and
 * rotate the shape before calling. Every quad is sent twice with its corners reversed, so the
 * shape shows from both sides.
 */
package com.sysaro.mod.client.renderer.stand;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class ProjectileVfxGeometry {
    private ProjectileVfxGeometry() {
    }

    /**
     * The ring spans radius ± thickness, is rotated by angle radians, and is built from 28 quads,
     * each drawn front and back.
     */
    static void ring(PoseStack poseStack, MultiBufferSource buffers, float radius, float thickness, float angle,
                     float red, float green, float blue, float alpha) {
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        // Twenty-eight segments make each step 2π/28, about 0.224 rad.
        int segments = 28;
        for (int i = 0; i < segments; i++) {
            float a0 = angle + 6.2831855F * i / segments;
            float a1 = angle + 6.2831855F * (i + 1) / segments;
            Vec3 outer0 = point(a0, radius + thickness);
            Vec3 outer1 = point(a1, radius + thickness);
            // The inner radius never drops below 0.001; for example radius 0.01 with thickness
            // 0.02 gives an inner radius of 0.001 rather than -0.01.
            Vec3 inner1 = point(a1, Math.max(0.001F, radius - thickness));
            Vec3 inner0 = point(a0, Math.max(0.001F, radius - thickness));
            quad(pose, consumer, outer0, outer1, inner1, inner0, red, green, blue, alpha);
            quad(pose, consumer, inner0, inner1, outer1, outer0, red, green, blue, alpha);
        }
    }

    /**
     * Tapered quad in the XZ plane, 2·halfWidth wide at z = 0.02 and narrowing to 0.3·halfWidth at
     * z = length; for halfWidth 0.1 the tip is 0.03 wide.
     */
    static void streak(PoseStack poseStack, MultiBufferSource buffers, float length, float halfWidth,
                       float red, float green, float blue, float alpha) {
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Vec3 a = new Vec3(-halfWidth, 0.0D, 0.02D);
        Vec3 b = new Vec3(halfWidth, 0.0D, 0.02D);
        Vec3 c = new Vec3(halfWidth * 0.15D, 0.0D, length);
        Vec3 d = new Vec3(-halfWidth * 0.15D, 0.0D, length);
        quad(pose, consumer, a, b, c, d, red, green, blue, alpha);
        quad(pose, consumer, d, c, b, a, red, green, blue, alpha);
    }

    private static Vec3 point(float angle, float radius) {
        // Point on the z = 0 plane: x is m_14089_ of the angle and y is m_14031_ of the angle,
        // each times the radius.
        return new Vec3(Mth.m_14089_(angle) * radius, Mth.m_14031_(angle) * radius, 0.0D);
    }

    /**
     * Emits four vertices in the order given, so the argument order decides which way the quad
     * faces.
     */
    private static void quad(Matrix4f pose, VertexConsumer consumer, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float red, float green, float blue, float alpha) {
        vertex(pose, consumer, a, red, green, blue, alpha);
        vertex(pose, consumer, b, red, green, blue, alpha);
        vertex(pose, consumer, c, red, green, blue, alpha);
        vertex(pose, consumer, d, red, green, blue, alpha);
    }

    private static void vertex(Matrix4f pose, VertexConsumer consumer, Vec3 point,
                               float red, float green, float blue, float alpha) {
        // Each vertex carries only a position transformed by pose and an RGBA colour before
        // m_5752_ closes it; no texture, light or normal is written.
        consumer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(red, green, blue, alpha)
                .m_5752_();
    }
}
