// Stand-in for GeckoLib's GeoItemRenderer: only what this mod calls.
package software.bernie.geckolib.renderer;

public class GeoItemRenderer {
}
