// Stand-in for Minecraft's EntityRenderDispatcher: only what this mod calls (also a mixin target); the launcher fills the
// renderer maps, a frame draws each entity through its renderer, and F3+B turns the hitbox view on or off.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    public final Map<String, EntityRenderer<? extends AbstractClientPlayer>> playerRenderers = new HashMap<>();
    private final Quaternionf cameraOrientation = new Quaternionf();
    private boolean renderHitBoxes;

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends AbstractClientPlayer> renderer = playerRenderers.get(player.m_108564_());
            return (EntityRenderer<? super T>) (renderer != null ? renderer : playerRenderers.get("default"));
        }
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    /** Before a frame's entities are drawn: billboards then face the camera. */
    public void prepare(Camera camera) {
        cameraOrientation.set(camera.m_253121_());
    }

    /** Draws the entity through its renderer at (x, y, z) from the camera, moved by the renderer's offset. */
    public <T extends Entity> void render(T entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        EntityRenderer<? super T> renderer = m_114382_(entity);
        Vec3 offset = renderer.m_7860_(entity, partialTick);
        poseStack.m_85836_();
        poseStack.m_85837_(x + offset.f_82479_, y + offset.f_82480_, z + offset.f_82481_);
        // Shadow, fire and the hitbox view are not drawn here, unlike the game.
        renderer.m_7392_(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }

    public boolean m_114377_() {
        return renderHitBoxes;
    }

    /** setRenderHitBoxes: F3+B's switch. */
    public void setRenderHitBoxes(boolean renderHitBoxes) {
        this.renderHitBoxes = renderHitBoxes;
    }

    public Quaternionf m_253208_() {
        return cameraOrientation;
    }
}
