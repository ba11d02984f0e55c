// Stand-in for Mixin's ModifyVariable: only what this mod calls.
package org.spongepowered.asm.mixin.injection;

public @interface ModifyVariable {
}
