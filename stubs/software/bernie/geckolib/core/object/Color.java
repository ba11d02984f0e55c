// Stand-in for GeckoLib's Color: only what this mod calls (an ARGB int).
package software.bernie.geckolib.core.object;

public class Color {
    private final int argbInt;

    public Color(int argbInt) {
        this.argbInt = argbInt;
    }

    public static Color ofRGBA(float red, float green, float blue, float alpha) {
        return new Color(channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue));
    }

    private static int channel(float value) {
        return (int) (Math.max(0.0F, Math.min(1.0F, value)) * 255.0F + 0.5F);
    }
}
