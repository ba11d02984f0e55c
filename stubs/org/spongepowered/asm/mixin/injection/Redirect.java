// Stand-in for Mixin's Redirect: only what this mod calls.
package org.spongepowered.asm.mixin.injection;

public @interface Redirect {
}
