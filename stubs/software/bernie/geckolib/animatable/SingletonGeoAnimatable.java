// Stand-in for GeckoLib's SingletonGeoAnimatable: only what this mod calls.
package software.bernie.geckolib.animatable;

public class SingletonGeoAnimatable {
}
