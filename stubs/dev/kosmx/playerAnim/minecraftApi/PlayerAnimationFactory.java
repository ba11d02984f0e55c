// Stand-in for PlayerAnimator's PlayerAnimationFactory: only what this mod calls.
package dev.kosmx.playerAnim.minecraftApi;

public class PlayerAnimationFactory {
}
