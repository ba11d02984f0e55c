// Stand-in for PlayerAnimator's Vec3f: only what this mod calls.
package dev.kosmx.playerAnim.core.util;

public class Vec3f {
}
