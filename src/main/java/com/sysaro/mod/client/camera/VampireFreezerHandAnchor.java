/*
 * Works out where a player's right-hand grip and chest surface sit in world space while the
 * freezer-hand, bloodsucking or weak-ultimate client effects run, so other client code can attach
 * visuals to them. updateFromRightArmModel takes a posed player model and a partial tick. It
 * blends the player's position, builds a yaw-only basis and passes local points and axis vectors
 * through each model part's rotations. It then stores the frames with the current game time in two
 * static maps keyed by player UUID. The getFresh accessors read those maps and drop aged entries,
 * and pruneStale clears very old ones, while computeExpectedRightHandGrip predicts the grip from
 * built-in keyframes without a model.
 */
package com.sysaro.mod.client.camera;

import com.sysaro.mod.client.effect.VampireBloodsuckingClientEffects;
import com.sysaro.mod.client.effect.VampireFreezerHandClientEffects;
import com.sysaro.mod.client.effect.VampireFreezerPoseLockClientEffects;
import com.sysaro.mod.client.effect.VampireWeakUltimateClientEffects;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder: the private constructor blocks instances and all state lives in the two
 * shared maps below.
 */
public final class VampireFreezerHandAnchor {
    /**
     * Model pixel height used to shift part pivots. Pivot y minus this, negated later, gives the
     * height above the player's position, since model y grows downward.
     */
    private static final double MODEL_HEIGHT_PIXELS = 24.0D;

    /**
     * Base right-arm pivot in model pixels; computeExpectedRightHandGrip adds the keyframed
     * position offsets to these.
     */
    private static final float VANILLA_RIGHT_ARM_X_PIXELS = -5.0F;
    private static final float VANILLA_RIGHT_ARM_Y_PIXELS = 2.0F;
    private static final float VANILLA_RIGHT_ARM_Z_PIXELS = 0.0F;

    /**
     * Grip point in the right arm's local pixel space, measured from the arm pivot; positive local
     * y maps to world down once rotated and placed.
     */
    private static final double RIGHT_HAND_GRIP_LOCAL_X_PIXELS = 0.0D;
    private static final double RIGHT_HAND_GRIP_LOCAL_Y_PIXELS = 10.75D;
    private static final double RIGHT_HAND_GRIP_LOCAL_Z_PIXELS = -0.35D;

    /**
     * Chest-surface point relative to the body pivot, stored as BodyTransform.surfaceCenter.
     */
    private static final double BODY_SURFACE_LOCAL_X_PIXELS = 0.0D;
    private static final double BODY_SURFACE_LOCAL_Y_PIXELS = 6.0D;
    private static final double BODY_SURFACE_LOCAL_Z_PIXELS = -2.05D;

    /**
     * Latest hand and body frames per player UUID, each stamped with the game time it was written.
     * Entries are removed when the effects stop, when the model data is unusable or when they age
     * out.
     */
    private static final Map<UUID, Anchor> RIGHT_HANDS = new HashMap<>();
    private static final Map<UUID, BodyAnchor> BODIES = new HashMap<>();

    private VampireFreezerHandAnchor() {
    }

