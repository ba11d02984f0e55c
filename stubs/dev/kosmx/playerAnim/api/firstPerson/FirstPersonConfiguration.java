// Stand-in for PlayerAnimator's FirstPersonConfiguration: only what this mod names.
package dev.kosmx.playerAnim.api.firstPerson;

public class FirstPersonConfiguration {
}
