// Stand-in for Mixin's Unique: only what this mod calls.
package org.spongepowered.asm.mixin;

public @interface Unique {
}
