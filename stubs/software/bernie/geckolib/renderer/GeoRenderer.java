// Stand-in for GeckoLib's GeoRenderer: only what this mod calls.
package software.bernie.geckolib.renderer;

public class GeoRenderer {
}
