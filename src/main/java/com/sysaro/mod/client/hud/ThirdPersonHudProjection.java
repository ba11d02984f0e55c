/*
 * Maps world positions to GUI screen coordinates for HUD elements drawn beside entities, usable
 * only in a third-person view or while the combat shoulder camera is active. projectEntity
 * interpolates the entity's position, then project builds a camera basis from yaw and pitch and
 * applies a perspective divide with the field-of-view option. Points behind the camera or well
 * off-screen give null, except for the local player, who falls back to a fixed spot near the
 * screen center.
 */
package com.sysaro.mod.client.hud;

import com.sysaro.mod.client.camera.CombatShoulderCamera;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

final class ThirdPersonHudProjection {
    private ThirdPersonHudProjection() {
    }

    static boolean isAvailable(Minecraft minecraft) {
        return minecraft.f_91074_ != null
                && minecraft.f_91073_ != null
                && !minecraft.f_91066_.f_92062_
                && (CombatShoulderCamera.isActive() || minecraft.f_91066_.m_92176_() != CameraType.FIRST_PERSON);
    }

    static ScreenPoint projectEntity(Minecraft minecraft,
                                     Entity entity,
                                     double heightOffset,
                                     float partialTick) {
        if (!isAvailable(minecraft) || entity == null) {
            return null;
        }
        // Lerps each axis from the previous tick position to the current one, then lifts Y by
        // heightOffset.
        Vec3 position = new Vec3(
                Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()) + heightOffset,
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_())
        );
        ScreenPoint point = project(minecraft, position);
        if (point != null) {
            return point;
        }
        if (entity == minecraft.f_91074_) {
            return fallbackLocalPlayerPoint(minecraft, heightOffset);
        }
        return null;
    }

    private static ScreenPoint project(Minecraft minecraft, Vec3 worldPosition) {
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 relative = worldPosition.m_82546_(camera.m_90583_());
        // Right uses pitch 0 and yaw plus 90, so it stays horizontal; up is right crossed with
        // forward.
        Vec3 forward = Vec3.m_82498_(camera.m_90589_(), camera.m_90590_()).m_82541_();
        Vec3 right = Vec3.m_82498_(0.0F, camera.m_90590_() + 90.0F).m_82541_();
        Vec3 up = right.m_82537_(forward).m_82541_();

        double depth = relative.m_82526_(forward);
        // Points behind or almost on the camera plane are rejected, since the later division by
        // depth would explode.
        if (depth <= 0.05D) {
            return null;
        }

        double screenX = relative.m_82526_(right);
        double screenY = relative.m_82526_(up);
        float width = minecraft.m_91268_().m_85445_();
        float height = minecraft.m_91268_().m_85446_();
        // Height is floored at 1 so a zero-height window can't divide by zero.
        float aspectRatio = width / Math.max(1.0F, height);
        // The field-of-view option is in degrees; halving it gives the tangent of the half
        // vertical angle.
        float tanHalfVerticalFov = (float) Math.tan(Math.toRadians(minecraft.f_91066_.m_231837_().m_231551_()) * 0.5D);
        if (tanHalfVerticalFov <= 0.0001F) {
            return null;
        }

        // With depth 10, tangent 0.5, aspect 2 and screenX 5, ndcX is 0.5, which puts x at three
        // quarters of the width.
        float ndcX = (float) (screenX / (depth * tanHalfVerticalFov * aspectRatio));
        float ndcY = (float) (screenY / (depth * tanHalfVerticalFov));
        // The 1.35 limit accepts points a little past the screen edges and drops anything further
        // or non-finite.
        if (!Float.isFinite(ndcX) || !Float.isFinite(ndcY) || Math.abs(ndcX) > 1.35F || Math.abs(ndcY) > 1.35F) {
            return null;
        }

        int x = Math.round((ndcX * 0.5F + 0.5F) * width);
        // Y is flipped because screen coordinates grow downward while ndcY grows upward.
        int y = Math.round((0.5F - ndcY * 0.5F) * height);
        return new ScreenPoint(x, y, (float) depth);
    }

    private static ScreenPoint fallbackLocalPlayerPoint(Minecraft minecraft, double heightOffset) {
        int centerX = minecraft.m_91268_().m_85445_() / 2;
        int centerY = minecraft.m_91268_().m_85446_() / 2;
        int horizontalOffset = 0;
        if (CombatShoulderCamera.isActive()) {
            // Shifts the point 38 pixels toward the side opposite the shoulder the camera sits on.
            horizontalOffset = CombatShoulderCamera.isCameraOnRightShoulder() ? -38 : 38;
        }
        double entityHeight = Math.max(0.1D, minecraft.f_91074_.m_20206_());
        double normalizedHeight = heightOffset / entityHeight;
        // For a 1.8-tall player and heightOffset 1.94, the ratio is about 1.078, giving
        // round(-8.9) = -9 pixels, kept within -24..30.
        int screenOffset = Mth.m_14045_((int) Math.round((0.9D - normalizedHeight) * 50.0D), -24, 30);
        return new ScreenPoint(centerX + horizontalOffset, centerY + screenOffset, 3.5F);
    }

    record ScreenPoint(int x, int y, float depth) {
    }
}
