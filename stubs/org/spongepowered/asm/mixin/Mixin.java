// Stand-in for Mixin's Mixin: only what this mod calls.
package org.spongepowered.asm.mixin;

public @interface Mixin {
}
