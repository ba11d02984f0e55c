// Stand-in for PlayerAnimator's KeyframeAnimationPlayer: plain playback, it counts ticks and poses nothing. It stops
// at its end; a loop goes back to its start.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;
    private int currentTick;

    public KeyframeAnimationPlayer(KeyframeAnimation data) {
        this(data, 0);
    }

    public KeyframeAnimationPlayer(KeyframeAnimation data, int startTick) {
        this.data = data;
        this.currentTick = startTick;
    }

    public KeyframeAnimation getData() {
        return this.data;
    }

    public int getCurrentTick() {
        return this.currentTick;
    }

    public int getStopTick() {
        return this.data.endTick;
    }

    public boolean isInfinite() {
        return this.data.isInfinite;
    }

    @Override
    public void tick() {
        if (!isActive()) {
            return;
        }
        this.currentTick++;
        if (isInfinite() && this.currentTick > getStopTick()) {
            // PlayerAnimator sends a loop back to the animation's returnToTick rather than always
            // to tick 0.
            this.currentTick = 0;
        }
    }

    @Override
    public boolean isActive() {
        return isInfinite() || this.currentTick <= getStopTick();
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        return value0;
    }

    @Override
    public void setupAnim(float tickDelta) {
    }
}
