// Stand-in for Mixin's At: only what this mod calls.
package org.spongepowered.asm.mixin.injection;

public @interface At {
}
