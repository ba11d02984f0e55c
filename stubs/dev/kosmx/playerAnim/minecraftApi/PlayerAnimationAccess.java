// Stand-in for PlayerAnimator's PlayerAnimationAccess: each player keeps the layers the registered factories made for it,
// and they tick with his client tick, as the library's animation stack does.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationAccess {
    private static final Map<AbstractClientPlayer, PlayerAssociatedAnimationData> DATA =
            Collections.synchronizedMap(new WeakHashMap<>());

    private PlayerAnimationAccess() {
    }

    public static PlayerAssociatedAnimationData getPlayerAssociatedData(AbstractClientPlayer player) {
        return DATA.computeIfAbsent(player, PlayerAssociatedAnimationData::new);
    }

    public static final class PlayerAssociatedAnimationData {
        private final WeakReference<AbstractClientPlayer> player;
        private final Map<ResourceLocation, IAnimation> layers = new HashMap<>();

        private PlayerAssociatedAnimationData(AbstractClientPlayer player) {
            this.player = new WeakReference<>(player);
        }

        /** The player's layer for {@code id}, made by the factory registered under that id on first use. */
        public synchronized IAnimation get(ResourceLocation id) {
            IAnimation layer = this.layers.get(id);
            if (layer == null) {
                layer = PlayerAnimationFactory.ANIMATION_DATA_FACTORY.create(id, this.player.get());
                if (layer != null) {
                    this.layers.put(id, layer);
                }
            }
            return layer;
        }

        /** The library's stack tick, which it runs at the end of each client player's tick: each active layer, by priority. */
        public synchronized void tick() {
            this.layers.entrySet().stream()
                    .sorted(Comparator.comparingInt(entry -> PlayerAnimationFactory.ANIMATION_DATA_FACTORY.priority(entry.getKey())))
                    .map(Map.Entry::getValue)
                    .filter(IAnimation::isActive)
                    .forEach(IAnimation::tick);
        }
    }
}