    /**
     * Reads pivot and rotation fields straight from the model parts, so the result reflects
     * whatever pose the model holds at call time. Nothing is stored while none of the three
     * effects is active.
     */
    public static void updateFromRightArmModel(PlayerModel<AbstractClientPlayer> playerModel, Player player, float partialTick) {
        if (playerModel == null || player == null) {
            return;
        }
        boolean freezerHandActive = VampireFreezerHandClientEffects.isActiveFor(player);
        boolean bloodsuckingActive = VampireBloodsuckingClientEffects.isActiveForCaster(player);
        boolean weakUltimateActive = VampireWeakUltimateClientEffects.isActiveForCaster(player);
        // With no effect running, both cached anchors are dropped so the getters return null
        // instead of an old pose.
        if (!freezerHandActive && !bloodsuckingActive && !weakUltimateActive) {
            RIGHT_HANDS.remove(player.m_20148_());
            BODIES.remove(player.m_20148_());
            return;
        }

        ModelPart rightArmModel = playerModel.f_102811_;
        if (rightArmModel == null) {
            RIGHT_HANDS.remove(player.m_20148_());
            BODIES.remove(player.m_20148_());
            return;
        }

        // Blends the f_19854_, f_19855_ and f_19856_ fields with the current position using the
        // partial tick, bounded to 0..1 first.
        float clampedPartialTick = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        Vec3 modelOriginWorld = new Vec3(
                Mth.m_14139_(clampedPartialTick, player.f_19854_, player.m_20185_()),
                Mth.m_14139_(clampedPartialTick, player.f_19855_, player.m_20186_()),
                Mth.m_14139_(clampedPartialTick, player.f_19856_, player.m_20189_())
        );

        // Yaw comes from the pose-lock effect, given f_20883_ as the default, so the basis follows
        // the body as it is drawn.
        float renderedBodyYawDegrees = VampireFreezerPoseLockClientEffects.getRenderYaw(player, player.f_20883_);
        ModelBasis modelBasis = modelBasis(renderedBodyYawDegrees);

        // Body anchors exist only for bloodsucking and weak ultimate; freezer hand alone clears
        // any old body entry.
        if (bloodsuckingActive || weakUltimateActive) {
            updateBodyFromModel(playerModel, player, modelOriginWorld, modelBasis);
        } else {
            BODIES.remove(player.m_20148_());
        }

        // Pivot y is shifted by the 24-pixel model height; for example, a pivot at y 2 gives -22,
        // which becomes 22 pixels, 1.375 blocks, above the origin.
        Vec3 rightArmPivotWorld = modelPointToWorld(
                modelOriginWorld,
                modelBasis,
                rightArmModel.f_104200_,
                rightArmModel.f_104201_ - MODEL_HEIGHT_PIXELS,
                rightArmModel.f_104202_
        );

        // The grip is the local grip offset rotated by the arm's three rotations, then placed
        // relative to the arm pivot in world space.
        Vec3 gripWorld = transformedPoint(
                rightArmPivotWorld,
                modelBasis,
                rightArmModel,
                RIGHT_HAND_GRIP_LOCAL_X_PIXELS,
                RIGHT_HAND_GRIP_LOCAL_Y_PIXELS,
                RIGHT_HAND_GRIP_LOCAL_Z_PIXELS
        );
        // Axis hints are the arm's local -Z, -X and -Y vectors run through the same rotations; as
        // directions they get no origin and no 1/16 scale.
        Vec3 gunForwardWorld = transformedDirection(modelBasis, rightArmModel, 0.0D, 0.0D, -1.0D);
        Vec3 gunRightWorld = transformedDirection(modelBasis, rightArmModel, -1.0D, 0.0D, 0.0D);
        Vec3 gunUpWorld = transformedDirection(modelBasis, rightArmModel, 0.0D, -1.0D, 0.0D);

        // Rejects non-finite results and any axis whose m_82556_ is below 1e-6. Only the hand
        // entry is removed; a body entry written above stays.
        if (!isFinite(gripWorld) || !isFinite(gunForwardWorld) || !isFinite(gunRightWorld) || !isFinite(gunUpWorld)
                || gunForwardWorld.m_82556_() < 1.0E-6D || gunRightWorld.m_82556_() < 1.0E-6D || gunUpWorld.m_82556_() < 1.0E-6D) {
            RIGHT_HANDS.remove(player.m_20148_());
            return;
        }

        HandTransform transform = orthonormalizedTransform(gripWorld, gunForwardWorld, gunRightWorld, gunUpWorld);
        Anchor previous = RIGHT_HANDS.get(player.m_20148_());
        float smoothing = Mth.m_14036_(1.0F, 0.0F, 1.0F);
        if (smoothing < 0.9999F && previous != null
                && player.m_9236_().m_46467_() - previous.gameTime <= 2L
                && previous.transform.position.m_82557_(gripWorld) < 16.0D) {
            transform = orthonormalizedTransform(
                    previous.transform.position.m_165921_(gripWorld, smoothing),
                    previous.transform.forward.m_165921_(transform.forward, smoothing),
                    previous.transform.right.m_165921_(transform.right, smoothing),
                    previous.transform.up.m_165921_(transform.up, smoothing)
            );
        }
        // Stamps the frame with the current game time, then prunes stale entries for every player
        // on the same pass.
        RIGHT_HANDS.put(player.m_20148_(), new Anchor(transform, player.m_9236_().m_46467_()));
        pruneStale(player.m_9236_().m_46467_());
    }

