// Stand-in for Minecraft's EntityRendererProvider: only what this mod calls; the launcher calls create(context).
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

/**
 * The context carries only the dispatcher and the item renderer, out of the many services the
 * game's context holds.
 */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        final EntityRenderDispatcher entityRenderDispatcher;
        private final ItemRenderer itemRenderer;

        public Context(EntityRenderDispatcher entityRenderDispatcher, ItemRenderer itemRenderer) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.itemRenderer = itemRenderer;
        }

        public ItemRenderer m_174025_() {
            return itemRenderer;
        }
    }
}
