// Stand-in for PlayerAnimator's PlayerAnimationRegistry: only what this mod calls.
package dev.kosmx.playerAnim.minecraftApi;

public class PlayerAnimationRegistry {
}
