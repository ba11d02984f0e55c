// Stand-in for Mixin's Invoker: only what this mod calls.
package org.spongepowered.asm.mixin.gen;

public @interface Invoker {
}
