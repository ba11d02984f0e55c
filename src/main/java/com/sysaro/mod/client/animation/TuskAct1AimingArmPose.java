/*
 * Adds an aiming offset to a player model's arms while a Tusk arm animation other than
 * tusk_arm_stop is playing, and returns a Snapshot of the parts' earlier transforms. apply first
 * records both arms, plus the sleeves on a PlayerModel. It then works out pitch and yaw relative
 * to the body, either from the automatic aim direction or from the head rotation, adds them to
 * both arms and copies the arms onto the sleeves. Calling restore() on the result writes the saved
 * values back, at most once.
 */
package com.sysaro.mod.client.animation;

import com.sysaro.mod.stand.tusk.TuskAnimationNames;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class TuskAct1AimingArmPose {
    /**
     * 1.553343 rad is about 89°, which keeps arm pitch just short of straight up or straight down.
     */
    private static final float MAX_PITCH_RADIANS = 1.553343F;
    /**
     * 0.10471976 rad is 6°, added to the head pitch for Z arm animations on foot when there is no
     * aim direction.
     */
    private static final float ON_FOOT_Z_DOWNWARD_CORRECTION = 0.10471976F;

    private TuskAct1AimingArmPose() { }

    public static Snapshot apply(LivingEntity entity, EntityModel<?> entityModel) {
        // Every early exit returns EMPTY, whose restore() changes nothing.
        if (!(entity instanceof Player player) || !(entityModel instanceof HumanoidModel<?> model)
                || !ClientPlayerAnimationHandler.hasActiveTuskArmAnimation(player)) {
            return Snapshot.EMPTY;
        }

        String animationName = ClientPlayerAnimationHandler.getActiveTuskArmAnimationName(player);
        if (!TuskAnimationNames.isArmAnimation(animationName) || "tusk_arm_stop".equals(animationName)) {
            return Snapshot.EMPTY;
        }

        // Transforms are captured before any change so restore() can undo them; a capacity of four
        // fits two arms and two sleeves.
        List<PartSnapshot> snapshots = new ArrayList<>(4);
        capture(snapshots, model.f_102811_);
        capture(snapshots, model.f_102812_);
        if (model instanceof PlayerModel<?> playerModel) {
            capture(snapshots, playerModel.f_103375_);
            capture(snapshots, playerModel.f_103374_);
        }

        Vec3 shot = TuskWormholeClientState.getAutomaticAimDirection(player);
        float relativePitch;
        float relativeYaw;
        if (shot.m_82556_() > 1.0E-8D) {
            double horizontal = Math.sqrt(shot.f_82479_ * shot.f_82479_ + shot.f_82481_ * shot.f_82481_);
            // The pitch is atan2(-y, horizontal) clamped to ±89°; for example, a shot of (0,-1,1)
            // gives atan2(1,1), about 0.785 rad.
            relativePitch = Mth.m_14036_((float) Mth.m_14136_(-shot.f_82480_, horizontal), -MAX_PITCH_RADIANS, MAX_PITCH_RADIANS);
            float lookYaw = (float) (Mth.m_14136_(-shot.f_82479_, shot.f_82481_) * 57.295776F);
            // Look yaw minus body yaw is wrapped into the ±180° range, then converted to radians;
            // a look of 190° against a body of 0° becomes -170°, about -2.967 rad.
            relativeYaw = Mth.m_14177_(lookYaw - player.f_20883_) * 0.017453292F;
        } else {
            // Without an automatic aim direction, follow the head's rotation relative to the body.
            relativePitch = Mth.m_14036_(
                    model.f_102808_.f_104203_ - model.f_102810_.f_104203_,
                    -MAX_PITCH_RADIANS,
                    MAX_PITCH_RADIANS);
            // The head-minus-body yaw is converted to degrees only so that it can be wrapped, then
            // converted back to radians.
            relativeYaw = Mth.m_14177_((model.f_102808_.f_104204_ - model.f_102810_.f_104204_) * 57.295776F)
                    * 0.017453292F;
        }

        // With no aim direction, not riding, and a Z arm animation, the pitch becomes the head
        // pitch alone plus 6°, without subtracting the body pitch.
        if (shot.m_82556_() <= 1.0E-8D && !player.m_20159_()
                && TuskAnimationNames.isZArmAnimation(animationName)) {
            relativePitch = Mth.m_14036_(model.f_102808_.f_104203_ + ON_FOOT_Z_DOWNWARD_CORRECTION,
                    -MAX_PITCH_RADIANS, MAX_PITCH_RADIANS);
        }

        // The offset is added on top of whatever rotation the arms already have, and both arms
        // receive the same amount.
        model.f_102811_.f_104203_ += relativePitch;
        model.f_102812_.f_104203_ += relativePitch;
        model.f_102811_.f_104204_ += relativeYaw;
        model.f_102812_.f_104204_ += relativeYaw;

        // Sleeves copy the arms after the offset so they follow them; their earlier values were
        // saved above.
        if (model instanceof PlayerModel<?> playerModel) {
            copyRotationAndPosition(model.f_102811_, playerModel.f_103375_);
            copyRotationAndPosition(model.f_102812_, playerModel.f_103374_);
        }

        return new Snapshot(snapshots);
    }

    private static void copyRotationAndPosition(ModelPart source, ModelPart target) {
        target.f_104200_ = source.f_104200_;
        target.f_104201_ = source.f_104201_;
        target.f_104202_ = source.f_104202_;
        target.f_104203_ = source.f_104203_;
        target.f_104204_ = source.f_104204_;
        target.f_104205_ = source.f_104205_;
    }

    private static void capture(List<PartSnapshot> snapshots, ModelPart part) {
        snapshots.add(new PartSnapshot(part));
    }

    /**
     * Saved part states that are written back when restore() is called.
     */
    public static final class Snapshot {
        private static final Snapshot EMPTY = new Snapshot(List.of());

        private final List<PartSnapshot> parts;
        private boolean restored;

        private Snapshot(List<PartSnapshot> parts) {
            this.parts = parts;
        }

        public void restore() {
            // The restored flag makes any second call do nothing.
            if (restored) return;
            restored = true;
            // Parts are restored in the reverse order of capture.
            for (int i = parts.size() - 1; i >= 0; i--) {
                parts.get(i).restore();
            }
        }
    }

    /**
     * Only the six position and rotation values of a part are saved and written back.
     */
    private static final class PartSnapshot {
        private final ModelPart part;
        private final float x;
        private final float y;
        private final float z;
        private final float xRot;
        private final float yRot;
        private final float zRot;

        private PartSnapshot(ModelPart part) {
            this.part = part;
            this.x = part.f_104200_;
            this.y = part.f_104201_;
            this.z = part.f_104202_;
            this.xRot = part.f_104203_;
            this.yRot = part.f_104204_;
            this.zRot = part.f_104205_;
        }

        private void restore() {
            part.f_104200_ = x;
            part.f_104201_ = y;
            part.f_104202_ = z;
            part.f_104203_ = xRot;
            part.f_104204_ = yRot;
            part.f_104205_ = zRot;
        }
    }
}