    /**
     * Follows the same steps as the hand path for the body part: pivot from the body's position
     * fields, surface point rotated by its rotations, and axis hints from the same local -Z, -X
     * and -Y vectors.
     */
    private static void updateBodyFromModel(PlayerModel<AbstractClientPlayer> playerModel, Player player, Vec3 modelOriginWorld, ModelBasis modelBasis) {
        ModelPart bodyModel = playerModel.f_102810_;
        if (bodyModel == null) {
            BODIES.remove(player.m_20148_());
            return;
        }

        Vec3 bodyPivotWorld = modelPointToWorld(
                modelOriginWorld,
                modelBasis,
                bodyModel.f_104200_,
                bodyModel.f_104201_ - MODEL_HEIGHT_PIXELS,
                bodyModel.f_104202_
        );

        Vec3 bodySurfaceCenter = transformedPoint(
                bodyPivotWorld,
                modelBasis,
                bodyModel,
                BODY_SURFACE_LOCAL_X_PIXELS,
                BODY_SURFACE_LOCAL_Y_PIXELS,
                BODY_SURFACE_LOCAL_Z_PIXELS
        );
        Vec3 bodyForward = transformedDirection(modelBasis, bodyModel, 0.0D, 0.0D, -1.0D);
        Vec3 bodyRight = transformedDirection(modelBasis, bodyModel, -1.0D, 0.0D, 0.0D);
        Vec3 bodyUp = transformedDirection(modelBasis, bodyModel, 0.0D, -1.0D, 0.0D);

        // On bad values only the body entry is removed.
        if (!isFinite(bodySurfaceCenter) || !isFinite(bodyForward) || !isFinite(bodyRight) || !isFinite(bodyUp)
                || bodyForward.m_82556_() < 1.0E-6D || bodyRight.m_82556_() < 1.0E-6D || bodyUp.m_82556_() < 1.0E-6D) {
            BODIES.remove(player.m_20148_());
            return;
        }

        HandTransform normalized = orthonormalizedTransform(bodySurfaceCenter, bodyForward, bodyRight, bodyUp);
        // Reuses the hand frame builder and copies its four vectors into a BodyTransform.
        BodyTransform transform = new BodyTransform(normalized.position, normalized.forward, normalized.right, normalized.up);

        BODIES.put(player.m_20148_(), new BodyAnchor(transform, player.m_9236_().m_46467_()));
    }

    /**
     * Grip position of the fresh transform, or null whenever getFreshRightHandTransform returns
     * null.
     */
    public static Vec3 getFreshRightHandGrip(Player player) {
        HandTransform transform = getFreshRightHandTransform(player);
        return transform == null ? null : transform.position;
    }

    /**
     * Returns the cached frame if it is at most 2 game-time units old. Older frames survive only
     * while bloodsucking or weak ultimate is active; otherwise they are removed and null is
     * returned. For example, a frame written at 100 is returned at 102, but at 103 with neither
     * effect active it is removed.
     */
    public static HandTransform getFreshRightHandTransform(Player player) {
        if (player == null) {
            return null;
        }
        Anchor anchor = RIGHT_HANDS.get(player.m_20148_());
        if (anchor == null) {
            return null;
        }
        if (player.m_9236_().m_46467_() - anchor.gameTime > 2L
                && !VampireBloodsuckingClientEffects.isActiveForCaster(player)
                && !VampireWeakUltimateClientEffects.isActiveForCaster(player)) {
            RIGHT_HANDS.remove(player.m_20148_());
            return null;
        }
        return anchor.transform;
    }

