/*
 * Keeps, for each client player in the road-roller sequence, a world-space frame at the face: a
 * center point, its offset from the player position, and forward, right and up directions taken
 * from the head model part while it renders. capture builds a RenderFrame that maps render space
 * back to world space through the inverse of the entity render matrix. It then applies the head
 * part's transform on the pose stack and converts a face point and three axes through that frame.
 * Results go into a static map keyed by player UUID, and any failed check removes the player's
 * entry instead of leaving an old one. getFresh hands out an entry only within 2 ticks of its
 * capture, while capture drops entries older than 20.
 */
package com.sysaro.mod.client.camera;

import com.sysaro.mod.client.event.RoadRollerClientMovement;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class RoadRollerFaceAnchor {
    /**
     * Face center in head-model pixels; point divides by 16, so this becomes 0.0, -0.25 and
     * -0.253125 units in head-local space.
     */
    private static final double FACE_CENTER_X_PIXELS = 0.0D;
    private static final double FACE_CENTER_Y_PIXELS = -4.0D;
    private static final double FACE_CENTER_Z_PIXELS = -4.05D;
    /**
     * Shared static state with no locking: capture writes it, getFresh reads and removes from it,
     * pruneStale trims it and clear empties it.
     */
    private static final Map<UUID, Anchor> ANCHORS = new HashMap<>();

    private RoadRollerFaceAnchor() {
    }

    /**
     * Only AbstractClientPlayer entities drawn with a PlayerModel and a non-null pose stack are
     * handled. renderPose must be positioned at the model's root transform when this is called,
     * because the head part's transform is applied on top of it.
     */
    public static void capture(LivingEntity entity, EntityModel<?> entityModel, PoseStack renderPose, float partialTick,
                               Matrix4f entityRenderPose, Vec3 entityWorldPosition) {
        if (!(entity instanceof AbstractClientPlayer player)) {
            return;
        }
        if (!(entityModel instanceof PlayerModel<?> playerModel) || renderPose == null) {
            return;
        }
        // Dropping the entry when the sequence is not running keeps getFresh from returning a
        // frame left over from an earlier sequence.
        if (!RoadRollerClientMovement.isSequenceActiveFor(player)) {
            ANCHORS.remove(player.m_20148_());
            return;
        }

        // With no world position passed in, the player's position at partialTick is used, and it
        // also becomes the base for centerOffset.
        Vec3 playerPosition = entityWorldPosition == null ? player.m_20318_(partialTick) : entityWorldPosition;
        RenderFrame renderFrame = RenderFrame.create(entityRenderPose, playerPosition);
        if (renderFrame == null || playerModel.f_102808_ == null) {
            ANCHORS.remove(player.m_20148_());
            return;
        }

        PartTransform head = capturePartTransform(renderPose, playerModel.f_102808_, renderFrame);
        Vec3 center = head.point(FACE_CENTER_X_PIXELS, FACE_CENTER_Y_PIXELS, FACE_CENTER_Z_PIXELS);
        // The head's local -Z, -X and -Y axes are taken as forward, right and up.
        Vec3 forward = head.direction(0.0D, 0.0D, -1.0D);
        Vec3 right = head.direction(-1.0D, 0.0D, 0.0D);
        Vec3 up = head.direction(0.0D, -1.0D, 0.0D);
        // 16.0 is a squared distance, so the face center must lie within 4 blocks of the player
        // position.
        if (!validPoint(center, playerPosition) || !validDirection(forward) || !validDirection(right) || !validDirection(up)) {
            ANCHORS.remove(player.m_20148_());
            return;
        }

        long gameTime = player.m_9236_().m_46467_();
        // Directions are normalized again before storing, and centerOffset is center minus
        // playerPosition.
        ANCHORS.put(player.m_20148_(), new Anchor(center, center.m_82546_(playerPosition), forward.m_82541_(), right.m_82541_(), up.m_82541_(), gameTime));
        // Pruning runs only after a successful capture, so entries for players no longer captured
        // are trimmed only while some player is still being captured.
        pruneStale(gameTime);
    }

    public static Anchor getFresh(Player player) {
        if (player == null) {
            return null;
        }
        Anchor anchor = ANCHORS.get(player.m_20148_());
        if (anchor == null) {
            return null;
        }
        // Freshness example: an anchor stamped 100 is returned at 101 or 102, but at 103 the gap
        // of 3 exceeds 2, so it is removed and null is returned.
        if (player.m_9236_().m_46467_() - anchor.gameTime() > 2L) {
            ANCHORS.remove(player.m_20148_());
            return null;
        }
        return anchor;
    }

    public static void clear() {
        ANCHORS.clear();
    }

    /**
     * The push and pop bracket the head transform so the caller's pose stack is left as it was,
     * even if applying the part throws. The matrix is copied because the stack entry is changed
     * again after the pop.
     */
    private static PartTransform capturePartTransform(PoseStack renderPose, ModelPart part, RenderFrame renderFrame) {
        renderPose.m_85836_();
        try {
            part.m_104299_(renderPose);
            return new PartTransform(new Matrix4f(renderPose.m_85850_().m_252922_()), renderFrame);
        } finally {
            renderPose.m_85849_();
        }
    }

    private static boolean validPoint(Vec3 point, Vec3 playerPosition) {
        return point != null && Double.isFinite(point.f_82479_) && Double.isFinite(point.f_82480_) && Double.isFinite(point.f_82481_)
                && playerPosition != null && point.m_82557_(playerPosition) <= 16.0D;
    }

    private static boolean validDirection(Vec3 direction) {
        return direction != null && Double.isFinite(direction.f_82479_) && Double.isFinite(direction.f_82480_)
                && Double.isFinite(direction.f_82481_) && direction.m_82556_() > 1.0E-6D;
    }

    private static boolean finite(Vector3f vector) {
        return vector != null
                && Float.isFinite(vector.x)
                && Float.isFinite(vector.y)
                && Float.isFinite(vector.z);
    }

    /**
     * Entries whose stamp is more than 20 behind gameTime are removed through the iterator, which
     * allows removal during the loop.
     */
    private static void pruneStale(long gameTime) {
        Iterator<Map.Entry<UUID, Anchor>> iterator = ANCHORS.entrySet().iterator();
        while (iterator.hasNext()) {
            if (gameTime - iterator.next().getValue().gameTime() > 20L) {
                iterator.remove();
            }
        }
    }

    public record Anchor(Vec3 center, Vec3 centerOffset, Vec3 forward, Vec3 right, Vec3 up, long gameTime) {
    }

    /**
     * renderToWorldDirection is the inverse of the 3x3 part of the entity render matrix, so it
     * undoes rotation and scale but not translation.
     */
    private record RenderFrame(Vector3f entityRenderOrigin, Matrix3f renderToWorldDirection, Vec3 entityWorldPosition) {
        private static RenderFrame create(Matrix4f entityRenderPose, Vec3 entityWorldPosition) {
            if (entityRenderPose == null || entityWorldPosition == null) {
                return null;
            }
            // Transforming the zero vector gives the render-space position of the entity origin;
            // toWorldPoint subtracts it before un-rotating.
            Vector3f renderOrigin = new Vector3f(0.0F, 0.0F, 0.0F);
            entityRenderPose.transformPosition(renderOrigin);
            Matrix3f inverseBase = new Matrix3f(entityRenderPose);
            float determinant = inverseBase.determinant();
            // A near-zero or non-finite determinant means the matrix cannot be inverted reliably,
            // so no frame is built and capture drops the entry.
            if (!Float.isFinite(determinant) || Math.abs(determinant) <= 1.0E-8F) {
                return null;
            }
            inverseBase.invert();
            return new RenderFrame(renderOrigin, inverseBase, entityWorldPosition);
        }

        /**
         * A render point becomes a world point by subtracting the render origin, applying the
         * inverse matrix and adding the entity world position. Null or non-finite results yield
         * Vec3.f_82478_.
         */
        private Vec3 toWorldPoint(Vec3 renderPoint) {
            if (renderPoint == null) {
                return Vec3.f_82478_;
            }
            Vector3f worldOffset = new Vector3f(
                    (float) renderPoint.f_82479_ - entityRenderOrigin.x,
                    (float) renderPoint.f_82480_ - entityRenderOrigin.y,
                    (float) renderPoint.f_82481_ - entityRenderOrigin.z
            );
            renderToWorldDirection.transform(worldOffset);
            if (!finite(worldOffset)) {
                return Vec3.f_82478_;
            }
            return entityWorldPosition.m_82520_(worldOffset.x, worldOffset.y, worldOffset.z);
        }

        private Vec3 toWorldDirection(Vec3 renderDirection) {
            if (renderDirection == null) {
                return Vec3.f_82478_;
            }
            Vector3f worldDirection = new Vector3f((float) renderDirection.f_82479_, (float) renderDirection.f_82480_, (float) renderDirection.f_82481_);
            renderToWorldDirection.transform(worldDirection);
            // Results with squared length at or below 1e-8 are replaced by Vec3.f_82478_ instead
            // of being normalized.
            if (!finite(worldDirection) || worldDirection.lengthSquared() <= 1.0E-8F) {
                return Vec3.f_82478_;
            }
            worldDirection.normalize();
            return new Vec3(worldDirection.x, worldDirection.y, worldDirection.z);
        }
    }

    private record PartTransform(Matrix4f pose, RenderFrame renderFrame) {
        private Vec3 point(double pixelX, double pixelY, double pixelZ) {
            // Pixel inputs are scaled by 1/16 before the part's full pose, translation included,
            // is applied.
            Vector3f transformed = new Vector3f((float) (pixelX / 16.0D), (float) (pixelY / 16.0D), (float) (pixelZ / 16.0D));
            pose.transformPosition(transformed);
            return renderFrame.toWorldPoint(new Vec3(transformed.x, transformed.y, transformed.z));
        }

        private Vec3 direction(double localX, double localY, double localZ) {
            Vector3f transformed = new Vector3f((float) localX, (float) localY, (float) localZ);
            // transformDirection applies no translation, so only the part's rotation and scale
            // affect the axis.
            pose.transformDirection(transformed);
            return renderFrame.toWorldDirection(new Vec3(transformed.x, transformed.y, transformed.z));
        }
    }
}
