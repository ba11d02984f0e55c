// Stand-in for Mixin's CallbackInfo: only what this mod calls.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
}
