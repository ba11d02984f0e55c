// Stand-in for Mixin's Accessor: only what this mod calls.
package org.spongepowered.asm.mixin.gen;

public @interface Accessor {
}
