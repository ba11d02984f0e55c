// Stand-in for PlayerAnimator's KeyframeAnimation: only what this mod reads (no animation file is loaded here).
package dev.kosmx.playerAnim.core.data;

public class KeyframeAnimation {
    public final int endTick;

    public KeyframeAnimation(int endTick) {
        this.endTick = endTick;
    }
}
