// Stand-in for PlayerAnimator's FirstPersonMode: only what this mod calls.
package dev.kosmx.playerAnim.api.firstPerson;

public class FirstPersonMode {
}
