// Stand-in for PlayerAnimator's Ease: only what this mod calls.
package dev.kosmx.playerAnim.core.util;

public enum Ease {
    INOUTSINE
}
