// Stand-in for GeckoLib's GeoEntityRenderer: only what this mod calls.
package software.bernie.geckolib.renderer;

public class GeoEntityRenderer {
}
