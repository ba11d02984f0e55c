// Stand-in for PlayerAnimator's Vec3f: only what this mod calls.
package dev.kosmx.playerAnim.core.util;

public class Vec3f {
    private final Float x;
    private final Float y;
    private final Float z;

    public Vec3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Float getX() {
        return this.x;
    }

    public Float getY() {
        return this.y;
    }

    public Float getZ() {
        return this.z;
    }
}
