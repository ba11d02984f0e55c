/*
 * Builds the Tusk Act 1 charge sphere out of colored quads pushed straight into a caller-supplied
 * vertex consumer. renderChargeSphere clamps the alpha and draws three layers in order: a dark
 * outer sphere, a core of nested shells whose color and radius are blended per shell, and a fixed
 * set of flat spots near the surface. Every quad goes through coloredOutwardQuad, which turns it
 * to face away from the pose origin, and then vertex, which writes only a transformed position and
 * a color. The class keeps no state beyond constant tables.
 */
package com.sysaro.mod.client.renderer.stand;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class TuskAct1SphereVfxGeometry {
    /**
     * Twelve bands of 15 degrees run from the bottom pole to the top, and 24 columns of 15 degrees
     * run around Y, so each sphere is 288 quads.
     */
    private static final int SPHERE_LATITUDE_SEGMENTS = 12;
    private static final int SPHERE_LONGITUDE_SEGMENTS = 24;
    /**
     * Number of nested spheres in the core; with the outer sphere, each call draws 15 full
     * spheres, or 4320 quads, before the spots.
     */
    private static final int SPHERE_GRADIENT_SHELLS = 14;
    /**
     * Each row is one spot: a direction x, y, z, normalized before use so its length does not
     * matter, then the half-width along the first tangent and the half-height along the second.
     * The first row gives a 0.052 by 0.042 patch.
     */
    private static final double[][] SPOTS = {
        {0.22D, 0.74D, 0.64D, 0.026D, 0.021D},
        {-0.38D, 0.57D, 0.72D, 0.018D, 0.018D},
        {0.61D, 0.31D, 0.68D, 0.034D, 0.027D},
        {-0.72D, 0.16D, 0.58D, 0.020D, 0.015D},
        {0.05D, -0.04D, 0.99D, 0.014D, 0.014D},
        {0.44D, -0.23D, 0.87D, 0.024D, 0.018D},
        {-0.51D, -0.35D, 0.78D, 0.032D, 0.023D},
        {0.75D, -0.48D, 0.45D, 0.017D, 0.014D},
        {-0.18D, -0.76D, 0.62D, 0.022D, 0.017D},
        {0.90D, 0.02D, 0.42D, 0.013D, 0.013D},
        {-0.86D, 0.43D, 0.27D, 0.015D, 0.012D},
        {0.28D, 0.91D, -0.31D, 0.019D, 0.015D},
        {-0.42D, -0.84D, -0.34D, 0.016D, 0.013D},
        {0.73D, 0.53D, -0.43D, 0.025D, 0.019D}
    };

    private TuskAct1SphereVfxGeometry() {}

    /**
     * Draws an outer sphere, a layered gradient core and small surface spots.
     */
    public static void renderChargeSphere(PoseStack poseStack, VertexConsumer consumer, float alpha) {
        float clampedAlpha = Mth.m_14036_(alpha, 0.0F, 1.0F);

        // A nearly invisible charge draws nothing; otherwise the clamped alpha scales every layer
        // below.
        if (clampedAlpha <= 0.001F) {
            return;
        }

        Matrix4f pose = poseStack.m_85850_().m_252922_();

        // Layer order: the outer shell at radius 0.245, then the core shrinking from 0.222 to
        // 0.128, then spots at 0.2245, which puts them between the outer shell and the core's
        // largest shell.
        sphere(pose, consumer, 0.245F, 0.035F, 0.145F, 0.58F, clampedAlpha);
        radialGradientSphere(pose, consumer, 0.222F, 0.128F,
            new Color(0.085F, 0.255F, 0.720F, clampedAlpha * 0.99F),
            new Color(0.310F, 0.910F, 1.000F, clampedAlpha * 0.98F),
            new Color(0.985F, 1.000F, 1.000F, clampedAlpha * 0.97F));
        renderSpots(pose, consumer, 0.2245F, 0.025F, 0.120F, 0.500F, clampedAlpha);
    }

    private static void sphere(Matrix4f pose, VertexConsumer consumer, float radius,
            float red, float green, float blue, float alpha) {
        for (int latitude = 0; latitude < SPHERE_LATITUDE_SEGMENTS; latitude++) {
            // Theta runs from -pi/2 at the bottom pole to pi/2 at the top. In the first and last
            // bands two corners collapse onto a pole, so those quads are really triangles.
            double theta0 = -Math.PI / 2.0D + Math.PI * latitude / SPHERE_LATITUDE_SEGMENTS;
            double theta1 = -Math.PI / 2.0D + Math.PI * (latitude + 1) / SPHERE_LATITUDE_SEGMENTS;

            for (int longitude = 0; longitude < SPHERE_LONGITUDE_SEGMENTS; longitude++) {
                double phi0 = ((float) Math.PI * 2.0F) * longitude / SPHERE_LONGITUDE_SEGMENTS;
                double phi1 = ((float) Math.PI * 2.0F) * (longitude + 1) / SPHERE_LONGITUDE_SEGMENTS;
                Vec3 first = spherePoint(theta0, phi0, radius);
                Vec3 second = spherePoint(theta1, phi0, radius);
                Vec3 third = spherePoint(theta1, phi1, radius);
                Vec3 fourth = spherePoint(theta0, phi1, radius);
                coloredOutwardQuad(pose, consumer, first, second, third, fourth,
                    new Color(red, green, blue, alpha));
            }
        }
    }

    private static void radialGradientSphere(Matrix4f pose, VertexConsumer consumer,
            float outerRadius, float innerRadius, Color lightBlue, Color cyan, Color white) {
        for (int shell = 0; shell < SPHERE_GRADIENT_SHELLS; shell++) {
            // t goes from 0 to 1 across the shells, and the smoothstep ease packs the radii closer
            // together near both ends. Shell 6 gives t 0.4615, eased about 0.442, and radius 0.222
            // - 0.442 * 0.094, about 0.180, with a color 7 percent of the way from cyan to white.
            float t = shell / (float) (SPHERE_GRADIENT_SHELLS - 1);
            float eased = t * t * (3.0F - 2.0F * t);
            float radius = Mth.m_14179_(eased, outerRadius, innerRadius);
            Color color;
            // The cyan stop sits at t = 0.42, so the outer six shells (0 to 5) blend light blue
            // toward cyan and the rest blend cyan toward white; shell 13 is pure white at the
            // inner radius.
            if (t <= 0.42F) {
                color = Color.lerp(lightBlue, cyan, t / 0.42F);
            } else {
                color = Color.lerp(cyan, white, (t - 0.42F) / 0.58F);
            }
            sphere(pose, consumer, radius, color.red, color.green, color.blue, color.alpha);
        }
    }

    private static Vec3 spherePoint(double theta, double phi, double radius) {
        // Y comes from the latitude; ring is the radius of that latitude's circle in the XZ plane,
        // which is zero at the poles.
        double ring = Math.cos(theta) * radius;
        return new Vec3(Math.cos(phi) * ring, Math.sin(theta) * radius, Math.sin(phi) * ring);
    }

    private static void renderSpots(Matrix4f pose, VertexConsumer consumer, float radius,
            float red, float green, float blue, float alpha) {
        Color color = new Color(red, green, blue, alpha);

        for (double[] spot : SPOTS) {
            Vec3 normal = safeDirection(new Vec3(spot[0], spot[1], spot[2]));
            // Crossing with world up gives a tangent. A direction parallel to Y makes that cross
            // product near zero, so X is used instead.
            Vec3 tangentA = normal.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));

            if (tangentA.m_82556_() < 1.0E-6D) {
                tangentA = normal.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
            }

            tangentA = tangentA.m_82541_();
            // tangentB is perpendicular to both the direction and tangentA, so the spot is a flat
            // rectangle tangent to the sphere, centered at radius along the direction.
            Vec3 tangentB = normal.m_82537_(tangentA).m_82541_();
            Vec3 center = normal.m_82490_(radius);
            Vec3 first = center.m_82546_(tangentA.m_82490_(spot[3])).m_82546_(tangentB.m_82490_(spot[4]));
            Vec3 second = center.m_82549_(tangentA.m_82490_(spot[3])).m_82546_(tangentB.m_82490_(spot[4]));
            Vec3 third = center.m_82549_(tangentA.m_82490_(spot[3])).m_82549_(tangentB.m_82490_(spot[4]));
            Vec3 fourth = center.m_82546_(tangentA.m_82490_(spot[3])).m_82549_(tangentB.m_82490_(spot[4]));
            coloredOutwardQuad(pose, consumer, first, second, third, fourth, color);
        }
    }

    private static void coloredOutwardQuad(Matrix4f pose, VertexConsumer consumer, Vec3 first,
            Vec3 second, Vec3 third, Vec3 fourth, Color color) {
        // Swapping second and fourth reverses the winding whenever the face normal points toward
        // the origin, so quads keep facing away from the center. This relies on the geometry being
        // centered on the pose origin.
        if (!pointsOutward(first, second, third, fourth)) {
            Vec3 temp = second;
            second = fourth;
            fourth = temp;
        }

        gradientQuad(pose, consumer, first, second, third, fourth,
            color, color, color, color);
    }

    private static boolean pointsOutward(Vec3 first, Vec3 second, Vec3 third, Vec3 fourth) {
        Vec3 normal = second.m_82546_(first).m_82537_(third.m_82546_(first));
        Vec3 center = first.m_82549_(second).m_82549_(third).m_82549_(fourth).m_82490_(0.25D);
        // A zero normal, as at the top pole where second and third coincide, gives a dot product
        // of 0 and so counts as outward, leaving the order unchanged.
        return normal.m_82526_(center) >= 0.0D;
    }

    private static void gradientQuad(Matrix4f pose, VertexConsumer consumer, Vec3 first, Vec3 second,
            Vec3 third, Vec3 fourth, Color colorA, Color colorB, Color colorC, Color colorD) {
        vertex(pose, consumer, first, colorA);
        vertex(pose, consumer, second, colorB);
        vertex(pose, consumer, third, colorC);
        vertex(pose, consumer, fourth, colorD);
    }

    private static void vertex(Matrix4f pose, VertexConsumer consumer, Vec3 point, Color color) {
        // Transforms the point by the current pose, then sets the color and ends the vertex; no
        // texture coordinates, light or normal are written.
        consumer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
            .m_85950_(color.red, color.green, color.blue, color.alpha)
            .m_5752_();
    }

    private static Vec3 safeDirection(Vec3 direction) {
        // Null or near-zero input falls back to straight up instead of normalizing a zero-length
        // vector.
        if (direction == null || direction.m_82556_() < 1.0E-8D) {
            return new Vec3(0.0D, 1.0D, 0.0D);
        }

        return direction.m_82541_();
    }

    private record Color(float red, float green, float blue, float alpha) {
        private static Color lerp(Color from, Color to, float progress) {
            // Progress is clamped and alpha is blended like the other channels, so the core shells
            // fade from 0.99 to 0.97 of the caller's alpha.
            float t = Mth.m_14036_(progress, 0.0F, 1.0F);
            return new Color(
                Mth.m_14179_(t, from.red, to.red),
                Mth.m_14179_(t, from.green, to.green),
                Mth.m_14179_(t, from.blue, to.blue),
                Mth.m_14179_(t, from.alpha, to.alpha));
        }
    }
}
