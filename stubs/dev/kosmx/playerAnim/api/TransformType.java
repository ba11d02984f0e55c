// Stand-in for PlayerAnimator's TransformType: only what this mod calls.
package dev.kosmx.playerAnim.api;

/**
 * Only ROTATION here; the real enum also has POSITION and BEND.
 */
public enum TransformType {
    ROTATION
}
