/*
 * Draws a flipbook explosion over a road roller's impact point during a fixed window of its visual
 * sequence, split across two render phases. In the after-particles level stage it picks a sequence
 * source: the local cinematic frame from RoadRollerClientMovement, or else the nearest qualifying
 * RoadRollerEntity. It then chooses the atlas frame for the current age and projects a
 * camera-facing world quad to GUI-space corners. Those corners are parked in pendingQuad, and the
 * GUI pre-render handler consumes and clears it, drawing the textured quad flat on screen with
 * depth testing off.
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.client.event.RoadRollerClientMovement;
import com.sysaro.mod.entity.RoadRollerEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Subscribed on the Forge bus for the client side only; every member is static and the private
 * constructor blocks instances.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TheWorldRoadRollerExplosionVfx {
   private static final double SEARCH_RADIUS = 128.0D;
   private static final float START_TICK = 420.0F;
   private static final float END_TICK = 460.0F;
   /**
    * Seventeen frames held for two ticks each make the 34-tick window that onRenderLevelStage
    * checks with literal values.
    */
   private static final int FRAME_COUNT = 17;
   private static final float FRAME_TICKS = 2.0F;
   private static final float GIF_DURATION_TICKS = 34.0F;
   /**
    * The billboard's side length; onRenderLevelStage uses half of it, 6.3, as a literal both for
    * lifting the center and for the half extents.
    */
   public static final float WORLD_SIZE = 12.6F;
   public static final float BOTTOM_OFFSET_Y = 0.1F;
   private static final int SOURCE_FRAME_SIZE = 200;
   private static final int ATLAS_PADDING = 2;
   /**
    * Each cell is a 200-pixel frame with 2 pixels of padding on both sides, so 5 columns and 4
    * rows of 204 give the 1020 by 816 atlas; frameUv repeats these as literals.
    */
   private static final int ATLAS_CELL_SIZE = 204;
   private static final int ATLAS_COLUMNS = 5;
   private static final int ATLAS_ROWS = 4;
   private static final int ATLAS_WIDTH = 1020;
   private static final int ATLAS_HEIGHT = 816;
   private static final ResourceLocation EXPLOSION_ATLAS = new ResourceLocation("jojo", "textures/effect/road_roller_explosion_gif_atlas.png");
   /**
    * Hand-off between the two handlers on the render thread: written by the level stage, read and
    * cleared by the GUI pre event, with null meaning nothing to draw this frame.
    */
   private static TheWorldRoadRollerExplosionVfx.ScreenQuad pendingQuad;

   private TheWorldRoadRollerExplosionVfx() {
   }

   @SubscribeEvent
   public static void onRenderLevelStage(RenderLevelStageEvent event) {
      // Only this stage does work; the event fires for other stages too, and without the check the
      // quad would be recomputed several times per frame.
      if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
         // Cleared before any early return, so a frame that fails a check draws nothing instead of
         // reusing the previous frame's corners.
         pendingQuad = null;
         Minecraft minecraft = Minecraft.m_91087_();
         if (minecraft.f_91073_ != null && minecraft.f_91074_ != null) {
            float partialTick = Mth.m_14036_(event.getPartialTick(), 0.0F, 1.0F);
            RoadRollerEntity roadRoller = null;
            RoadRollerClientMovement.VisualFrame cinematicFrame = RoadRollerClientMovement.getLocalVisualFrame(partialTick);
            float sequenceAge;
            Vec3 impactBase;
            // The cinematic frame wins when present, but only inside ages 420 up to 454, the
            // 34-tick explosion window; outside it the nearest entity with an age in the same
            // window is used.
            if (cinematicFrame != null && cinematicFrame.age() >= 420.0F && cinematicFrame.age() < 454.0F) {
               sequenceAge = cinematicFrame.age();
               impactBase = cinematicFrame.roadRollerPosition();
            } else {
               roadRoller = findActiveExplosion(minecraft, partialTick);
               if (roadRoller == null) {
                  return;
               }

               sequenceAge = roadRoller.getVisualSequenceAge(partialTick);
               impactBase = roadRoller.m_20318_(partialTick);
            }

            float age = sequenceAge - 420.0F;
            if (!(age < 0.0F) && !(age >= 34.0F) && !(age > 40.0F)) {
               // Each frame lasts two ticks: a sequence age of 431.5 gives age 11.5 and frame 5,
               // which frameUv maps to column 0, row 1. The clamp keeps the index inside the 17
               // atlas frames.
               int frame = Mth.m_14045_((int)Math.floor((double)(age / 2.0F)), 0, 16);
               TheWorldRoadRollerExplosionVfx.FrameUv uv = frameUv(frame);
               Camera camera = event.getCamera();
               Vec3 cameraPosition = camera.m_90583_();
               // Right and up are taken from the camera's rotation, so the quad always faces the
               // viewer.
               Vec3 cameraRight = rotatedCameraAxis(camera, 1.0F, 0.0F, 0.0F);
               Vec3 cameraUp = rotatedCameraAxis(camera, 0.0F, 1.0F, 0.0F);
               // Camera-facing billboard whose bottom edge sits just above the impact point
               Vec3 impact = impactBase.m_82520_(0.0D, 0.10000000149011612D, 0.0D);
               // The center is lifted straight up while the corners spread along the camera's up
               // axis, so the bottom edge meets the impact point exactly only when that axis is
               // vertical.
               Vec3 center = impact.m_82520_(0.0D, 6.300000190734863D, 0.0D);
               Vec3 halfRight = cameraRight.m_82490_(6.300000190734863D);
               Vec3 halfUp = cameraUp.m_82490_(6.300000190734863D);
               Vec3 topLeft = center.m_82546_(halfRight).m_82549_(halfUp);
               Vec3 topRight = center.m_82549_(halfRight).m_82549_(halfUp);
               Vec3 bottomRight = center.m_82549_(halfRight).m_82546_(halfUp);
               Vec3 bottomLeft = center.m_82546_(halfRight).m_82546_(halfUp);
               PoseStack poseStack = event.getPoseStack();
               poseStack.m_85836_();

               try {
                  // Translating by the negated camera position turns the pose matrix into a
                  // world-to-view transform for absolute world coordinates. Copying it before the
                  // pop keeps it valid afterwards.
                  poseStack.m_85837_(-cameraPosition.f_82479_, -cameraPosition.f_82480_, -cameraPosition.f_82481_);
                  Matrix4f view = new Matrix4f(poseStack.m_85850_().m_252922_());
                  Matrix4f projection = new Matrix4f(event.getProjectionMatrix());
                  int guiWidth = minecraft.m_91268_().m_85445_();
                  int guiHeight = minecraft.m_91268_().m_85446_();
                  // Skips projection when the GUI has no area, since the GUI coordinates would be
                  // meaningless.
                  if (guiWidth <= 0 || guiHeight <= 0) {
                     return;
                  }

                  TheWorldRoadRollerExplosionVfx.ScreenVertex v0 = project(view, projection, topLeft, guiWidth, guiHeight, uv.u0, uv.v0);
                  TheWorldRoadRollerExplosionVfx.ScreenVertex v1 = project(view, projection, topRight, guiWidth, guiHeight, uv.u1, uv.v0);
                  TheWorldRoadRollerExplosionVfx.ScreenVertex v2 = project(view, projection, bottomRight, guiWidth, guiHeight, uv.u1, uv.v1);
                  TheWorldRoadRollerExplosionVfx.ScreenVertex v3 = project(view, projection, bottomLeft, guiWidth, guiHeight, uv.u0, uv.v1);
                  // If any corner is behind the camera or not finite, the whole quad is skipped
                  // for this frame rather than drawn partially.
                  if (v0 == null || v1 == null || v2 == null || v3 == null) {
                     return;
                  }

                  pendingQuad = new TheWorldRoadRollerExplosionVfx.ScreenQuad(v0, v1, v2, v3);
               } finally {
                  // Runs on every exit from the try, including the early returns, so the push
                  // always has a matching pop.
                  poseStack.m_85849_();
               }
            }
         }
      }
   }

   /**
    * Lowest priority lets other handlers of this event run first.
    */
   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
      TheWorldRoadRollerExplosionVfx.ScreenQuad quad = pendingQuad;
      if (quad != null) {
         // Clearing on read means each projected quad is drawn at most once.
         pendingQuad = null;
         Minecraft minecraft = Minecraft.m_91087_();
         if (minecraft.f_91073_ != null) {
            // The framebuffer bindings are saved because the next line switches the render target;
            // the finally block rebinds them.
            int previousDrawFramebuffer = GL11.glGetInteger(36006);
            int previousReadFramebuffer = GL11.glGetInteger(36010);
            minecraft.m_91385_().m_83947_(false);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            // The quad is drawn with culling off because its winding in screen space depends on
            // the view, and with depth testing off so world geometry never hides it.
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172820_);
            RenderSystem.setShaderTexture(0, EXPLOSION_ATLAS);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

            try {
               GuiGraphics graphics = event.getGuiGraphics();
               Matrix4f guiPose = graphics.m_280168_().m_85850_().m_252922_();
               BufferBuilder builder = Tesselator.m_85913_().m_85915_();
               // Each vertex carries GUI position, atlas UV and opaque white colour, and is passed
               // through the GuiGraphics pose matrix at depth 0.
               builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
               putVertex(builder, guiPose, quad.topLeft);
               putVertex(builder, guiPose, quad.topRight);
               putVertex(builder, guiPose, quad.bottomRight);
               putVertex(builder, guiPose, quad.bottomLeft);
               BufferUploader.m_231202_(builder.m_231175_());
            } finally {
               // Resets state to fixed defaults rather than to what was set before, so later GUI
               // drawing sees depth test, depth writes and culling on and blending off.
               RenderSystem.depthMask(true);
               RenderSystem.enableDepthTest();
               RenderSystem.enableCull();
               RenderSystem.disableBlend();
               RenderSystem.defaultBlendFunc();
               RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
               GL30.glBindFramebuffer(36009, previousDrawFramebuffer);
               GL30.glBindFramebuffer(36008, previousReadFramebuffer);
            }
         }
      }
   }

   private static RoadRollerEntity findActiveExplosion(Minecraft minecraft, float partialTick) {
      // Searches a box around the player's bounding box grown by 128 blocks, keeping live rollers
      // whose sequence is active and whose age is in the 420 to 454 window.
      List<RoadRollerEntity> rollers = minecraft.f_91073_
         .m_6443_(
            RoadRollerEntity.class,
            minecraft.f_91074_.m_20191_().m_82400_(128.0D),
            roller -> roller.m_6084_() && !roller.m_213877_() && roller.isSequenceActive()
               && roller.getVisualSequenceAge(partialTick) >= 420.0F
               && roller.getVisualSequenceAge(partialTick) < 454.0F
         );

      if (rollers.isEmpty()) {
         return null;
      }

      // Among several matches, the one with the smallest squared distance to the player is chosen.
      return rollers.stream().min(Comparator.comparingDouble(entity -> entity.m_20280_(minecraft.f_91074_))).orElse(null);
   }

   // Projects a world position to GUI coordinates; null when behind the camera or not finite
   private static TheWorldRoadRollerExplosionVfx.ScreenVertex project(Matrix4f view, Matrix4f projection, Vec3 world, int guiWidth, int guiHeight, float u, float v) {
      Vector4f clip = new Vector4f((float)world.f_82479_, (float)world.f_82480_, (float)world.f_82481_, 1.0F);
      view.transform(clip);
      projection.transform(clip);
      // A w near zero or negative means the point is on or behind the camera plane, where the
      // perspective divide would blow up or mirror the point.
      if (!Float.isFinite(clip.x) || !Float.isFinite(clip.y) || !Float.isFinite(clip.z) || !Float.isFinite(clip.w) || clip.w <= 1.0E-4F) {
         return null;
      }

      float invW = 1.0F / clip.w;
      float ndcX = clip.x * invW;
      float ndcY = clip.y * invW;
      // Maps normalized device x and y from the range -1 to 1 onto 0 to width and 0 to height. Y
      // is flipped because GUI y grows downward, so ndcY 1 lands on the top edge. Points off
      // screen are kept, not clamped.
      float screenX = (ndcX * 0.5F + 0.5F) * (float)guiWidth;
      float screenY = (0.5F - ndcY * 0.5F) * (float)guiHeight;
      return !Float.isFinite(screenX) || !Float.isFinite(screenY) ? null : new TheWorldRoadRollerExplosionVfx.ScreenVertex(screenX, screenY, u, v);
   }

   private static void putVertex(BufferBuilder builder, Matrix4f pose, TheWorldRoadRollerExplosionVfx.ScreenVertex vertex) {
      builder.m_252986_(pose, vertex.x, vertex.y, 0.0F).m_7421_(vertex.u, vertex.v).m_6122_(255, 255, 255, 255).m_5752_();
   }

   // UVs of a frame in the 5x4 atlas of 200px frames with 2px padding per side
   private static TheWorldRoadRollerExplosionVfx.FrameUv frameUv(int frame) {
      // Frame 16 gives column 1, row 3, so left 206, top 614, right 406 and bottom 814 pixels,
      // which become u 206/1020 to 406/1020 and v 614/816 to 814/816.
      int col = frame % 5;
      int row = frame / 5;
      float leftPx = (float)(col * 204 + 2);
      float topPx = (float)(row * 204 + 2);
      float rightPx = leftPx + 200.0F;
      float bottomPx = topPx + 200.0F;
      return new TheWorldRoadRollerExplosionVfx.FrameUv(leftPx / 1020.0F, topPx / 816.0F, rightPx / 1020.0F, bottomPx / 816.0F);
   }

   private static Vec3 rotatedCameraAxis(Camera camera, float x, float y, float z) {
      Vector3f axis = new Vector3f(x, y, z);
      // Rotates a unit axis by the camera's orientation quaternion; the result is normalized
      // before use as a billboard direction.
      axis.rotate(camera.m_253121_());
      return new Vec3((double)axis.x(), (double)axis.y(), (double)axis.z()).m_82541_();
   }

   /**
    * Four projected corners, stored in the order they are emitted as one quad.
    */
   private static final class ScreenQuad {
      private final TheWorldRoadRollerExplosionVfx.ScreenVertex topLeft;
      private final TheWorldRoadRollerExplosionVfx.ScreenVertex topRight;
      private final TheWorldRoadRollerExplosionVfx.ScreenVertex bottomRight;
      private final TheWorldRoadRollerExplosionVfx.ScreenVertex bottomLeft;

      private ScreenQuad(
         TheWorldRoadRollerExplosionVfx.ScreenVertex topLeft,
         TheWorldRoadRollerExplosionVfx.ScreenVertex topRight,
         TheWorldRoadRollerExplosionVfx.ScreenVertex bottomRight,
         TheWorldRoadRollerExplosionVfx.ScreenVertex bottomLeft
      ) {
         this.topLeft = topLeft;
         this.topRight = topRight;
         this.bottomRight = bottomRight;
         this.bottomLeft = bottomLeft;
      }
   }

   /**
    * A corner's position in GUI pixels together with its atlas texture coordinates.
    */
   private static final class ScreenVertex {
      private final float x;
      private final float y;
      private final float u;
      private final float v;

      private ScreenVertex(float x, float y, float u, float v) {
         this.x = x;
         this.y = y;
         this.u = u;
         this.v = v;
      }
   }

   /**
    * Normalized atlas coordinates, with u0 and v0 at the frame's top-left and u1 and v1 at its
    * bottom-right.
    */
   private static record FrameUv(float u0, float v0, float u1, float v1) {
   }
}
