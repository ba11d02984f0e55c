// Stand-in for PlayerAnimator's FirstPersonMode: only what this mod names (no first-person rendering here).
package dev.kosmx.playerAnim.api.firstPerson;

/**
 * Has no constants; the real enum includes NONE.
 */
public enum FirstPersonMode {
}
