// Stand-in for PlayerAnimator's ModifierLayer: only what this mod calls.
package dev.kosmx.playerAnim.api.layered;

public class ModifierLayer {
}
