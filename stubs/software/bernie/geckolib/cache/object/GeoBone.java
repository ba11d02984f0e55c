// Stand-in for GeckoLib's GeoBone: only what this mod calls.
package software.bernie.geckolib.cache.object;

public class GeoBone {
}
