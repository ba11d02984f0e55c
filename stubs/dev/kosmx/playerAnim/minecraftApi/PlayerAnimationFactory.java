// Stand-in for PlayerAnimator's PlayerAnimationFactory: keeps the registered layer factories.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface PlayerAnimationFactory {
    FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();

    IAnimation invoke(AbstractClientPlayer player);

    final class FactoryHolder {
        private final Map<ResourceLocation, PlayerAnimationFactory> factories = new ConcurrentHashMap<>();
        private final Map<ResourceLocation, Integer> priorities = new ConcurrentHashMap<>();

        private FactoryHolder() {
        }

        public void registerFactory(ResourceLocation id, int priority, PlayerAnimationFactory factory) {
            this.factories.put(id, factory);
            this.priorities.put(id, priority);
        }

        /** The layer the factory registered under {@code id} makes for this player, or null if none is registered. */
        IAnimation create(ResourceLocation id, AbstractClientPlayer player) {
            PlayerAnimationFactory factory = this.factories.get(id);
            return factory == null ? null : factory.invoke(player);
        }

        int priority(ResourceLocation id) {
            return this.priorities.getOrDefault(id, 0);
        }
    }
}
