// Stand-in for PlayerAnimator's KeyframeAnimation: the length and loop of an animation file, without its keyframes.
package dev.kosmx.playerAnim.core.data;

public class KeyframeAnimation {
    public final int endTick;
    public final boolean isInfinite;

    public KeyframeAnimation(int endTick, boolean isInfinite) {
        this.endTick = endTick;
        this.isInfinite = isInfinite;
    }
}
