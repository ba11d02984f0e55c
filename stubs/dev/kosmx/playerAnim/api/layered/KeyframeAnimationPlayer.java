// Stand-in for PlayerAnimator's KeyframeAnimationPlayer: only what this mod calls.
package dev.kosmx.playerAnim.api.layered;

public class KeyframeAnimationPlayer {
}
