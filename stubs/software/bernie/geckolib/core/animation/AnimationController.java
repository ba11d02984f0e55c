// Stand-in for GeckoLib's AnimationController: only what this mod calls.
package software.bernie.geckolib.core.animation;

public class AnimationController {
}
