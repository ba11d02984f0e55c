// Stand-in for Mixin's CallbackInfoReturnable: only what this mod calls.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable {
}
