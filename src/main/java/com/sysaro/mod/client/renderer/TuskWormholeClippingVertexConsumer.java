/*
 * Takes vertices through the fluent consumer calls, stores each one's attributes in a
 * BufferedVertex, and commits it when the vertex is ended. Every fourth committed vertex completes
 * a quad, which is clipped against the plane and written to the delegate. Vertices with a signed
 * distance of at least -CLIP_EPSILON are kept. A partly cut quad becomes a polygon of three to
 * five vertices, which is split into triangles and sent to the delegate as quads with a repeated
 * last vertex. When a radius is set, quads whose centre lies outside the radius, measured across
 * the plane, pass through uncut. The default colour is held here rather than on the delegate,
 * because emit always supplies an explicit colour.
 */
package com.sysaro.mod.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Buffers quads and clips them against a plane, optionally only within a radius
 * around the plane point, before passing them to the delegate consumer.
 */
public final class TuskWormholeClippingVertexConsumer implements VertexConsumer {
    /**
     * Vertices lying on the plane, or just behind it within this tolerance, count as kept, so
     * quads touching the plane are not cut into slivers.
     */
    private static final double CLIP_EPSILON = 1.0e-4;

    private final VertexConsumer delegate;
    private final Vec3 planePoint;
    private final Vec3 planeNormal;
    private final double clipRadius;
    /**
     * Holds the committed vertices of the quad in progress; it is emptied after each fourth vertex
     * is handled.
     */
    private final List<BufferedVertex> quad = new ArrayList<>(4);

    /**
     * This is null between ending one vertex and starting the next, so attribute calls made then
     * are silently dropped.
     */
    private BufferedVertex current;
    private boolean hasDefaultColor;
    private int defaultRed = 255;
    private int defaultGreen = 255;
    private int defaultBlue = 255;
    private int defaultAlpha = 255;

    public TuskWormholeClippingVertexConsumer(VertexConsumer delegate, Vec3 planePoint, Vec3 planeNormal) {
        this(delegate, planePoint, planeNormal, 0.0);
    }

    public TuskWormholeClippingVertexConsumer(VertexConsumer delegate, Vec3 planePoint, Vec3 planeNormal, double clipRadius) {
        this.delegate = delegate;
        this.planePoint = planePoint;
        // A unit normal makes signedDistance a true distance and keeps the in-plane projection
        // correct.
        this.planeNormal = planeNormal.m_82541_();
        // A radius of zero or less means every quad is clipped, wherever it lies on the plane.
        this.clipRadius = Math.max(0.0, clipRadius);
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        this.current = new BufferedVertex();
        this.current.x = x;
        this.current.y = y;
        this.current.z = z;
        // The default colour is copied into each new vertex; a later colour call on that vertex
        // replaces it.
        if (this.hasDefaultColor) {
            this.current.red = this.defaultRed;
            this.current.green = this.defaultGreen;
            this.current.blue = this.defaultBlue;
            this.current.alpha = this.defaultAlpha;
            this.current.hasColor = true;
        }
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        if (this.current != null) {
            this.current.red = red;
            this.current.green = green;
            this.current.blue = blue;
            this.current.alpha = alpha;
            this.current.hasColor = true;
        }
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        if (this.current != null) {
            this.current.u = u;
            this.current.v = v;
        }
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        if (this.current != null) {
            this.current.overlayU = u;
            this.current.overlayV = v;
        }
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        if (this.current != null) {
            this.current.lightU = u;
            this.current.lightV = v;
        }
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        if (this.current != null) {
            this.current.normalX = x;
            this.current.normalY = y;
            this.current.normalZ = z;
        }
        return this;
    }

