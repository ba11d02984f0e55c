// Stand-in for Minecraft's Input (the local player's movement input): what this mod calls, read from the movement
// keys' down state each tick as the keyboard input does.
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class Input {
    public float f_108566_;
    public float f_108567_;
    public boolean f_108568_;
    public boolean f_108569_;
    public boolean f_108570_;
    public boolean f_108571_;
    public boolean f_108572_;
    public boolean f_108573_;

    /** tick: forward/back and left/right keys into the impulses (each -1, 0 or 1; 30% while sneaking), jump, sneak. */
    public void tick(Options options) {
        f_108568_ = options.f_92085_.m_90857_();
        f_108569_ = options.f_92087_.m_90857_();
        f_108570_ = options.f_92086_.m_90857_();
        f_108571_ = options.f_92088_.m_90857_();
        f_108572_ = options.f_92089_.m_90857_();
        f_108573_ = options.f_92090_.m_90857_();
        // Always 0.3 here; in the game Swift Sneak raises it.
        float scale = f_108573_ ? 0.3F : 1.0F;
        f_108567_ = f_108568_ == f_108569_ ? 0.0F : f_108568_ ? scale : -scale;
        f_108566_ = f_108570_ == f_108571_ ? 0.0F : f_108570_ ? scale : -scale;
    }
}