    /**
     * Same freshness rule as the hand getter, applied to the body map.
     */
    public static BodyTransform getFreshBodyTransform(Player player) {
        if (player == null) {
            return null;
        }
        BodyAnchor anchor = BODIES.get(player.m_20148_());
        if (anchor == null) {
            return null;
        }
        if (player.m_9236_().m_46467_() - anchor.gameTime > 2L
                && !VampireBloodsuckingClientEffects.isActiveForCaster(player)
                && !VampireWeakUltimateClientEffects.isActiveForCaster(player)) {
            BODIES.remove(player.m_20148_());
            return null;
        }
        return anchor.transform;
    }

    /**
     * Predicts the grip from keyframes instead of a live model. Position keys offset the base arm
     * pivot, rotation keys in degrees become radians, and the grip offset is carried through
     * computePointFromRightArmModelPart.
     */
    public static Vec3 computeExpectedRightHandGrip(Vec3 renderFeetWorld, float renderBodyYawDegrees, float animationSeconds) {
        // Bounds the time by 0 and 2, the first and last key times, so later times hold the final
        // pose.
        float time = Mth.m_14036_(animationSeconds, 0.0F, 2.0F);
        float x = VANILLA_RIGHT_ARM_X_PIXELS + interpolateVec3(time, RIGHT_ARM_POSITION_KEYS, 0);
        float y = VANILLA_RIGHT_ARM_Y_PIXELS + interpolateVec3(time, RIGHT_ARM_POSITION_KEYS, 1);
        float z = VANILLA_RIGHT_ARM_Z_PIXELS + interpolateVec3(time, RIGHT_ARM_POSITION_KEYS, 2);
        float xRot = interpolateVec3(time, RIGHT_ARM_ROTATION_KEYS, 0) * 0.017453292F;
        float yRot = interpolateVec3(time, RIGHT_ARM_ROTATION_KEYS, 1) * 0.017453292F;
        float zRot = interpolateVec3(time, RIGHT_ARM_ROTATION_KEYS, 2) * 0.017453292F;

        return computePointFromRightArmModelPart(
                renderFeetWorld,
                renderBodyYawDegrees,
                x,
                y,
                z,
                xRot,
                yRot,
                zRot,
                RIGHT_HAND_GRIP_LOCAL_X_PIXELS,
                RIGHT_HAND_GRIP_LOCAL_Y_PIXELS,
                RIGHT_HAND_GRIP_LOCAL_Z_PIXELS
        );
    }

    /**
     * Drops every cached anchor for all players.
     */
    public static void clear() {
        RIGHT_HANDS.clear();
        BODIES.clear();
    }

    /**
     * Drops one player's anchors; a null player is ignored.
     */
    public static void clear(Player player) {
        if (player != null) {
            RIGHT_HANDS.remove(player.m_20148_());
            BODIES.remove(player.m_20148_());
        }
    }

    /**
     * Removes entries in either map older than 400 game-time units, across all players; for
     * example, an entry written at 1000 goes on the first prune at 1401 or later.
     */
    private static void pruneStale(long gameTime) {
        Iterator<Map.Entry<UUID, Anchor>> iterator = RIGHT_HANDS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Anchor> entry = iterator.next();
            if (gameTime - entry.getValue().gameTime > 400L) {
                iterator.remove();
            }
        }

