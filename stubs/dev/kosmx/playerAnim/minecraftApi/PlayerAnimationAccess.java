// Stand-in for PlayerAnimator's PlayerAnimationAccess: only what this mod calls.
package dev.kosmx.playerAnim.minecraftApi;

public class PlayerAnimationAccess {
}
