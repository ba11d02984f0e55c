// Stand-in for Mixin's CallbackInfoReturnable: only what this mod calls (setReturnValue).
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(String name, boolean cancellable) {
        super(name, cancellable);
    }

    /** Setting the return value cancels the target method, as in Mixin. */
    public void setReturnValue(R returnValue) {
        super.cancel();
        this.returnValue = returnValue;
    }
}
