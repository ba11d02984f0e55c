// Stand-in for Minecraft's GameRenderer: only what this mod calls, and one frame drawn as the game draws it (events
// and renderers run; nothing reaches a screen). The launcher draws no frames.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Unlike Minecraft's GameRenderer, no view bobbing or hurt shake is applied to the pose before the
 * level stages are posted.
 */
public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera m_109153_() {
        return mainCamera;
    }

    /**
     * Both shader getters always give null here, whereas Minecraft's return the shader instances
     * it has loaded.
     */
    public static ShaderInstance m_172667_() {
        return null;
    }

    public static ShaderInstance m_172820_() {
        return null;
    }

    /**
     * One frame, between RenderTickEvent START and END: the camera at the camera entity's eyes (read after START, where
     * a listener may switch it), with the angles and field of view Forge's events leave; the level's stages, each entity
     * in view drawn through its renderer after the sky; the hands in first person (RenderHandEvent); then the HUD unless
     * it is hidden.
     */
    public void render(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        minecraft.partialTick = partialTick;
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTick));
        Entity viewer = minecraft.m_91288_();
        if (viewer == null) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTick));
            return;
        }
        mainCamera.setup(viewer, partialTick);
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(mainCamera, partialTick,
                mainCamera.m_90590_(), mainCamera.m_90589_(), 0.0F);
        MinecraftForge.EVENT_BUS.post(angles);
        mainCamera.setRotation(angles.getYaw(), angles.getPitch());
        // The field of view starts from the option value with no sprint or effect modifier, unlike
        // Minecraft, which applies those before posting ComputeFov.
        ViewportEvent.ComputeFov fov = new ViewportEvent.ComputeFov(mainCamera, partialTick,
                minecraft.f_91066_.m_231837_().m_231551_(), true);
        MinecraftForge.EVENT_BUS.post(fov);
        Window window = minecraft.m_91268_();
        // The far plane is fixed at 1024 here, whereas Minecraft derives it from the render
        // distance.
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(fov.getFOV()),
                (float) window.m_85441_() / window.m_85442_(), 0.05F, 1024.0F);
        // The view turns the world about the camera: roll, pitch, then yaw (the camera looks along -z).
        float radians = (float) Math.PI / 180.0F;
        PoseStack poseStack = new PoseStack();
        poseStack.m_252781_(new Quaternionf().rotationZ(angles.getRoll() * radians)
                .rotateX(angles.getPitch() * radians).rotateY((angles.getYaw() + 180.0F) * radians));
        Vec3 camera = mainCamera.m_90583_();
        Frustum frustum = new Frustum(poseStack.m_85850_().m_252922_(), projection);
        frustum.prepare(camera.f_82479_, camera.f_82480_, camera.f_82481_);

        // Only four stages are posted here, while Minecraft also posts the block, block-entity,
        // weather and level stages.
        stage(RenderLevelStageEvent.Stage.AFTER_SKY, poseStack, projection, partialTick);
        EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        dispatcher.prepare(mainCamera);
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        boolean firstPerson = minecraft.f_91066_.m_92176_() == CameraType.FIRST_PERSON;
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            EntityRenderer<? super Entity> renderer = dispatcher.m_114382_(entity);
            if (renderer == null || entity == viewer && firstPerson
                    || !renderer.m_5523_(entity, frustum, camera.f_82479_, camera.f_82480_, camera.f_82481_)) {
                continue;
            }
            Vec3 at = entity.m_20318_(partialTick);
            // Every entity gets full block and sky light here, not the level's light at its
            // position as in Minecraft.
            dispatcher.render(entity, at.f_82479_ - camera.f_82479_, at.f_82480_ - camera.f_82480_,
                    at.f_82481_ - camera.f_82481_, Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_()),
                    partialTick, poseStack, buffers, LightTexture.m_109885_(15, 15));
        }
        buffers.m_109911_();
        stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, poseStack, projection, partialTick);
        stage(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, poseStack, projection, partialTick);
        stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, poseStack, projection, partialTick);
        if (firstPerson) {
            for (InteractionHand hand : InteractionHand.values()) {
                MinecraftForge.EVENT_BUS.post(new RenderHandEvent(hand));
            }
        }
        if (!minecraft.f_91066_.f_92062_) {
            renderGui(partialTick);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTick));
    }

    private static void renderGui(float partialTick) {
        GuiGraphics graphics = new GuiGraphics();
        if (MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, partialTick))) {
            return;
        }
        for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
            if (!MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(graphics, partialTick, overlay.type()))) {
                MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(graphics, partialTick, overlay.type()));
            }
        }
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, partialTick));
    }

    private void stage(RenderLevelStageEvent.Stage stage, PoseStack poseStack, Matrix4f projection, float partialTick) {
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, projection, partialTick, mainCamera));
    }
}
