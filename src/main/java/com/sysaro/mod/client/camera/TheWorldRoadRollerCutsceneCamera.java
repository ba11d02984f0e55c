/*
 * Drives a scripted third-person camera for the road roller sequence from Forge client events,
 * keyed to the age of the local visual frame that RoadRollerClientMovement supplies. On the first
 * camera-angle event with a frame, start captures the current camera pose, camera type and machine
 * yaw. Each later event builds an authored shot for the current age in buildShot, blends it in
 * from the captured pose over the first 6 age units and out toward the live or shoulder-camera
 * pose after 452, then writes it to the camera. onComputeFov uses the same blend windows for field
 * of view. State lives in static fields shared by all handlers and is cleared in stop, which runs
 * when the frame disappears, when its age reaches 460, or on logout.
 */
package com.sysaro.mod.client.camera;

import com.sysaro.mod.client.event.RoadRollerClientMovement;
import com.sysaro.mod.mixin.client.CameraPositionInvoker;
import com.sysaro.mod.stand.theworld.RoadRollerRigTransform;
import com.sysaro.mod.stand.theworld.TheWorldRoadRollerMotion;
import com.sysaro.mod.stand.theworld.TheWorldRoadRollerTuning;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only third-person camera for The World Road Roller sequence.
 */
@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TheWorldRoadRollerCutsceneCamera {
   /**
    * Point on the road roller model, in model-local units, that renderedModelPointToWorld turns
    * into the world-space roller center each frame using the locked machine yaw and the age. The
    * overhead and wide shots aim at this point.
    */
   private static final Vec3 MODEL_CENTER_LOCAL = new Vec3(0.0D, 2.015625D, 0.28125D);

   private TheWorldRoadRollerCutsceneCamera() {}

   /**
    * True between start and stop. start only runs while this is false, so the intro pose is
    * captured once per sequence.
    */
   private static boolean active;
   /**
    * Camera type in use before the sequence. stop either restores it or passes it to the shoulder
    * camera.
    */
   private static CameraType previousCameraType;
   /**
    * Camera position at start. Over the first 6 age units the shot blends from here, along with
    * introYaw and introPitch, into the authored shot.
    */
   private static Vec3 introPosition;
   private static float introYaw;
   private static float introPitch;
   /**
    * Position written by the latest apply. stop passes it to CombatShoulderCamera so that camera
    * can continue from where this one left off.
    */
   private static Vec3 lastAppliedPosition;
   /**
    * Per-frame smoothing state for the 180 to 230 close-up. buildShot resets it whenever the age
    * is outside that window, so the next entry snaps to the target instead of easing from a stale
    * value.
    */
   private static Vec3 closeupSmoothedHeadOffset;
   private static Vec3 closeupSmoothedForward;
   private static boolean closeupAnchorActive;
   /**
    * Per-frame smoothing state for the 260 to 350 combat shots. It is reset outside that window in
    * the same way as the close-up state.
    */
   private static Vec3 combatSmoothedFaceOffset;

   // Ground-track height captured when the sequence starts.
   private static double groundTrackBaseY = Double.NaN;
   /**
    * Machine yaw captured at start. It stays NaN while unset so getLockedMachineYaw returns its
    * fallback.
    */
   private static float lockedMachineYaw = Float.NaN;

   public static boolean isActive() {
      return active;
   }

   /**
    * Machine yaw locked when the camera started; returns the fallback while inactive or unset.
    */
   public static float getLockedMachineYaw(float fallback) {
      return active && !Float.isNaN(lockedMachineYaw) ? lockedMachineYaw : fallback;
   }

   /**
    * While the local sequence is active this hides only the vanilla crosshair. Overlays without an
    * id pass the null checks untouched, and all other overlays draw as normal.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void onRenderOverlayPre(RenderGuiOverlayEvent.Pre event) {
      if (!RoadRollerClientMovement.isLocalSequenceActive()) {
         return;
      }
      if (event.getOverlay() != null
            && event.getOverlay().id() != null
            && event.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id())) {
         if (event.isCancelable()) {
            event.setCanceled(true);
         }
      }
   }

   /**
    * Stops the camera as soon as the local visual frame is no longer available.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void onCameraAnglesEarly(ViewportEvent.ComputeCameraAngles event) {
      // Highest priority clears the state before lower-priority listeners of this event run. The
      // partial tick is narrowed to float for the frame lookup.
      if (active && RoadRollerClientMovement.getLocalVisualFrame((float)event.getPartialTick()) == null) {
         stop(Minecraft.m_91087_());
      }
   }

   /**
    * Lowest priority makes this listener run after the others on the event, so the position, yaw,
    * pitch and roll it sets are the final ones.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
      Minecraft minecraft = Minecraft.m_91087_();
      RoadRollerClientMovement.VisualFrame frame =
            RoadRollerClientMovement.getLocalVisualFrame((float)event.getPartialTick());
      // Age 460 is where the last shot ends. At or past it the camera stops and vanilla control
      // resumes.
      if (frame == null || frame.age() >= 460.0F) {
         stop(minecraft);
         return;
      }

      // On the first frame only, this captures the intro pose before any shot is applied.
      if (!active) start(minecraft, event, frame);
      // Re-applied every frame, so a camera type or camera entity change made mid-sequence is
      // undone.
      keepRealPlayerCamera(minecraft);

      // Target for the outro blend, read before apply overwrites the event's angles.
      Vec3 livePosition = liveReturnPosition(minecraft, event);
      float liveYaw = event.getYaw();
      float livePitch = event.getPitch();
      CameraTransform shot = buildShot(frame);
      float age = frame.age();
      // Intro blend example: at age 3, p = smoothStep(3 / 6) = 0.5. Position, yaw and pitch then
      // sit halfway between the captured pose and the shot, and roll is half the shot's roll.
      if (introPosition != null && age < 6.0F) {
         float p = smoothStep(age / Math.max(1.0F, 6.0F));
         shot = new CameraTransform(introPosition.m_165921_(shot.position(), p),
               Mth.m_14189_(p, introYaw, shot.yaw()), Mth.m_14179_(p, introPitch, shot.pitch()),
               Mth.m_14179_(p, 0.0F, shot.roll()));
      }
      float restoreStart = 452.0F;
      // Outro blend over the last 8 age units before 460. At age 456, p = smoothStep(4 / 8) = 0.5,
      // halfway toward the live pose.
      if (age > restoreStart) {
         float p = smoothStep((age - restoreStart)
               / Math.max(1.0F, 8.0F));
         shot = new CameraTransform(shot.position().m_165921_(livePosition, p),
               Mth.m_14189_(p, shot.yaw(), liveYaw), Mth.m_14179_(p, shot.pitch(), livePitch),
               Mth.m_14179_(p, shot.roll(), 0.0F));
      }
      apply(event, shot);
   }

   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void onComputeFov(ViewportEvent.ComputeFov event) {
      // The FOV is left untouched when the event did not use the configured FOV setting.
      if (!event.usedConfiguredFov()) return;
      RoadRollerClientMovement.VisualFrame frame =
            RoadRollerClientMovement.getLocalVisualFrame((float)event.getPartialTick());
      if (frame == null || frame.age() >= 460.0F) return;
      double authored = cinematicFov(frame.age());
      double liveFov = event.getFOV();
      // Uses the same intro and outro windows as onCameraAngles, so FOV and pose ease in and out
      // together, with the live FOV as the blend endpoint.
      if (frame.age() < 6.0F) {
         float p = smoothStep(frame.age() / Math.max(1.0F, 6.0F));
         authored = Mth.m_14139_(p, liveFov, authored);
      }
      float restoreStart = 452.0F;
      if (frame.age() > restoreStart) {
         float p = smoothStep((frame.age() - restoreStart)
               / Math.max(1.0F, 8.0F));
         authored = Mth.m_14139_(p, authored, liveFov);
      }
      // The result is clamped to at least 1 degree.
      event.setFOV(Math.max(1.0D, authored));
   }

   @SubscribeEvent
   public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
      // Clears state on disconnect. stop ignores the call when the camera is not active.
      stop(Minecraft.m_91087_());
   }

   private static void start(Minecraft minecraft,
                             ViewportEvent.ComputeCameraAngles event,
                             RoadRollerClientMovement.VisualFrame frame) {
      // Captures everything later needed to blend in and to restore: the camera type, the current
      // camera pose, and the machine yaw that buildShot keeps using for the whole sequence.
      previousCameraType = minecraft.f_91066_.m_92176_();
      introPosition = event.getCamera().m_90583_();
      introYaw = event.getYaw();
      introPitch = event.getPitch();
      lastAppliedPosition = introPosition;
      lockedMachineYaw = frame.visualYaw();
      Vec3 authoredStart = RoadRollerClientMovement.getLocalAuthoredPlayerPosition(0.0F);
      // Ground-track height comes from the authored player position at time 0 when one exists,
      // otherwise from the current feet. The opening shot's height therefore does not follow the
      // feet's later vertical movement.
      groundTrackBaseY = authoredStart != null ? authoredStart.f_82480_ : frame.playerFeet().f_82480_;
      active = true;
      keepRealPlayerCamera(minecraft);
   }

   private static void stop(Minecraft minecraft) {
      // The guard makes repeated calls harmless, which matters because several handlers can reach
      // stop in the same frame.
      if (!active) return;
      if (minecraft != null) {
         // Puts the player back as the camera entity if another entity took over.
         if (minecraft.f_91074_ != null && minecraft.m_91288_() != minecraft.f_91074_) minecraft.m_91118_(minecraft.f_91074_);
         // When the shoulder camera runs next and a position has been applied, it receives the
         // last position and the previous type instead of the type being restored here.
         if (CombatShoulderCamera.shouldUseShoulderCamera(minecraft) && lastAppliedPosition != null) {
            CombatShoulderCamera.acceptCinematicHandoff(lastAppliedPosition, previousCameraType);
         } else if (previousCameraType != null) {
            minecraft.f_91066_.m_92157_(previousCameraType);
         }
      }
      // Every field is cleared so the next sequence starts from scratch. The NaN values make
      // groundTrackPosition and getLockedMachineYaw fall back.
      previousCameraType = null;
      introPosition = null;
      lastAppliedPosition = null;
      closeupSmoothedHeadOffset = null;
      closeupSmoothedForward = null;
      closeupAnchorActive = false;
      combatSmoothedFaceOffset = null;
      groundTrackBaseY = Double.NaN;
      lockedMachineYaw = Float.NaN;
      active = false;
   }

   /**
    * Keeps the real player as the camera entity and forces vanilla third-person back view
    * while the sequence is active.
    */
   private static void keepRealPlayerCamera(Minecraft minecraft) {
      if (minecraft == null || minecraft.f_91074_ == null) return;
      if (minecraft.m_91288_() != minecraft.f_91074_) minecraft.m_91118_(minecraft.f_91074_);
      if (minecraft.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
         minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
      }
   }

   /**
    * Picks a shot by age band, and each band yields a position, a focus point and a roll. lookAt
    * then turns position and focus into yaw and pitch. Offsets use a basis built from the player
    * body yaw derived from the locked machine yaw, so the framing does not swing if the live
    * machine yaw changes.
    */
   private static CameraTransform buildShot(RoadRollerClientMovement.VisualFrame frame) {
      float age = frame.age();
      float machineYaw = getLockedMachineYaw(frame.visualYaw());
      float playerYaw = TheWorldRoadRollerMotion.playerBodyYaw(machineYaw);
      Basis basis = basis(playerYaw);
      Vec3 feet = frame.playerFeet();
      Vec3 rollerCenter = TheWorldRoadRollerTuning.renderedModelPointToWorld(frame.roadRollerPosition(),
            machineYaw, MODEL_CENTER_LOCAL, age);

      Vec3 position;
      Vec3 focus;
      float authoredRoll;

      // Opening ground track, for ages below 120.
      if (age < 120.0F) {
         position = groundTrackPosition(feet, basis);
         focus = groundTrackFocus(feet, basis);
         authoredRoll = 0.0F;
      } else if (age < 180.0F) {
         // Age 150 gives progress 0.5 and p = 0.5, which is halfway from the ground track to the
         // low shot.
         float p = smoothStep(progress(age, 120.0F, 180.0F));
         Vec3 fromPosition = groundTrackPosition(feet, basis);
         Vec3 fromFocus = groundTrackFocus(feet, basis);

            // Blend from the ground track towards a low shot under the roller.
            Vec3 targetPosition = rollerCenter.m_82549_(basis.forward().m_82490_(1.05D))
                  .m_82549_(basis.right().m_82490_(0.08D))
                  .m_82520_(0.0D, -5.15D, 0.0D);
            Vec3 playerFocus = feet.m_82549_(basis.forward().m_82490_(0.0D))
                  .m_82549_(basis.right().m_82490_(0.0D))
                  .m_82520_(0.0D, 1.0D, 0.0D);
            Vec3 rollerFocus = rollerCenter;
            // The target focus sits 28% of the way from the roller center toward a point 1 block
            // above the feet.
            Vec3 targetFocus = rollerFocus.m_165921_(playerFocus, Mth.m_14008_(
                  0.28D, 0.0D, 1.0D));
            position = fromPosition.m_165921_(targetPosition, p);
            focus = fromFocus.m_165921_(targetFocus, p);
            authoredRoll = Mth.m_14179_(p, 0.0F, 0.0F);
      } else if (age < 230.0F) {
         // Close-up of the player's face, for ages 180 to 230.
         float closeupProgress = smoothStep(progress(age, 180.0F, 230.0F));
         float playerOuterPitch = RoadRollerRigTransform.playerOuterPitchDegrees(age);
         Vec3 fallbackRight = basis.right().m_82541_();
         // The fallback frame is world up and body forward, both rotated about the body right axis
         // by the rig's outer pitch for this age, so the frame tilts with the player model.
         Vec3 fallbackUp = rotateAroundAxis(new Vec3(0.0D, 1.0D, 0.0D), fallbackRight, playerOuterPitch).m_82541_();
         Vec3 fallbackForward = rotateAroundAxis(basis.forward(), fallbackRight, playerOuterPitch).m_82541_();
         // Prefer the rendered face anchor when it is finite and within range of the feet.
         RoadRollerFaceAnchor.Anchor faceAnchor = Minecraft.m_91087_().f_91074_ == null
               ? null
               : RoadRollerFaceAnchor.getFresh(Minecraft.m_91087_().f_91074_);
         // The fallback head offset is 1.62 blocks along the tilted up axis.
         Vec3 fallbackHeadOffset = fallbackUp.m_82490_(1.62D);
         Vec3 targetHeadOffset = fallbackHeadOffset;
         if (faceAnchor != null && faceAnchor.centerOffset() != null) {
            Vec3 candidate = faceAnchor.centerOffset();
            // An anchor offset is used only if all three components are finite and its squared
            // length is at most 6.76, which is 2.6 squared.
            double maxDistance = Math.max(0.1D, 2.6D);
            if (Double.isFinite(candidate.f_82479_) && Double.isFinite(candidate.f_82480_)
                  && Double.isFinite(candidate.f_82481_)
                  && candidate.m_82556_() <= maxDistance * maxDistance) {
               targetHeadOffset = candidate;
            }
         }
         // After the first frame the head offset eases toward the target. Gaps up to 0.008 long
         // are ignored; otherwise 18% of the gap is covered per frame, capped at 0.07. For
         // example, a gap of 0.5 gives a step of 0.09, which is cut to 0.07.
         if (closeupAnchorActive && closeupSmoothedHeadOffset != null) {
            Vec3 localDelta = targetHeadOffset.m_82546_(closeupSmoothedHeadOffset);
            double deadzone = Math.max(0.0D, 0.008D);
            if (localDelta.m_82556_() > deadzone * deadzone) {
               double smoothing = Mth.m_14008_(0.18D, 0.0D, 1.0D);
               Vec3 step = localDelta.m_82490_(smoothing);
               double maxStep = Math.max(0.0D, 0.07D);
               if (maxStep > 0.0D && step.m_82556_() > maxStep * maxStep) {
                  step = step.m_82541_().m_82490_(maxStep);
               }
               closeupSmoothedHeadOffset = closeupSmoothedHeadOffset.m_82549_(step);
            }
         } else {
            // The first close-up frame snaps straight to the target.
            closeupSmoothedHeadOffset = targetHeadOffset;
            closeupAnchorActive = true;
         }
         Vec3 closeupCenter = feet.m_82549_(closeupSmoothedHeadOffset);
         Vec3 targetForward = faceAnchor != null
               ? safeDirection(faceAnchor.forward(), fallbackForward)
               : fallbackForward;
         // The forward direction eases 2.8% per frame toward the target, but only while their dot
         // product is at least 0.35, roughly within 69.5 degrees. A larger jump is ignored and the
         // smoothed direction is held.
         if (closeupSmoothedForward == null) {
            closeupSmoothedForward = targetForward;
         } else {
            double dot = closeupSmoothedForward.m_82526_(targetForward);
            if (Double.isFinite(dot)
                  && dot >= 0.35D) {
               double directionSmoothing = Mth.m_14008_(
                     0.028D, 0.0D, 1.0D);
               Vec3 blendedForward = closeupSmoothedForward.m_82490_(1.0D - directionSmoothing)
                     .m_82549_(targetForward.m_82490_(directionSmoothing));
               if (blendedForward.m_82556_() > 1.0E-8D)
                  closeupSmoothedForward = blendedForward.m_82541_();
            }
         }
         Vec3 closeupForward = safeDirection(closeupSmoothedForward, fallbackForward);
         // Builds an orthonormal camera frame. Right is the fallback right with its component
         // along forward removed, and up is forward cross right. Each has a fallback for when it
         // collapses to near zero length.
         Vec3 projectedRight = fallbackRight.m_82546_(closeupForward.m_82490_(fallbackRight.m_82526_(closeupForward)));
         Vec3 closeupRight;
         if (projectedRight.m_82556_() > 1.0E-8D) {
            closeupRight = projectedRight.m_82541_();
         } else if (faceAnchor != null) {
            closeupRight = safeDirection(faceAnchor.right(), fallbackRight);
         } else {
            closeupRight = fallbackRight;
         }
         Vec3 closeupUp = closeupForward.m_82537_(closeupRight);
         if (closeupUp.m_82556_() > 1.0E-8D) {
            closeupUp = closeupUp.m_82541_();
         } else {
            closeupUp = fallbackUp;
         }
         // If up points against the fallback up, right and up are both flipped. This stops the
         // close-up turning upside down while keeping the frame consistent.
         if (closeupUp.m_82526_(fallbackUp) < 0.0D) {
            closeupRight = closeupRight.m_82490_(-1.0D);
            closeupUp = closeupUp.m_82490_(-1.0D);
         }

         // As the close-up progresses the camera pulls in from 2.08 to 1.8 along forward. It is
         // also offset against the right axis and slightly along up.
         double cameraForward = lerp(2.08D,
               1.8D, closeupProgress);
         double cameraRight = lerp(-0.64D,
               -0.46D, closeupProgress);
         double cameraUp = lerp(0.16D,
               0.08D, closeupProgress);
         position = closeupCenter.m_82549_(closeupForward.m_82490_(cameraForward))
               .m_82549_(closeupRight.m_82490_(cameraRight))
               .m_82549_(closeupUp.m_82490_(cameraUp));
         // Focus sits 0.34 below the close-up center along up, with small forward and right
         // nudges.
         focus = closeupCenter.m_82549_(closeupForward.m_82490_(-0.04D))
               .m_82549_(closeupRight.m_82490_(0.04D))
               .m_82549_(closeupUp.m_82490_(-0.34D));
         authoredRoll = Mth.m_14179_(closeupProgress, -4.8F,
               -3.2F);
      } else if (age < 260.0F) {
         // For ages 230 to 260 the camera sits 9.6 above the roller center and looks almost
         // straight down at it.
         position = rollerCenter.m_82549_(basis.forward().m_82490_(-0.35D))
               .m_82549_(basis.right().m_82490_(0.40D))
               .m_82520_(0.0D, 9.60D, 0.0D);
         focus = rollerCenter.m_82549_(basis.forward().m_82490_(0.0D))
               .m_82549_(basis.right().m_82490_(0.0D))
               .m_82520_(0.0D, 0.15D, 0.0D);
         authoredRoll = 0.0F;
      } else if (age < 350.0F) {
         // Combat shots, for ages 260 to 350, framed around the smoothed face center.
         Vec3 faceCenter = combatFaceCenter(feet);
         if (age < 310.0F) {
            float p = smoothStep(progress(age, 260.0F, 310.0F));
            // The first part, 260 to 310, is a slow push toward the face while roll moves from
            // -1.2 to -2.2.
            double cameraForward = lerp(1.08D,
                  0.86D, p);
            double cameraRight = lerp(0.28D,
                  0.1D, p);
            double cameraUp = lerp(-0.1D,
                  -0.18D, p);
            position = faceCenter.m_82549_(basis.forward().m_82490_(cameraForward))
                  .m_82549_(basis.right().m_82490_(cameraRight))
                  .m_82520_(0.0D, cameraUp, 0.0D);
            focus = faceCenter.m_82549_(basis.forward().m_82490_(lerp(0.0D,
                        0.0D, p)))
                  .m_82549_(basis.right().m_82490_(
                        lerp(-0.02D, 0.0D, p)))
                  .m_82520_(0.0D, lerp(-0.07D,
                        -0.1D, p), 0.0D);
            authoredRoll = Mth.m_14179_(p, -1.2F,
                  -2.2F);
         } else {
            final float rawP;
            final float q;
            rawP = progress(age, 310.0F,
                  350.0F);
            // Two-phase move: pull back until mid, then push in for the rest.
            final float mid = Mth.m_14036_(0.42F, 0.10F, 0.90F);
            final double cameraForward;
            final double cameraRight;
            final double cameraUp;
            final double focusForward;
            final double focusRight;
            final double focusUp;
            if (rawP < mid) {
               // Example: at age 320, rawP = 0.25, which is below mid = 0.42. Then q =
               // smoothStep(0.25 / 0.42 ≈ 0.595) ≈ 0.641, giving cameraForward ≈ 0.86 + 0.16 ×
               // 0.641 ≈ 0.963.
               q = smoothStep(Mth.m_14036_(rawP / mid, 0.0F, 1.0F));
               cameraForward = lerp(0.86D,
                     1.02D, q);
               cameraRight = lerp(0.1D,
                     -0.96D, q);
               cameraUp = lerp(-0.18D,
                     -0.68D, q);
               focusForward = lerp(0.0D,
                     0.02D, q);
               focusRight = lerp(0.0D, 0.1D, q);
               focusUp = lerp(-0.1D,
                     -0.04D, q);
               authoredRoll = Mth.m_14179_(q, -2.2F,
                     -7.5F);
            } else {
               // The remaining progress is rescaled to 0..1 over the last 0.58 of the window. At
               // age 340, rawP = 0.75, and (0.75 − 0.42) / 0.58 ≈ 0.569 before smoothing.
               q = smoothStep(Mth.m_14036_((rawP - mid) / (1.0F - mid), 0.0F, 1.0F));
               cameraForward = lerp(1.02D,
                     0.72D, q);
               cameraRight = lerp(-0.96D,
                     -0.86D, q);
               cameraUp = lerp(-0.68D,
                     -1.02D, q);
               focusForward = lerp(0.02D,
                     0.02D, q);
               focusRight = lerp(0.1D,
                     0.16D, q);
               focusUp = lerp(-0.04D,
                     -0.02D, q);
               authoredRoll = Mth.m_14179_(q, -7.5F,
                     -4.5F);
            }
            position = faceCenter.m_82549_(basis.forward().m_82490_(cameraForward))
                  .m_82549_(basis.right().m_82490_(cameraRight))
                  .m_82520_(0.0D, cameraUp, 0.0D);
            focus = faceCenter.m_82549_(basis.forward().m_82490_(focusForward))
                  .m_82549_(basis.right().m_82490_(focusRight))
                  .m_82520_(0.0D, focusUp, 0.0D);
         }
      } else if (age < 360.0F) {
         // The camera rises from 9.8 to 11.3 above the roller center over ages 350 to 360, then
         // holds at 11.3 until 380.
         float p = smoothStep(progress(age, 350.0F, 360.0F));
         position = rollerCenter.m_82549_(basis.forward().m_82490_(
                     lerp(0.35D, 0.35D, p)))
               .m_82549_(basis.right().m_82490_(lerp(-0.25D,
                     -0.25D, p)))
               .m_82520_(0.0D, lerp(9.8D, 11.30D, p), 0.0D);
         focus = rollerCenter.m_82549_(basis.forward().m_82490_(0.0D)).m_82549_(basis.right().m_82490_(0.0D)).m_82520_(0.0D, 0.10D, 0.0D);
         authoredRoll = 0.0F;
      } else if (age < 380.0F) {
         position = rollerCenter.m_82549_(basis.forward().m_82490_(0.35D))
               .m_82549_(basis.right().m_82490_(-0.25D))
               .m_82520_(0.0D, 11.30D, 0.0D);
         focus = rollerCenter.m_82549_(basis.forward().m_82490_(0.0D)).m_82549_(basis.right().m_82490_(0.0D)).m_82520_(0.0D, 0.10D, 0.0D);
         authoredRoll = 0.0F;
      } else if (age < 420.0F) {
         float p = smoothStep(progress(age, 380.0F, 420.0F));
         Vec3 rollerFocus = rollerCenter.m_82520_(0.0D, 0.0D, 0.0D);
            Vec3 playerFocus = feet.m_82549_(basis.forward().m_82490_(0.0D)).m_82549_(basis.right().m_82490_(0.0D)).m_82520_(0.0D, 1.52D, 0.0D);
            // For ages 380 to 420 the focus sits 18% of the way from the roller center toward a
            // point 1.52 above the feet. The camera backs away from 7.2 to 9.2 along forward and
            // rises from 3.8 to 4.8.
            focus = rollerFocus.m_165921_(playerFocus, Mth.m_14008_(0.18D, 0.0D, 1.0D));
         position = focus.m_82549_(basis.forward().m_82490_(lerp(7.20D, 9.20D, p)))
               .m_82549_(basis.right().m_82490_(4.40D))
               .m_82520_(0.0D, lerp(3.80D, 4.80D, p), 0.0D);
         authoredRoll = 0.0F;
      } else {
         // Final wide shot from 420 until the stop at 460. It pulls back from 20 to 24 and up from
         // 10 to 12 around a point 0.55 above the roller.
         float p = smoothStep(progress(age,
                  420.0F,
                  460.0F));
         focus = rollerCenter.m_82549_(basis.forward().m_82490_(0.0D)).m_82549_(basis.right().m_82490_(0.0D)).m_82520_(0.0D, 0.55D, 0.0D);
         position = focus.m_82549_(basis.forward().m_82490_(lerp(20.0D, 24.0D, p))).m_82549_(basis.right().m_82490_(8.0D)).m_82520_(0.0D, lerp(10.0D, 12.0D, p), 0.0D);
         authoredRoll = 0.0F;
      }

      // The negated comparisons also treat a NaN age as outside the window. Close-up smoothing
      // state is therefore dropped whenever the current shot is not the close-up.
      if (!(age >= 180.0F)
            || !(age < 230.0F)) {
         closeupSmoothedHeadOffset = null;
         closeupSmoothedForward = null;
         closeupAnchorActive = false;
      }
      // Combat face smoothing is dropped the same way outside ages 260 to 350.
      if (!(age >= 260.0F)
            || !(age < 350.0F)) {
         combatSmoothedFaceOffset = null;
      }

      // If position and focus coincide, the player yaw is used as yaw. The impact shake is added
      // last, on top of the authored transform.
      float[] angles = lookAt(position, focus, playerYaw);
      CameraTransform transform = new CameraTransform(position, angles[0], angles[1], authoredRoll);
      return withImpactShake(transform, age, basis);
   }

   /** Baseline third-person eye line used for the opening ground track. */
   private static Vec3 groundTrackPosition(Vec3 feet, Basis basis) {
      // Uses the height captured at start when it is set, otherwise the current feet height. The
      // camera sits 3.1 forward, 1.7 right and 1.25 up from that point.
      double baseY = Double.isNaN(groundTrackBaseY) ? feet.f_82480_ : groundTrackBaseY;
      return new Vec3(feet.f_82479_, baseY, feet.f_82481_)
            .m_82549_(basis.forward().m_82490_(3.1D))
            .m_82549_(basis.right().m_82490_(1.7D))
            .m_82520_(0.0D, 1.25D, 0.0D);
   }

   private static Vec3 groundTrackFocus(Vec3 feet, Basis basis) {
      // The ground-track camera looks at a point 1.15 above the feet.
      return feet.m_82549_(basis.forward().m_82490_(0.0D))
            .m_82549_(basis.right().m_82490_(0.0D))
            .m_82520_(0.0D, 1.15D, 0.0D);
   }

   /**
    * Smoothed face center for the combat shots. Uses a fresh face anchor when it is finite and
    * within range, otherwise a fixed offset above the feet.
    */
   private static Vec3 combatFaceCenter(Vec3 feet) {
      // The fallback is a point 1.52 above the feet.
      Vec3 fallback = new Vec3(0.0D, 1.52D, 0.0D);
      Vec3 targetOffset = fallback;
      if (Minecraft.m_91087_().f_91074_ != null) {
         RoadRollerFaceAnchor.Anchor anchor = RoadRollerFaceAnchor.getFresh(Minecraft.m_91087_().f_91074_);
         if (anchor != null && anchor.centerOffset() != null) {
            Vec3 candidate = anchor.centerOffset();
            // An anchor is accepted only when it is finite and at most 2.8 long, checked as
            // squared length against 7.84.
            double maxDistance = Math.max(0.1D, 2.8D);
            if (Double.isFinite(candidate.f_82479_)
                  && Double.isFinite(candidate.f_82480_)
                  && Double.isFinite(candidate.f_82481_)
                  && candidate.m_82556_() <= maxDistance * maxDistance) {
               targetOffset = candidate;
            }
         }
      }

      // The first combat frame snaps to the target. After that, 48% of the gap is closed per
      // frame, capped at 0.18 per step, with no deadzone. A gap of 0.2 gives a step of 0.096,
      // while a gap of 0.5 gives 0.24, cut to 0.18.
      if (combatSmoothedFaceOffset == null) {
         combatSmoothedFaceOffset = targetOffset;
      } else {
         Vec3 delta = targetOffset.m_82546_(combatSmoothedFaceOffset);
         double smoothing = Mth.m_14008_(
               0.48D, 0.0D, 1.0D);
         Vec3 step = delta.m_82490_(smoothing);
         double maxStep = Math.max(0.0D, 0.18D);
         if (maxStep > 0.0D && step.m_82556_() > maxStep * maxStep) {
            step = step.m_82541_().m_82490_(maxStep);
         }
         combatSmoothedFaceOffset = combatSmoothedFaceOffset.m_82549_(step);
      }
      return feet.m_82549_(combatSmoothedFaceOffset);
   }

   /**
    * Adds sine-based jitter during the impact windows 250–260, 260–310, 342–350, 360–380 and
    * 420–434. Each window derives a position strength and an angle strength from smoothStep of its
    * progress.
    */
   private static CameraTransform withImpactShake(CameraTransform base, float age, Basis basis) {
      double positionStrength = 0.0D;
      float angleStrength = 0.0F;

      if (age >= 250.0F
            && age < 260.0F) {
         // Strength falls from full at 250 to zero at 260. At 255, p = 1 − 0.5 = 0.5, giving a
         // position strength of 0.105 and 1.4 degrees.
         float p = 1.0F - smoothStep(progress(age,
               250.0F,
               260.0F));
         positionStrength = Math.max(positionStrength, 0.21D * p);
         angleStrength = Math.max(angleStrength, 2.80F * p);
      }

      if (age >= 260.0F
            && age < 310.0F) {
         // A light, sustained shake for 260 to 310, faded in over the first 4 units and out over
         // the last 4. Whichever fade is smaller limits the strength.
         float fadeTicks = Math.max(1.0F, 4.0F);
         float fadeIn = smoothStep(progress(age,
               260.0F,
               260.0F + fadeTicks));
         float fadeOut = 1.0F - smoothStep(progress(age,
               310.0F - fadeTicks,
               310.0F));
         float p = Mth.m_14036_(Math.min(fadeIn, fadeOut), 0.0F, 1.0F);
         positionStrength = Math.max(positionStrength, 0.018D * p);
         angleStrength = Math.max(angleStrength, 0.24F * p);
      }

      float finalStart = 342.0F;
      if (age >= finalStart && age < 350.0F) {
         // Unlike the other windows, this one rises instead of decaying and reaches full strength
         // at 350.
         float p = smoothStep(progress(age, finalStart, 350.0F));
         positionStrength = 0.12D * p;
         angleStrength = 1.85F * p;
      }

      if (age >= 360.0F
            && age < 380.0F) {
         float p = 1.0F - smoothStep(progress(age,
               360.0F,
               380.0F));
         positionStrength = Math.max(positionStrength, 0.10D * p);
         angleStrength = Math.max(angleStrength, 1.55F * p);
      }

      if (age >= 420.0F
            && age < 434.0F) {
         float p = 1.0F - smoothStep(progress(age,
               420.0F,
               434.0F));
         positionStrength = Math.max(positionStrength, 0.18D * p);
         angleStrength = Math.max(angleStrength, 2.35F * p);
      }

      // Outside every window the transform is returned as it is.
      if (positionStrength <= 0.000001D && angleStrength <= 0.000001F) {
         return base;
      }

      // Each axis uses sines of the age with its own frequency and phase, so the jitter depends
      // only on the age and the axes do not move in step. Forward jitter is scaled to 55%, pitch
      // to 70% and roll to 55% of the strengths.
      double t = age;
      Vec3 offset = basis.right().m_82490_(Math.sin(t * 1.87D) * positionStrength)
            .m_82520_(0.0D, Math.sin(t * 2.23D + 0.55D) * positionStrength, 0.0D)
            .m_82549_(basis.forward().m_82490_(Math.sin(t * 1.43D + 1.15D) * positionStrength * 0.55D));
      return new CameraTransform(base.position().m_82549_(offset),
            base.yaw() + (float)Math.sin(t * 1.71D) * angleStrength,
            base.pitch() + (float)Math.sin(t * 2.09D + 0.4D) * angleStrength * 0.70F,
            base.roll() + (float)Math.sin(t * 1.31D + 1.0D) * angleStrength * 0.55F);
   }

   /**
    * FOV follows the same age bands as buildShot. It narrows to 44 during the close-up and widens
    * up to 90 and 108 for the later shots, and the 310 to 350 band uses the same split at 0.42.
    */
   private static double cinematicFov(float age) {
      if (age < 120.0F) {
         float p = smoothStep(progress(age, 0.0F, 120.0F));
         return lerp(72.0D, 64.0D, p);
      }
      if (age < 180.0F) {
         float p = smoothStep(progress(age, 120.0F, 180.0F));
         return lerp(64.0D, 52.0D, p);
      }
      if (age < 230.0F) {
         float p = smoothStep(progress(age, 180.0F, 230.0F));
         return lerp(48.0D, 44.0D, p);
      }
      if (age < 260.0F) {
         return 76.0D;
      }
      if (age < 310.0F) {
         float p = smoothStep(progress(age, 260.0F, 310.0F));
         return lerp(74.0D, 70.0D, p);
      }
      if (age < 350.0F) {
         final float rawP = progress(age, 310.0F,
               350.0F);
         final float mid = Mth.m_14036_(0.42F, 0.10F, 0.90F);
         if (rawP < mid) {
            final float q = smoothStep(Mth.m_14036_(rawP / mid, 0.0F, 1.0F));
            return lerp(70.0D, 82.0D, q);
         }
         final float q = smoothStep(Mth.m_14036_((rawP - mid) / (1.0F - mid), 0.0F, 1.0F));
         return lerp(82.0D, 90.0D, q);
      }
      if (age < 360.0F) {
         float p = smoothStep(progress(age, 350.0F, 360.0F));
         return lerp(79.0D, 79.0D, p);
      }
      if (age < 380.0F) {
         return 79.0D;
      }
      if (age < 420.0F) {
         return 82.0D;
      }
      float p = smoothStep(progress(age, 420.0F,
            460.0F));
      return lerp(108.0D, 102.0D, p);
   }

   /**
    * Outro target: the shoulder camera's target for the current view when that camera applies and
    * returns one, otherwise the camera's current position.
    */
   private static Vec3 liveReturnPosition(Minecraft minecraft, ViewportEvent.ComputeCameraAngles event) {
      Vec3 live = event.getCamera().m_90583_();
      if (minecraft == null || minecraft.f_91074_ == null) return live;
      // When the shoulder camera takes over afterwards, return towards its target for the current view.
      if (CombatShoulderCamera.shouldUseShoulderCamera(minecraft)) {
         Vec3 shoulder = CombatShoulderCamera.computeCameraTargetForView(minecraft,
               event.getYaw(), event.getPitch(), (float)event.getPartialTick());
         if (shoulder != null) return shoulder;
      }
      return live;
   }

   /**
    * Forward is the normalized horizontal direction for the yaw, or +Z when it is near zero
    * length. Right is forward turned a quarter turn in the horizontal plane, so forward (0,0,1)
    * gives right (1,0,0).
    */
   private static Basis basis(float yawDegrees) {
      Vec3 forward = TheWorldRoadRollerMotion.forwardFromYaw(yawDegrees);
      if (forward.m_82556_() < 1.0E-8D) forward = new Vec3(0.0D, 0.0D, 1.0D);
      else forward = forward.m_82541_();
      Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
      return new Basis(forward, right);
   }

   /** Rotates value around axis by the given angle in degrees (Rodrigues' formula). */
   private static Vec3 rotateAroundAxis(Vec3 value, Vec3 axis, float degrees) {
      // A null value yields the zero vector. A missing or near-zero axis, or an angle under 1e-5
      // degrees, returns the value unchanged.
      if (value == null) return Vec3.f_82478_;
      if (axis == null || axis.m_82556_() < 1.0E-8 || Math.abs(degrees) < 1.0E-5F) return value;
      Vec3 n = axis.m_82541_();
      // Converts degrees to radians.
      double radians = degrees * 0.017453292F;
      double cos = Math.cos(radians);
      double sin = Math.sin(radians);
      return value.m_82490_(cos)
            .m_82549_(n.m_82537_(value).m_82490_(sin))
            .m_82549_(n.m_82490_(n.m_82526_(value) * (1.0D - cos)));
   }

   /**
    * Returns the normalized value when it is finite and non-zero, else the normalized fallback,
    * else +Z. Callers therefore get a direction even from a missing or degenerate input.
    */
   private static Vec3 safeDirection(Vec3 value, Vec3 fallback) {
      if (value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
            && Double.isFinite(value.f_82481_) && value.m_82556_() > 1.0E-8D) {
         return value.m_82541_();
      }
      if (fallback != null && fallback.m_82556_() > 1.0E-8D) return fallback.m_82541_();
      return new Vec3(0.0D, 0.0D, 1.0D);
   }

   private static float[] lookAt(Vec3 from, Vec3 to, float fallbackYaw) {
      Vec3 direction = to.m_82546_(from);
      // If the two points nearly coincide, the fallback yaw and a level pitch are kept.
      if (direction.m_82556_() < 1.0E-8D) return new float[] { fallbackYaw, 0.0F };
      direction = direction.m_82541_();
      double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
      // Yaw is the arctangent of -x over z, in degrees, so (0,0,1) gives 0 and (-1,0,0) gives 90.
      // Pitch is the arctangent of -y over the horizontal length, which is positive when looking
      // down.
      return new float[] {
            (float)(Mth.m_14136_(-direction.f_82479_, direction.f_82481_) * 57.2957763671875D),
            (float)(Mth.m_14136_(-direction.f_82480_, horizontal) * 57.2957763671875D) };
   }

   private static void apply(ViewportEvent.ComputeCameraAngles event, CameraTransform transform) {
      // Recorded for the shoulder-camera handoff in stop.
      lastAppliedPosition = transform.position();
      setCameraPosition(event.getCamera(), transform.position());
      event.setYaw(transform.yaw());
      event.setPitch(transform.pitch());
      event.setRoll(transform.roll());
   }

   private static void setCameraPosition(Camera camera, Vec3 position) {
      // The position write is skipped when the camera does not implement the invoker.
      if (camera == null || position == null || !(camera instanceof CameraPositionInvoker invoker)) return;
      // The camera position setter is not public, so it is reached through the mixin invoker.
      invoker.jojo$setPosition(position);
   }

   private static float progress(float value, float start, float end) {
      // A zero or reversed span returns 1 instead of dividing by zero. Otherwise the fraction is
      // clamped, so progress(150, 120, 180) = 0.5 and any value past the end gives 1.
      if (end <= start) return 1.0F;
      return Mth.m_14036_((value - start) / (end - start), 0.0F, 1.0F);
   }

   private static float smoothStep(float value) {
      float t = Mth.m_14036_(value, 0.0F, 1.0F);
      // Applies the cubic ease 3t² − 2t³ to the clamped input, so 0.25 maps to 0.15625 and 0.5
      // maps to 0.5.
      return t * t * (3.0F - 2.0F * t);
   }

   private static double lerp(double start, double end, double t) {
      return start + (end - start) * t;
   }

   /**
    * Horizontal unit forward and right axes used to place the shot offsets.
    */
   private record Basis(Vec3 forward, Vec3 right) {}
   private record CameraTransform(Vec3 position, float yaw, float pitch, float roll) {}
}
