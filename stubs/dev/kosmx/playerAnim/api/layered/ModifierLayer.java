// Stand-in for PlayerAnimator's ModifierLayer: keeps the animation it was told to play.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private T animation;

    public ModifierLayer() {
    }

    public T getAnimation() {
        return this.animation;
    }

    public void setAnimation(T animation) {
        this.animation = animation;
    }

    /** The fade is not played here: the new animation simply replaces the old one. */
    public void replaceAnimationWithFade(AbstractFadeModifier fadeModifier, T newAnimation) {
        this.animation = newAnimation;
    }

    @Override
    public void tick() {
        if (this.animation != null) {
            this.animation.tick();
        }
    }

    @Override
    public boolean isActive() {
        return this.animation != null && this.animation.isActive();
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        return this.animation == null ? value0 : this.animation.get3DTransform(modelName, type, tickDelta, value0);
    }

    @Override
    public void setupAnim(float tickDelta) {
        if (this.animation != null) {
            this.animation.setupAnim(tickDelta);
        }
    }
}
