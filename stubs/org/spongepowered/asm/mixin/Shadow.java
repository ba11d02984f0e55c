// Stand-in for Mixin's Shadow: only what this mod calls.
package org.spongepowered.asm.mixin;

public @interface Shadow {
}
