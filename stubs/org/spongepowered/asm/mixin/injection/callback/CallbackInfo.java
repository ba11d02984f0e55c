// Stand-in for Mixin's CallbackInfo: only what this mod calls (cancel).
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public void cancel() {
        if (!this.cancellable) {
            // Mixin throws CancellationException here, not IllegalStateException.
            throw new IllegalStateException("Callback " + this.name + " is not cancellable");
        }
        this.cancelled = true;
    }
}