    @Override
    public void m_5752_() {
        if (this.current == null) return;
        // A vertex that never received a colour is emitted as opaque white.
        if (!this.current.hasColor) {
            this.current.red = 255;
            this.current.green = 255;
            this.current.blue = 255;
            this.current.alpha = 255;
        }

        this.quad.add(this.current);
        this.current = null;

        // Fewer than four pending vertices stay buffered until the fourth arrives, so input must
        // come in whole quads.
        if (this.quad.size() == 4) {
            clipAndEmitQuad();
            this.quad.clear();
        }
    }

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
        // Kept here only: emit gives each vertex an explicit colour, which a buffer with a default
        // colour set refuses.
        this.hasDefaultColor = true;
        this.defaultRed = red;
        this.defaultGreen = green;
        this.defaultBlue = blue;
        this.defaultAlpha = alpha;
    }

    @Override
    public void m_141991_() {
        // Clears the default kept here and also forwards the unset call to the delegate.
        this.hasDefaultColor = false;
        this.delegate.m_141991_();
    }

    private void clipAndEmitQuad() {
        // Outside the radius the quad is emitted unchanged, even if part of it lies behind the
        // plane.
        if (this.clipRadius > 0.0 && !isQuadInsideClipRadius()) {
            for (BufferedVertex vertex : quad) {
                emit(vertex);
            }
            return;
        }

        boolean allInside = true;
        boolean anyInside = false;
        for (BufferedVertex vertex : this.quad) {
            boolean inside = signedDistance(vertex) >= -CLIP_EPSILON;
            allInside &= inside;
            anyInside |= inside;
        }

        if (allInside) {
            for (BufferedVertex vertex : this.quad) {
                emit(vertex);
            }
            return;
        }

        // A quad entirely behind the plane produces no output.
        if (!anyInside) {
            return;
        }

        // Clips against a single plane, walking each edge from the previous vertex to the current
        // one. Cutting a single corner from a quad yields at most five vertices: one vertex behind
        // gives 5, two adjacent vertices behind give 4, and three behind give 3.
        List<BufferedVertex> clipped = new ArrayList<>(5);
        // Starting from the last vertex makes the first edge wrap around, from vertex 3 to vertex
        // 0.
        BufferedVertex previous = this.quad.get(this.quad.size() - 1);
        double previousDistance = signedDistance(previous);
        boolean previousInside = previousDistance >= -CLIP_EPSILON;

        for (BufferedVertex currentVertex : this.quad) {
            double currentDistance = signedDistance(currentVertex);
            boolean currentInside = currentDistance >= -CLIP_EPSILON;

            if (previousInside != currentInside) {
                double denominator = previousDistance - currentDistance;
                // t is the point along the edge where the distance reaches zero. For example, a
                // previous distance of 0.2 and a current distance of -0.6 give t = 0.25. The clamp
                // matters because of the tolerance: a previous distance of -0.00005 (counted
                // inside) and a current distance of -0.5 give a small negative t, which becomes 0.
                // A near-zero denominator falls back to the midpoint.
                double t = Math.abs(denominator) <= 1.0e-9 ? 0.5 : previousDistance / denominator;
                clipped.add(BufferedVertex.lerp(previous, currentVertex, clamp01(t)));
            }

            if (currentInside) {
                clipped.add(currentVertex);
            }

            previous = currentVertex;
            previousDistance = currentDistance;
            previousInside = currentInside;
        }

        // Fewer than three vertices cannot form a triangle, so nothing is emitted.
        if (clipped.size() < 3) {
            return;
        }

        // Fan triangulation from the first vertex turns n vertices into n - 2 triangles. A
        // pentagon gives 3 triangles, or 12 emitted vertices.
        BufferedVertex first = clipped.get(0);
        for (int i = 1; i < clipped.size() - 1; i++) {
            BufferedVertex second = clipped.get(i);
            BufferedVertex third = clipped.get(i + 1);
            emit(first);
            emit(second);
            emit(third);
            emit(third); // repeat the last vertex so each triangle fills a whole quad.
        }
    }

    /**
     * Averages the four corners, removes the component along the normal, and compares the squared
     * in-plane distance with the squared radius. For example, an in-plane offset of (0.6, 0.8, 0)
     * with radius 1 gives 1.0 ≤ 1, so the quad counts as inside.
     */
    private boolean isQuadInsideClipRadius() {
        double centerX = 0.0;
        double centerY = 0.0;
        double centerZ = 0.0;

        for (BufferedVertex vertex : quad) {
            centerX += vertex.x;
            centerY += vertex.y;
            centerZ += vertex.z;
        }

        double inverseCount = 1.0 / (double) quad.size();
        Vec3 center = new Vec3(centerX * inverseCount, centerY * inverseCount, centerZ * inverseCount);
        Vec3 rel = center.m_82546_(planePoint);
        Vec3 inPlane = rel.m_82546_(planeNormal.m_82490_(rel.m_82526_(planeNormal)));
        return inPlane.m_82556_() <= clipRadius * clipRadius;
    }

    /**
     * This is the dot product of the offset from the plane point with the unit normal; it is
     * positive on the side the normal points to.
     */
    private double signedDistance(BufferedVertex vertex) {
        double dx = vertex.x - planePoint.f_82479_;
        double dy = vertex.y - planePoint.f_82480_;
        double dz = vertex.z - planePoint.f_82481_;
        return dx * planeNormal.f_82479_ + dy * planeNormal.f_82480_ + dz * planeNormal.f_82481_;
    }

    /**
     * Every vertex is written with the full attribute chain, including an explicit colour.
     */
    private void emit(BufferedVertex vertex) {
        this.delegate.m_5483_(vertex.x, vertex.y, vertex.z)
                .m_6122_(vertex.red, vertex.green, vertex.blue, vertex.alpha)
                .m_7421_(vertex.u, vertex.v)
                .m_7122_(vertex.overlayU, vertex.overlayV)
                .m_7120_(vertex.lightU, vertex.lightV)
                .m_5601_(vertex.normalX, vertex.normalY, vertex.normalZ)
                .m_5752_();
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static final class BufferedVertex {
        private double x;
        private double y;
        private double z;
        private int red;
        private int green;
        private int blue;
        private int alpha;
        private float u;
        private float v;
        private int overlayU;
        private int overlayV;
        private int lightU;
        private int lightV;
        private float normalX;
        private float normalY;
        private float normalZ;
        private boolean hasColor;

        /**
         * Positions and normals are interpolated in double precision, UVs in float, and colour,
         * overlay and light channels are rounded to whole integers. The result is always marked as
         * coloured.
         */
        private static BufferedVertex lerp(BufferedVertex a, BufferedVertex b, double t) {
            float ft = (float) t;
            BufferedVertex result = new BufferedVertex();
            result.x = mix(a.x, b.x, t);
            result.y = mix(a.y, b.y, t);
            result.z = mix(a.z, b.z, t);
            result.red = mix(a.red, b.red, t);
            result.green = mix(a.green, b.green, t);
            result.blue = mix(a.blue, b.blue, t);
            result.alpha = mix(a.alpha, b.alpha, t);
            result.u = mix(a.u, b.u, ft);
            result.v = mix(a.v, b.v, ft);
            result.overlayU = mix(a.overlayU, b.overlayU, t);
            result.overlayV = mix(a.overlayV, b.overlayV, t);
            result.lightU = mix(a.lightU, b.lightU, t);
            result.lightV = mix(a.lightV, b.lightV, t);

            Vec3 normal = new Vec3(
                    mix(a.normalX, b.normalX, t),
                    mix(a.normalY, b.normalY, t),
                    mix(a.normalZ, b.normalZ, t)
            );
            // Opposite normals can average to almost nothing; such a normal is kept as is instead
            // of being normalized.
            if (normal.m_82556_() > 1.0e-8) {
                normal = normal.m_82541_();
            }
            result.normalX = (float) normal.f_82479_;
            result.normalY = (float) normal.f_82480_;
            result.normalZ = (float) normal.f_82481_;
            result.hasColor = true;
            return result;
        }

        private static double mix(double a, double b, double t) {
            return a + (b - a) * t;
        }

        private static float mix(float a, float b, float t) {
            return a + (b - a) * t;
        }

        private static int mix(int a, int b, double t) {
            return (int) Math.round(a + (b - a) * t);
        }
    }
}
