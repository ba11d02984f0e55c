// Stand-in for GeckoLib's SingletonGeoAnimatable: only what this mod calls; a trigger goes straight to the controller.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface SingletonGeoAnimatable extends GeoAnimatable {
    /** Nothing to register: with one integrated game there is no network sync to set up. */
    static void registerSyncedAnimatable(GeoAnimatable animatable) {
    }

    /** Makes the named controller of this instance play its triggerable animation {@code animName}. */
    default void triggerAnim(Entity relatedEntity, long instanceId, String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(instanceId).tryTriggerAnimation(controllerName, animName);
    }
}