        Iterator<Map.Entry<UUID, BodyAnchor>> bodyIterator = BODIES.entrySet().iterator();
        while (bodyIterator.hasNext()) {
            Map.Entry<UUID, BodyAnchor> entry = bodyIterator.next();
            if (gameTime - entry.getValue().gameTime > 400L) {
                bodyIterator.remove();
            }
        }
    }

    /**
     * Rotates a local offset by the part's f_104203_, f_104204_ and f_104205_, then places it from
     * the pivot with the 1/16 pixel scale.
     */
    private static Vec3 transformedPoint(Vec3 pivotWorld, ModelBasis modelBasis, ModelPart modelPart, double localX, double localY, double localZ) {
        Vec3 rotated = rotateModelVector(localX, localY, localZ, modelPart.f_104203_, modelPart.f_104204_, modelPart.f_104205_);
        return modelPointToWorld(pivotWorld, modelBasis, rotated.f_82479_, rotated.f_82480_, rotated.f_82481_);
    }

    /**
     * Like transformedPoint but with no pivot and no 1/16 scale, so the result is a direction.
     */
    private static Vec3 transformedDirection(ModelBasis modelBasis, ModelPart modelPart, double localX, double localY, double localZ) {
        Vec3 rotated = rotateModelVector(localX, localY, localZ, modelPart.f_104203_, modelPart.f_104204_, modelPart.f_104205_);
        return modelDirectionToWorld(modelBasis, rotated.f_82479_, rotated.f_82480_, rotated.f_82481_);
    }

    /**
     * Yaw-only basis: modelX and modelBack lie in the horizontal plane and are computed from the
     * yaw in radians, while worldUp stays (0, 1, 0), so body pitch or roll never enters it.
     */
    private static ModelBasis modelBasis(float bodyYawDegrees) {
        float yaw = bodyYawDegrees * 0.017453292F;
        Vec3 modelX = new Vec3(Mth.m_14089_(yaw), 0.0D, Mth.m_14031_(yaw));
        Vec3 modelY = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 modelZ = new Vec3(-Mth.m_14031_(yaw), 0.0D, Mth.m_14089_(yaw));
        return new ModelBasis(modelX, modelY, modelZ);
    }

    /**
     * Adds a pixel offset to an origin, dividing by 16 so 16 model pixels make one block.
     */
    private static Vec3 modelPointToWorld(Vec3 modelOriginWorld, ModelBasis modelBasis, double xPixels, double yPixelsAboveModelOrigin, double zPixels) {
        return modelOriginWorld.m_82549_(modelDirectionToWorld(modelBasis, xPixels, yPixelsAboveModelOrigin, zPixels).m_82490_(1.0D / 16.0D));
    }

    /**
     * Model x maps onto +modelX, while model y and z are negated onto worldUp and modelBack; for
     * example, (0, -22, 0) gives 22 along worldUp.
     */
    private static Vec3 modelDirectionToWorld(ModelBasis modelBasis, double xPixels, double upPixels, double backPixels) {
        return modelBasis.modelX.m_82490_(xPixels)
                .m_82549_(modelBasis.worldUp.m_82490_(-upPixels))
                .m_82549_(modelBasis.modelBack.m_82490_(-backPixels));
    }

    /**
     * Forward comes from forwardHint. Right is rightHint with forward scaled by their m_82526_
     * removed. Up comes from right and forward by m_82537_, and right is rebuilt from forward and
     * up. Each step falls back through safeNormalize, with forward defaulting to +Z.
     */
    private static HandTransform orthonormalizedTransform(Vec3 position, Vec3 forwardHint, Vec3 rightHint, Vec3 upHint) {
        Vec3 forward = safeNormalize(forwardHint, new Vec3(0.0D, 0.0D, 1.0D));
        Vec3 right = safeNormalize(rightHint.m_82546_(forward.m_82490_(rightHint.m_82526_(forward))), forward.m_82537_(upHint));
        Vec3 up = safeNormalize(right.m_82537_(forward), upHint);
        right = safeNormalize(forward.m_82537_(up), right);
        return new HandTransform(position, forward, right, up);
    }

    /**
     * Normalizes value if it is finite with m_82556_ above 1e-8. Otherwise it does the same for
     * fallback, and failing both returns straight up, so the result is never null or non-finite.
     */
    private static Vec3 safeNormalize(Vec3 value, Vec3 fallback) {
        if (isFinite(value) && value.m_82556_() > 1.0E-8D) {
            return value.m_82541_();
        }
        if (isFinite(fallback) && fallback.m_82556_() > 1.0E-8D) {
            return fallback.m_82541_();
        }
        return new Vec3(0.0D, 1.0D, 0.0D);
    }

    /**
     * playerRight and playerForward hold the same expressions as modelX and modelBack.
     * modelVectorToWorld applies the same signs and 1/16 scale as modelDirectionToWorld, so a
     * keyframed pose maps to world space the same way a live model does.
     */
    private static Vec3 computePointFromRightArmModelPart(
            Vec3 renderFeetWorld,
            float renderBodyYawDegrees,
            float x,
            float y,
            float z,
            float xRotRadians,
            float yRotRadians,
            float zRotRadians,
            double localX,
            double localY,
            double localZ
    ) {
        float yaw = renderBodyYawDegrees * 0.017453292F;
        Vec3 playerForward = new Vec3(-Mth.m_14031_(yaw), 0.0D, Mth.m_14089_(yaw)).m_82541_();
        Vec3 playerRight = new Vec3(Mth.m_14089_(yaw), 0.0D, Mth.m_14031_(yaw)).m_82541_();
        Vec3 playerUp = new Vec3(0.0D, 1.0D, 0.0D);

        Vec3 modelOriginWorld = renderFeetWorld;
        // Arm pivot is shifted by the model height, as in the live path.
        Vec3 rightArmOriginWorld = modelVectorToWorld(modelOriginWorld, playerRight, playerUp, playerForward,
                x, y - MODEL_HEIGHT_PIXELS, z);
        Vec3 bendRotatedLocalPoint = rotateModelVector(localX, localY, localZ, xRotRadians, yRotRadians, zRotRadians);

        return modelVectorToWorld(rightArmOriginWorld, playerRight, playerUp, playerForward,
                bendRotatedLocalPoint.f_82479_, bendRotatedLocalPoint.f_82480_, bendRotatedLocalPoint.f_82481_);
    }

    private static Vec3 modelVectorToWorld(Vec3 origin, Vec3 playerRight, Vec3 playerUp, Vec3 playerForward,
                                           double modelRightPixels, double modelUpPixels, double modelForwardPixels) {
        return origin
                .m_82549_(playerRight.m_82490_(modelRightPixels / 16.0D))
                .m_82549_(playerUp.m_82490_(-modelUpPixels / 16.0D))
                .m_82549_(playerForward.m_82490_(-modelForwardPixels / 16.0D));
    }

    /**
     * Rotates about X, then Y, then Z, in that order; for example, (0, 10.75, 0) with a 90-degree
     * xRot becomes (0, 0, 10.75) before the Y and Z steps.
     */
    private static Vec3 rotateModelVector(double x, double y, double z, float xRot, float yRot, float zRot) {
        double cosX = Math.cos(xRot);
        double sinX = Math.sin(xRot);
        double cosY = Math.cos(yRot);
        double sinY = Math.sin(yRot);
        double cosZ = Math.cos(zRot);
        double sinZ = Math.sin(zRot);

        double x1 = x;
        double y1 = y * cosX - z * sinX;
        double z1 = y * sinX + z * cosX;

        double x2 = x1 * cosY + z1 * sinY;
        double y2 = y1;
        double z2 = -x1 * sinY + z1 * cosY;

        double x3 = x2 * cosZ - y2 * sinZ;
        double y3 = x2 * sinZ + y2 * cosZ;
        double z3 = z2;

        return new Vec3(x3, y3, z3);
    }

    /**
     * Each key row is a time followed by three values, and componentOffset 0, 1 or 2 picks the
     * value column. Times at or before the first key, or past the last, return that end value, and
     * between keys the progress is eased by smoothStep. For example, time 0.5 between rotation
     * keys 0.3333 and 0.625 gives progress about 0.572, eased to about 0.607.
     */
    private static float interpolateVec3(float time, float[][] keys, int componentOffset) {
        if (keys.length == 0) {
            return 0.0F;
        }
        if (time <= keys[0][0]) {
            return keys[0][componentOffset + 1];
        }
        for (int i = 1; i < keys.length; i++) {
            float previousTime = keys[i - 1][0];
            float nextTime = keys[i][0];
            if (time <= nextTime) {
                // The 0.0001 floor keeps equal key times from dividing by zero.
                float progress = (time - previousTime) / Math.max(0.0001F, nextTime - previousTime);
                return Mth.m_14179_(smoothStep(Mth.m_14036_(progress, 0.0F, 1.0F)), keys[i - 1][componentOffset + 1], keys[i][componentOffset + 1]);
            }
        }
        return keys[keys.length - 1][componentOffset + 1];
    }

    /**
     * Cubic ease 3v² − 2v³ on the bounded value; 0.25 gives 0.15625 and 0.5 stays 0.5.
     */
    private static float smoothStep(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    private static boolean isFinite(Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    /**
     * Frame at the grip; the target accessors swap roles, so targetForward returns up and targetUp
     * returns forward.
     */
    public record HandTransform(Vec3 position, Vec3 forward, Vec3 right, Vec3 up) {
        public Vec3 targetForward() {
            return this.up;
        }

        public Vec3 targetUp() {
            return this.forward;
        }

        /**
         * Rebuilt from targetUp and targetForward via m_82537_, falling back to the stored right
         * when the result is near zero.
         */
        public Vec3 targetRight() {
            Vec3 targetRight = this.targetUp().m_82537_(this.targetForward());
            return targetRight.m_82556_() > 1.0E-8D ? targetRight.m_82541_() : this.right;
        }
    }

    /**
     * Chest frame; surfacePoint offsets the centre along right, up and forward, scaled by the
     * given amounts.
     */
    public record BodyTransform(Vec3 surfaceCenter, Vec3 forward, Vec3 right, Vec3 up) {
        public Vec3 surfacePoint(double sideOffset, double upOffset, double forwardOffset) {
            return this.surfaceCenter.m_82549_(this.right.m_82490_(sideOffset)).m_82549_(this.up.m_82490_(upOffset)).m_82549_(this.forward.m_82490_(forwardOffset));
        }
    }

    /**
     * Axes of the yaw-only basis built by modelBasis; worldUp is always (0, 1, 0).
     */
    private record ModelBasis(Vec3 modelX, Vec3 worldUp, Vec3 modelBack) {
    }

    /**
     * Cached frame stamped with its write time, read by the freshness checks and pruneStale.
     */
    private record Anchor(HandTransform transform, long gameTime) {
    }

    private record BodyAnchor(BodyTransform transform, long gameTime) {
    }

    /**
     * Rows are time, then X, Y and Z rotation in degrees, with times ascending; the last two rows
     * hold the same values, so the pose holds until time 2.
     */
    private static final float[][] RIGHT_ARM_ROTATION_KEYS = {
            {0.0000F, -30.4880F, -75.4535F, -58.6895F},
            {0.3333F, -48.3100F, -63.2900F, -47.6200F},
            {0.6250F, -121.6825F, 24.6046F, -25.8907F},
            {0.8750F, -84.6909F, 57.7342F, 1.9141F},
            {2.0000F, -84.6909F, 57.7342F, 1.9141F}
    };

    /**
     * Rows are time, then X, Y and Z pixel offsets added to the base arm pivot, with the same hold
     * from 0.875 to 2.
     */
    private static final float[][] RIGHT_ARM_POSITION_KEYS = {
            {0.0000F, 0.0000F, 0.0000F, -3.0000F},
            {0.3333F, 0.0000F, 0.0000F, -3.4300F},
            {0.8750F, -3.0000F, 0.0000F, -5.0000F},
            {2.0000F, -3.0000F, 0.0000F, -5.0000F}
    };
}
