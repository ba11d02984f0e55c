// Stand-in for PlayerAnimator's KeyframeAnimation: only what this mod calls.
package dev.kosmx.playerAnim.core.data;

public class KeyframeAnimation {
}
