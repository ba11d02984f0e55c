// Stand-in for PlayerAnimator's FirstPersonConfiguration: only what this mod calls.
package dev.kosmx.playerAnim.api.firstPerson;

public class FirstPersonConfiguration {
}
