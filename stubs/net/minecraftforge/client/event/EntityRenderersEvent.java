// Stand-in for Forge's EntityRenderersEvent: only what this mod calls. The client setup fires RegisterRenderers, builds the renderers, then fires AddLayers.
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.Event;

/**
 * RegisterRenderers keeps one provider per entity type in registration order, a repeat replacing
 * the earlier one; AddLayers looks up built renderers by type and player renderers by skin name.
 */
public abstract class EntityRenderersEvent extends Event {
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType,
                                                              EntityRendererProvider<T> provider) {
            providers.put(entityType, provider);
        }

        public Map<EntityType<?>, EntityRendererProvider<?>> getProviders() {
            return Collections.unmodifiableMap(providers);
        }
    }

    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRenderer<?>> renderers;
        private final Map<String, PlayerRenderer> skins;

        public AddLayers(Map<EntityType<?>, EntityRenderer<?>> renderers, Map<String, PlayerRenderer> skins) {
            this.renderers = renderers;
            this.skins = skins;
        }

        public PlayerRenderer getSkin(String skinName) {
            return skins.get(skinName);
        }

        public EntityRenderer<?> getEntityRenderer(EntityType<?> entityType) {
            return renderers.get(entityType);
        }
    }
}
