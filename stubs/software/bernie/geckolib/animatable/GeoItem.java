// Stand-in for GeckoLib's GeoItem: only what this mod calls.
package software.bernie.geckolib.animatable;

public interface GeoItem {
}
