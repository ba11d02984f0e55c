// Stand-in for PlayerAnimator's AbstractFadeModifier: only what this mod calls.
package dev.kosmx.playerAnim.api.layered.modifier;

public class AbstractFadeModifier {
}
