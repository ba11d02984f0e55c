// Stand-in for GeckoLib's GeoEntity: only what this mod calls.
package software.bernie.geckolib.animatable;

public interface GeoEntity {
}
