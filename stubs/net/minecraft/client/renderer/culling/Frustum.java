// Stand-in for Minecraft's Frustum: only what this mod calls, and what a frame needs: the camera's view volume, from
// the view's pose and projection, tested against boxes relative to the camera.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    private final FrustumIntersection volume;
    private double cameraX, cameraY, cameraZ;

    public Frustum(Matrix4f pose, Matrix4f projection) {
        this.volume = new FrustumIntersection(new Matrix4f(projection).mul(pose));
    }

    public void prepare(double cameraX, double cameraY, double cameraZ) {
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        this.cameraZ = cameraZ;
    }

    public boolean m_113029_(AABB box) {
        return volume.testAab((float) (box.f_82288_ - cameraX), (float) (box.f_82289_ - cameraY), (float) (box.f_82290_ - cameraZ),
                (float) (box.f_82291_ - cameraX), (float) (box.f_82292_ - cameraY), (float) (box.f_82293_ - cameraZ));
    }
}
