// Stand-in for GeckoLib's AnimationState: only what this mod calls.
package software.bernie.geckolib.core.animation;

public class AnimationState {
}
