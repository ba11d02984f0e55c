// Stand-in for Mixin's Inject: only what this mod calls.
package org.spongepowered.asm.mixin.injection;

public @interface Inject {
}
