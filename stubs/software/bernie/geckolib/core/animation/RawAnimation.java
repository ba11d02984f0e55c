// Stand-in for GeckoLib's RawAnimation: the list of animation names to play, in order.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        this.stages.add(new Stage(animationName, false));
        return this;
    }

    public RawAnimation thenLoop(String animationName) {
        this.stages.add(new Stage(animationName, true));
        return this;
    }

    @Override
    public String toString() {
        return "RawAnimation" + this.stages;
    }

    /**
     * GeckoLib's Stage holds a loop type, not a boolean.
     */
    public record Stage(String animationName, boolean loop) {
    }
}
