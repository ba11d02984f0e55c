/*
 * Builds camera-facing ribbons and squares around the vampire's hand for the bloodsucking skill.
 * renderBloodSuction draws Bezier blood streams from offsets around the grip to points on the
 * caster's torso, with moving packets and extra streaks near each damage pulse. renderInkSplash
 * draws black squares at the grip. Both share one clock: visualStrength fades everything in from
 * age 50 and out before VampireBloodsuckingClientEffects.ABSORB_VISUAL_END_TICK, and the damage
 * bursts key off the pulse schedule in BloodsuckingSkill. Every shape is emitted as four-vertex
 * quads through effectVertex or solidInkVertex, and every random-looking value is a seeded hash,
 * so shapes stay stable from frame to frame.
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.client.camera.VampireFreezerHandAnchor;
import com.sysaro.mod.vampire.skill.impl.BloodsuckingSkill;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * One-file visual effects for vampire bloodsucking and ink splash.
 */
final class VampireBloodsuckingReferenceVfx {
	private static final int BLOOD_TENDRILS = 7; // 血流开始时从吸血手掌出发的细流数量。
	private static final int BLOOD_RIBBON_SEGMENTS = 42; // 每根细流的分段数，越高越圆滑。
	private static final int BLOOD_PACKETS_PER_TENDRIL = 4; // 每根细流上行进的血滴包数量。
	private static final int BLOOD_PACKET_SEGMENTS = 12; // 每个血滴包的拖尾分段数，越高拉伸越细腻。
	/**
	 * With flowAge advancing one per tick, a packet's raw position advances 0.058 per tick, so
	 * each packet loops the whole curve in about 17.2 ticks (1 / 0.058).
	 */
	private static final float BLOOD_FLOW_SPEED = 0.058F; // 细流循环速度，值越大血滴越快被吸走。
	private static final int PALM_VACUUM_STREAKS = 10; // 伤害脉冲时掌心附近的补充细流数量。
	/**
	 * Only the fallback branch of vampireBodyIntake uses this; the player branch takes its surface
	 * from the hand-anchor body transform.
	 */
	private static final double BODY_SURFACE_DEPTH_BLOCKS = 0.128125; // 躯干表面相对脚部位置向前的偏移。
	private static final int INK_FALLING_GLOBS = 15; // 墨水从手掌自然下垂的斑块数量。
	private static final int INK_SPLASH_SHEETS = 7; // 命中瞬间放射出的墨水片数。
	private static final int INK_SPLASH_DROPS = 22; // 命中瞬间飞溅的墨点数量。
	/**
	 * renderPulseSplashes skips any burst outside the window from its pulse tick to 18 ticks after
	 * it.
	 */
	private static final float INK_SPLASH_LIFETIME_TICKS = 18.0F; // 每次墨水飞溅的显示寿命。
	private static final double INK_SPLASH_GRAVITY = 8.4; // 墨片/墨点抛物线的重力加速度，独立于原版粒子重力。
	private static final int INK_PALM_CORE_SQUARES = 3; // 手掌中心堆积的纯黑色正方形斑块数量。
	private static final int INK_FALLING_SQUARES = 18; // 下落过程中出现的小正方形斑块数量。
	private static final int INK_BURST_PARTICLES = 10; // 每次伤害瞬间的墨粒子数量。
	/**
	 * Each falling square adds up to 7 ticks from its own hash, so cycles run 24 to 31 ticks and
	 * drift out of step with each other.
	 */
	private static final float INK_FALL_CYCLE_TICKS = 24.0F; // 单个墨斑出现、下落、缩小、消失的循环周期。
	private static final float INK_BURST_LIFETIME_TICKS = 13.0F; // 伤害瞬间小粒子的短促显示寿命。
	private static final double INK_FALL_GRAVITY = 4.7; // 墨斑自然下落使用的重力，比飞溅更轻。
	private static final double INK_BURST_GRAVITY = 8.8; // 墨粒子伤害爆发抛物线重力。
	private static final float INK_UNIFORM_ROTATION = 0.0F; // 墨方固定为正方形，不旋转。

	/**
	 * Per-strand source offsets from the grip, along palm-out, palm-side and palm-vertical
	 * respectively, indexed by strand modulo the array length. These arrays and BLOOD_ORBIT_RADIUS
	 * have seven entries, matching BLOOD_TENDRILS, so each strand gets its own offset.
	 */
	private static final double[] PALM_SOURCE_OUT = {0.105, 0.135, 0.165, 0.12, 0.19, 0.145, 0.215};
	private static final double[] PALM_SOURCE_SIDE = {0.0, -0.115, 0.12, -0.175, 0.18, -0.07, 0.075};
	private static final double[] PALM_SOURCE_VERTICAL = {0.02, 0.125, -0.105, -0.185, 0.18, -0.035, 0.07};
	/**
	 * Orbit radius for each strand's first control point; the second control point uses 0.72 of it
	 * for the hero strand and 0.58 for the others.
	 */
	private static final double[] BLOOD_ORBIT_RADIUS = {0.66, 0.42, 0.5, 0.57, 0.46, 0.61, 0.53};
	/**
	 * Five body intake points shared by all strands and streaks through a modulo. A height becomes
	 * an offset by (h - 0.52) * 0.75, so 0.72 gives +0.15 and 0.36 gives -0.12; the side value is
	 * multiplied by the body width.
	 */
	private static final double[] CASTER_INTAKE_HEIGHT = {0.72, 0.58, 0.46, 0.36, 0.64};
	private static final double[] CASTER_INTAKE_SIDE = {-0.22, 0.24, -0.12, 0.18, 0.04};

	/**
	 * Static helpers only; never instantiated.
	 */
	private VampireBloodsuckingReferenceVfx() {
	}

	/**
	 * Renders several thin blood streams. Each stream uses curve coordinates t ∈ [0, 1]:
	 * 0 follows the vampire hand and 1 reaches the vampire's torso. The ribbon is
	 * rebuilt every frame from Bezier centerlines, then packet windows move over them.
	 */
	static void renderBloodSuction(
		Matrix4f pose,
		Matrix3f normal,
		VertexConsumer consumer,
		Entity caster,
		LivingEntity target,
		Vec3 grip,
		double attachmentHeight,
		double frontDepth,
		Vec3 targetForward,
		Vec3 targetRight,
		Vec3 targetUp,
		Vec3 handForward,
		Vec3 handRight,
		Vec3 handUp,
		float age,
		float partialTick,
		Vector3f cameraRight,
		Vector3f cameraUp
	) {
		// Any missing input draws nothing, instead of building paths from null vectors.
		if (caster == null || target == null || grip == null
			|| targetForward == null || targetRight == null || targetUp == null
			|| handForward == null || handRight == null || handUp == null) {
			return;
		}

		// Strength is zero before age 50 and after the visual end, so outside that window no paths
		// are built at all.
		float strength = visualStrength(age);
		if (strength <= 0.001F) {
			return;
		}

		// Camera axes are normalized once. The view normal built from them serves both as the face
		// normal written to vertices and as the reference that turns every ribbon toward the
		// camera.
		Vec3 viewRight = safeDirection(new Vec3(cameraRight.x, cameraRight.y, cameraRight.z));
		Vec3 viewUp = safeDirection(new Vec3(cameraUp.x, cameraUp.y, cameraUp.z));
		Vec3 viewNormal = safeDirection(viewRight.m_82537_(viewUp));
		Vec3 palmForward = safeDirection(handForward);
		Vec3 palmRight = safeDirection(handRight);
		// handUp is treated as the back of the palm here; buildPalmFlowPath and
		// renderBodyIntakeBurst negate it to get the palm-out direction.
		Vec3 palmBack = safeDirection(handUp);
		float damagePulse = damageBurstAmount(age);
		float flowAge = age - 50.0F; // Packet clock starts when the effect begins to fade in.

		for (int strand = 0; strand < BLOOD_TENDRILS; strand++) {
			// Strand 0 is the hero stream: it is wider and more opaque, has longer packets, and
			// gets its own control-point push in buildPalmFlowPath.
			boolean hero = strand == 0;
			FlowPath path = buildPalmFlowPath(caster, target, grip, attachmentHeight, frontDepth,
				targetForward, targetRight, targetUp, palmForward, palmRight, palmBack,
				viewRight, viewUp, partialTick, age, strand, damagePulse);
			// phase only drives the width ripple in curveWidthEnvelope, so strands ripple out of
			// step with each other and the ripple drifts with age.
			float phase = strand * 1.71F + age * 0.045F;

			// Non-hero widths cycle through 0.024, 0.028 and 0.032 by strand modulo 3.
			float lineWidth = hero ? 0.052F : 0.024F + (strand % 3) * 0.004F;
			float lineAlpha = strength * (hero ? 0.98F : 0.76F) * (1.0F + damagePulse * 0.24F);

			// Each strand is drawn twice over its full length: first a wide, half-opacity dark-red
			// underlay, then a narrower, brighter core. The packets below are drawn after both.
			renderCurveSection(pose, normal, consumer, path, 0.0F, 1.0F, BLOOD_RIBBON_SEGMENTS,
				viewNormal, viewUp, lineWidth * 1.75F, lineAlpha * 0.48F, 0.075F, 0.0F, 0.0F, phase, false);
			renderCurveSection(pose, normal, consumer, path, 0.0F, 1.0F, BLOOD_RIBBON_SEGMENTS,
				viewNormal, viewUp, lineWidth, lineAlpha, 0.86F, 0.004F, 0.006F, phase + 0.67F, false);

			for (int packet = 0; packet < BLOOD_PACKETS_PER_TENDRIL; packet++) {
				// Packets on one strand sit a quarter cycle apart, and strand * 0.117 staggers the
				// strands. positiveModulo keeps raw in [0, 1) even while flowAge is negative.
				// Example: strand 0, packet 1, flowAge 10 gives 0.58 - 0.25 = 0.33.
				float raw = positiveModulo(flowAge * BLOOD_FLOW_SPEED + strand * 0.117F - packet / (float) BLOOD_PACKETS_PER_TENDRIL, 1.0F);
				// Fades the packet over the first 6.5% and last 8% of its loop, so it doesn't pop
				// in at the hand or pop out at the torso; at raw 0.033 the fade is
				// smoothStep(0.51), about 0.51.
				float packetFade = smoothStep(raw / 0.065F) * smoothStep((1.0F - raw) / 0.08F);
				// Eased so the packet creeps near the hand and rushes near the body: raw 0.5 maps
				// to about 0.17.
				float progress = suctionProgress(raw);
				// Each packet is a head+tail window whose trail grows as it nears the torso.
				float intakeRush = smoothStep((progress - 0.48F) / 0.52F);
				// Worked example for the hero at progress 0.6 with no damage pulse: intakeRush =
				// smoothStep(0.231), about 0.135, and trail = 0.27 + 0.063 + 0.026, about 0.359.
				// The window then runs from about 0.241 to 0.636.
				float trail = (hero ? 0.27F : 0.185F)
					+ progress * (hero ? 0.105F : 0.075F)
					+ intakeRush * (hero ? 0.19F : 0.125F)
					+ damagePulse * 0.065F;
				// Clamping to [0, 1] shortens the window at either end of the curve;
				// renderCurveSection skips any window shorter than 0.001.
				float start = Math.max(0.0F, progress - trail);
				float end = Math.min(1.0F, progress + 0.034F + intakeRush * 0.018F);
				// Packets thin by up to 38% as intakeRush reaches 1 and swell by up to 34% at the
				// peak of a damage pulse.
				float packetWidth = (hero ? 0.082F : 0.047F + (strand % 2) * 0.006F)
					* (1.0F + damagePulse * 0.34F)
					* (1.0F - intakeRush * 0.38F);
				float packetAlpha = strength * packetFade * (hero ? 1.0F : 0.92F)
					* (1.0F + intakeRush * 0.22F);

				// Three layered passes over the same window: a wide dim outline, the main red
				// body, and a thin lighter highlight (green 0.20, blue 0.045). travellingPacket
				// makes the width envelope follow this window rather than the whole path.
				renderCurveSection(pose, normal, consumer, path, start, end, BLOOD_PACKET_SEGMENTS,
					viewNormal, viewUp, packetWidth * 1.48F, packetAlpha * 0.66F,
					0.12F, 0.0F, 0.0F, phase + packet * 0.83F, true);
				renderCurveSection(pose, normal, consumer, path, start, end, BLOOD_PACKET_SEGMENTS,
					viewNormal, viewUp, packetWidth, packetAlpha, 0.98F, 0.006F, 0.006F,
					phase + packet * 0.83F + 0.41F, true);
				renderCurveSection(pose, normal, consumer, path, start, end, BLOOD_PACKET_SEGMENTS,
					viewNormal, viewUp, packetWidth * 0.26F, packetAlpha * 0.88F, 1.0F, 0.20F, 0.045F,
					phase + packet * 0.83F + 0.92F, true);
			}
		}

		// Drawn after every strand; it returns at once unless a damage pulse is near.
		renderBodyIntakeBurst(pose, normal, consumer, caster, grip, palmForward, palmRight, palmBack,
			viewNormal, viewUp, partialTick, age, strength, damagePulse);
	}

	/**
	 * Renders black ink squares at the active vampire hand: a pulsing core, falling and
	 * shrinking squares, and a short burst of small squares on each damage pulse.
	 */
	static void renderInkSplash(
		Matrix4f pose,
		Matrix3f normal,
		VertexConsumer consumer,
		LivingEntity target,
		Vec3 grip,
		double attachmentHeight,
		double frontDepth,
		Vec3 targetForward,
		Vec3 targetRight,
		Vec3 targetUp,
		Vec3 handForward,
		Vec3 handRight,
		Vec3 handUp,
		float age,
		Vector3f cameraRight,
		Vector3f cameraUp
	) {
		// Nothing is drawn without the grip and all three hand axes.
		if (target == null || grip == null || handForward == null || handRight == null || handUp == null) {
			return;
		}

		float strength = visualStrength(age);
		if (strength <= 0.001F) {
			return;
		}

		Vec3 viewRight = safeDirection(new Vec3(cameraRight.x, cameraRight.y, cameraRight.z));
		Vec3 viewUp = safeDirection(new Vec3(cameraUp.x, cameraUp.y, cameraUp.z));
		Vec3 viewNormal = safeDirection(viewRight.m_82537_(viewUp));
		Vec3 palmForward = safeDirection(handForward);
		Vec3 palmRight = safeDirection(handRight);
		// Palm-out is the reverse of handUp. The origin sits 0.018 out from the grip along it, so
		// the squares sit just in front of the palm.
		Vec3 palmOut = safeDirection(handUp.m_82490_(-1.0));
		Vec3 worldDown = new Vec3(0.0, -1.0, 0.0);
		Vec3 origin = grip.m_82549_(palmOut.m_82490_(0.018));
		// Clamped at 0, so the looping squares start from phase zero rather than from a negative
		// clock.
		float flowAge = Math.max(0.0F, age - 50.0F);
		float damagePulse = damageBurstAmount(age);

		// Draws the pulsing core, then the falling squares, then the short damage bursts, all as
		// solid squares facing the camera.
		renderPalmBlackSquareCore(pose, normal, consumer, origin, flowAge, strength, damagePulse, viewNormal,
			viewRight, viewUp, palmForward, palmRight);
		renderFallingShrinkingBlackSquares(pose, normal, consumer, origin, flowAge, strength,
			viewNormal, viewRight, viewUp, palmForward, palmRight, worldDown);
		renderSmallInkParticleBurst(pose, normal, consumer, origin, age, strength,
			viewNormal, viewRight, viewUp, palmForward, palmRight, palmOut, worldDown);
	}
	private static void renderPalmBlackSquareCore(
		Matrix4f pose,
		Matrix3f normal,
		VertexConsumer consumer,
		Vec3 origin,
		float flowAge,
		float strength,
		float damagePulse,
		Vec3 viewNormal,
		Vec3 viewRight,
		Vec3 viewUp,
		Vec3 palmForward,
		Vec3 palmRight
	) {
		// Three overlapping squares with side offsets of -0.022, 0 and +0.022. Later layers are
		// larger and more opaque, with alpha factors 0.62, 0.74 and 0.86.
		for (int layer = 0; layer < INK_PALM_CORE_SQUARES; layer++) {
			float pulse = 0.5F + 0.5F * Mth.m_14031_(flowAge * 0.28F + layer * 2.17F);
			// Layer 0's half size ranges from 0.105 to 0.116 with the pulse, plus up to 0.05 at a
			// damage peak; the damage term shrinks by 0.006 per layer.
			float halfSize = 0.105F + layer * 0.017F + pulse * 0.011F + damagePulse * (0.050F - layer * 0.006F);
			float side = (layer - 1) * 0.022F + Mth.m_14031_(flowAge * 0.17F + layer * 1.63F) * 0.008F;
			float vertical = Mth.m_14089_(flowAge * 0.14F + layer * 1.29F) * 0.008F;
			Vec3 center = origin.m_82549_(viewRight.m_82490_(side)).m_82549_(viewUp.m_82490_(vertical));
			float alpha = strength * (0.62F + layer * 0.12F) * (1.0F + damagePulse * 0.16F);
			// Red 0.008 keeps the square near black, and rotation stays fixed at
			// INK_UNIFORM_ROTATION.
			renderSolidInkSquare(pose, normal, consumer, center, viewNormal, viewRight, viewUp,
				halfSize, alpha, 0.008F, 0.0F, 0.0F, INK_UNIFORM_ROTATION);
		}
	}
	private static void renderFallingShrinkingBlackSquares(
		Matrix4f pose,
		Matrix3f normal,
		VertexConsumer consumer,
		Vec3 origin,
		float flowAge,
		float strength,
		Vec3 viewNormal,
		Vec3 viewRight,
		Vec3 viewUp,
		Vec3 palmForward,
		Vec3 palmRight,
		Vec3 worldDown
	) {
		for (int index = 0; index < INK_FALLING_SQUARES; index++) {
			// Seeds are spaced 149 apart per index, so each square gets three stable hash values
			// that stay the same between frames.
			float randomA = pseudoRandom01(index * 149 + 17);
			float randomB = pseudoRandom01(index * 149 + 53);
			float randomC = pseudoRandom01(index * 149 + 97);
			float cycleTicks = INK_FALL_CYCLE_TICKS + randomA * 7.0F;
			// index / 18 spreads the squares evenly over their loops, so at any moment they are at
			// different stages.
			float raw = positiveModulo(flowAge / cycleTicks + index / (float) INK_FALLING_SQUARES, 1.0F);
			float fadeIn = smoothStep(raw / 0.045F);
			float fadeOut = smoothStep((1.0F - raw) / 0.16F);
			float alpha = strength * fadeIn * fadeOut * (0.66F + randomB * 0.30F);
			// Time along the fall comes from loop phase, not real seconds, and is scaled per
			// square so it reaches 0.58 to 0.82 at the end of a loop.
			float timeSeconds = raw * (0.58F + randomC * 0.24F);
			double sideVelocity = (randomA * 2.0 - 1.0) * 0.130;
			double forwardVelocity = (randomB * 2.0 - 1.0) * 0.075;
			// Distance is an initial drop of 0.018, plus a linear term, plus half of gravity times
			// t squared. Example with randomC 0 at raw 1: t = 0.58, so distance = 0.018 + 0.058 +
			// 0.5 * 4.7 * 0.3364, about 0.867.
			double downDistance = 0.018 + timeSeconds * (0.100 + randomC * 0.120)
				+ 0.5 * INK_FALL_GRAVITY * timeSeconds * timeSeconds;
			// Sideways wobble grows over the loop, then eases: its amplitude is (0.010 + 0.035
			// raw) * (1 - 0.45 raw), about 0.025 at raw 1.
			double wobble = Mth.m_14031_(flowAge * (0.20F + randomB * 0.07F) + index * 1.73F)
				* (0.010 + raw * 0.035) * (1.0 - raw * 0.45);
			Vec3 center = origin
				.m_82549_(worldDown.m_82490_(downDistance))
				.m_82549_(viewRight.m_82490_(sideVelocity * timeSeconds + wobble))
				.m_82549_(viewNormal.m_82490_(forwardVelocity * timeSeconds));
			float initialHalfSize = 0.090F + randomA * 0.050F;
			float shrink = 1.0F - smoothStep(raw);
			// Shrinks from full size to 13% over the loop as smoothStep(raw) rises.
			float halfSize = initialHalfSize * (0.13F + shrink * 0.87F);
			renderSolidInkSquare(pose, normal, consumer, center, viewNormal, viewRight, viewUp,
				halfSize, alpha, 0.012F, 0.0F, 0.0F, INK_UNIFORM_ROTATION);
		}
	}
	private static void renderSmallInkParticleBurst(
		Matrix4f pose,
		Matrix3f normal,
		VertexConsumer consumer,
		Vec3 origin,
		float age,
		float strength,
		Vec3 viewNormal,
		Vec3 viewRight,
		Vec3 viewUp,
		Vec3 palmForward,
		Vec3 palmRight,
		Vec3 palmOut,
		Vec3 worldDown
	) {
		// Each damage pulse from BloodsuckingSkill gets its own burst, visible only for 13 ticks
		// after its tick; bursts that overlap in time are drawn together.
		for (int pulse = 0; pulse < BloodsuckingSkill.ABSORB_DAMAGE_PULSES; pulse++) {
			float pulseTick = BloodsuckingSkill.ABSORB_DAMAGE_START_TICK
				+ pulse * BloodsuckingSkill.ABSORB_DAMAGE_INTERVAL_TICKS;
			float elapsed = age - pulseTick;
			if (elapsed < 0.0F || elapsed > INK_BURST_LIFETIME_TICKS) {
				continue;
			}

			float progress = Mth.m_14036_(elapsed / INK_BURST_LIFETIME_TICKS, 0.0F, 1.0F);
			// appear is already about 0.51 at elapsed 0, so the burst is half visible on the pulse
			// tick itself; disappear falls over the last 4.8 ticks.
			float appear = smoothStep((elapsed + 0.28F) / 0.55F);
			float disappear = smoothStep((INK_BURST_LIFETIME_TICKS - elapsed) / 4.8F);
			float fade = appear * disappear;
			// Ticks are converted at 20 per second, so the speeds and gravity below act as
			// per-second values.
			float timeSeconds = elapsed / 20.0F;
			// Each pulse gets a different seed, so each burst has its own pattern.
			int pulseSeed = pulse * 1709 + 311;

			for (int particle = 0; particle < INK_BURST_PARTICLES; particle++) {
				int seed = pulseSeed + particle * 127;
				float randomA = pseudoRandom01(seed + 11);
				float randomB = pseudoRandom01(seed + 43);
				float randomC = pseudoRandom01(seed + 79);
				// Particles are spaced 36 degrees apart with jitter of up to 0.14 of a step either
				// way, and each pulse rotates the whole ring by a further 0.31 radians.
				float angle = (float) (Math.PI * 2.0 * (particle + (randomA - 0.5F) * 0.28F) / INK_BURST_PARTICLES + pulse * 0.31);
				Vec3 radial = viewRight.m_82490_(Mth.m_14089_(angle)).m_82549_(viewUp.m_82490_(Mth.m_14031_(angle)));
				// The first four particles are larger and faster.
				boolean heroFragment = particle < 4;
				double radialSpeed = (heroFragment ? 1.70 : 1.30) + randomA * 0.95;
				double outwardSpeed = 0.48 + randomB * 0.72;
				Vec3 velocity = radial.m_82490_(radialSpeed).m_82549_(palmOut.m_82490_(outwardSpeed));
				// Position is a small start offset out from the center, plus velocity times time,
				// plus a parabolic drop.
				Vec3 center = origin
					.m_82549_(radial.m_82490_(0.020 + randomB * 0.035))
					.m_82549_(velocity.m_82490_(timeSeconds))
					.m_82549_(worldDown.m_82490_(0.5 * INK_BURST_GRAVITY * timeSeconds * timeSeconds));
				// At elapsed 0 a hero fragment is 1.62 times its size, settling back to normal
				// size by 1.55 ticks.
				float impactPop = 1.0F + smoothStep((1.55F - elapsed) / 1.55F) * (heroFragment ? 0.62F : 0.42F);
				// Shrinks linearly to 20% at the end of the lifetime; for example, elapsed 6.5
				// gives progress 0.5 and shrink 0.6.
				float shrink = 0.20F + (1.0F - progress) * 0.80F;
				float initialHalfSize = heroFragment ? 0.072F + randomB * 0.042F : 0.047F + randomB * 0.033F;
				float halfSize = initialHalfSize * impactPop * shrink;
				float alpha = strength * fade * (0.86F + randomC * 0.14F);
				renderSolidInkSquare(pose, normal, consumer, center, viewNormal, viewRight, viewUp,
					halfSize, alpha, 0.006F, 0.0F, 0.0F, INK_UNIFORM_ROTATION);
			}
		}
	}

	private static FlowPath buildPalmFlowPath(
		Entity caster,
		LivingEntity target,
		Vec3 grip,
		double attachmentHeight,
		double frontDepth,
		Vec3 targetForward,
		Vec3 targetRight,
		Vec3 targetUp,
		Vec3 handForward,
		Vec3 handRight,
		Vec3 handUp,
		Vec3 viewRight,
		Vec3 viewUp,
		float partialTick,
		float age,
		int strand,
		float damagePulse
	) {
		// floorMod keeps the index non-negative; with seven strands and seven entries, each strand
		// maps to its own entry.
		int index = Math.floorMod(strand, PALM_SOURCE_OUT.length);
		// The palm frame is built here: out is the reverse of handUp, vertical is handForward, and
		// side is handRight.
		Vec3 palmOut = safeDirection(handUp.m_82490_(-1.0));
		Vec3 palmVertical = safeDirection(handForward);
		Vec3 palmSide = safeDirection(handRight);
		Vec3 source = grip
			.m_82549_(palmOut.m_82490_(PALM_SOURCE_OUT[index]))
			.m_82549_(palmSide.m_82490_(PALM_SOURCE_SIDE[index]))
			.m_82549_(palmVertical.m_82490_(PALM_SOURCE_VERTICAL[index]));

		// Use the caster body, not the target: the path starts at the palm and ends on a
		// point of the caster's body surface.
		Vec3 intakeSurface = vampireBodyIntake(caster, partialTick, strand);
		// distance is floored at 0.001, so the reach values stay positive even when the source
		// sits on the intake point.
		Vec3 suctionAxis = safeDirection(intakeSurface.m_82546_(source));
		double distance = Math.max(0.001, source.m_82554_(intakeSurface));
		// The orbit axes are the palm axes with their component along the suction axis removed.
		// When a palm axis is parallel to that axis, they fall back to the camera axes.
		Vec3 orbitRight = projectedAxis(palmSide, suctionAxis, viewRight);
		Vec3 orbitUp = projectedAxis(palmVertical, suctionAxis, viewUp);
		// Removes orbitUp's component along orbitRight, so the two orbit axes are perpendicular.
		orbitUp = safeDirection(orbitUp.m_82546_(orbitRight.m_82490_(orbitUp.m_82526_(orbitRight))));

		// Each strand gets its own angle around the suction axis, slowly turning over time.
		// The target's axes are not used for the path.
		float orbitAngle = (float) (Math.PI * 2.0 * strand / BLOOD_TENDRILS)
			+ age * 0.012F + Mth.m_14031_(age * 0.05F + strand * 1.31F) * 0.055F;
		// Between their start and end radial directions, even strands twist by +1.14 radians and
		// odd strands by -1.14, so neighbouring streams curl in opposite senses.
		float twistAngle = orbitAngle + ((strand & 1) == 0 ? 1.14F : -1.14F);
		Vec3 radialStart = orbitRight.m_82490_(Mth.m_14089_(orbitAngle))
			.m_82549_(orbitUp.m_82490_(Mth.m_14031_(orbitAngle)));
		Vec3 radialEnd = orbitRight.m_82490_(Mth.m_14089_(twistAngle))
			.m_82549_(orbitUp.m_82490_(Mth.m_14031_(twistAngle)));

		// At a damage pulse peak the hero's orbit grows 24% and the others' 15%; for example,
		// strand 1's radius of 0.42 becomes 0.483.
		double pulseScale = 1.0 + damagePulse * (strand == 0 ? 0.24 : 0.15);
		double radius = BLOOD_ORBIT_RADIUS[index] * pulseScale;
		// Reach along the axis is capped; at a distance of 0.5 the start reach is 0.17 and the end
		// reach 0.15.
		double startReach = Math.min(0.24, distance * 0.34);
		double endReach = Math.min(0.22, distance * 0.30);
		Vec3 control1 = source
			.m_82549_(suctionAxis.m_82490_(startReach))
			.m_82549_(radialStart.m_82490_(radius));
		Vec3 control2 = intakeSurface
			.m_82546_(suctionAxis.m_82490_(endReach))
			.m_82549_(radialEnd.m_82490_(radius * (strand == 0 ? 0.72 : 0.58)));

		// Strand 0 is pulled down along orbitUp at both control points; strands 5 and 6 are pushed
		// further out along their radial directions.
		if (strand == 0) {
			control1 = control1.m_82549_(orbitUp.m_82490_(-0.19));
			control2 = control2.m_82549_(orbitUp.m_82490_(-0.10));
		} else if (strand >= 5) {
			control1 = control1.m_82549_(radialStart.m_82490_(0.16));
			control2 = control2.m_82549_(radialEnd.m_82490_(0.11));
		}

		// The end point sits 0.035 past the body surface along the suction axis, or up to 0.047 at
		// a pulse.
		Vec3 intake = intakeSurface.m_82549_(suctionAxis.m_82490_(0.035 + damagePulse * 0.012));
		return new FlowPath(source, control1, control2, intake);
	}

	private static void renderBodyIntakeBurst(
		Matrix4f pose,
		Matrix3f normal,
		VertexConsumer consumer,
		Entity caster,
		Vec3 grip,
		Vec3 handForward,
		Vec3 handRight,
		Vec3 handUp,
		Vec3 viewNormal,
		Vec3 viewUp,
		float partialTick,
		float age,
		float strength,
		float damagePulse
	) {
		// Below this threshold the streaks would be nearly invisible, so none are built.
		if (damagePulse <= 0.015F) {
			return;
		}
		// handUp is not normalized here, unlike in buildPalmFlowPath; renderBloodSuction passes a
		// vector that is already normalized.
		Vec3 palmOut = handUp.m_82490_(-1.0);
		float rotation = age * 0.075F;
		// Ten streaks start on a ring in the hand's right/forward plane, and the ring rotates with
		// age. Ring radius cycles through 0.24, 0.275 and 0.31 by streak modulo 3, plus 0.1 times
		// the pulse.
		for (int streak = 0; streak < PALM_VACUUM_STREAKS; streak++) {
			float angle = (float) (Math.PI * 2.0 * streak / PALM_VACUUM_STREAKS) + rotation;
			Vec3 radial = handRight.m_82490_(Mth.m_14089_(angle)).m_82549_(handForward.m_82490_(Mth.m_14031_(angle)));
			double ringRadius = 0.24 + (streak % 3) * 0.035 + damagePulse * 0.10;
			Vec3 start = grip.m_82549_(palmOut.m_82490_(0.115 + (streak % 2) * 0.018)).m_82549_(radial.m_82490_(ringRadius));
			// streak indexes the five intake points by modulo, so two streaks end at each point.
			Vec3 intakeSurface = vampireBodyIntake(caster, partialTick, streak);
			Vec3 suctionAxis = safeDirection(intakeSurface.m_82546_(start));
			double distance = Math.max(0.001, start.m_82554_(intakeSurface));
			Vec3 control1 = start.m_82549_(suctionAxis.m_82490_(Math.min(0.16, distance * 0.28))).m_82549_(radial.m_82490_(0.09));
			Vec3 control2 = intakeSurface.m_82546_(suctionAxis.m_82490_(Math.min(0.14, distance * 0.24))).m_82549_(radial.m_82490_(0.035));
			Vec3 intake = intakeSurface.m_82549_(suctionAxis.m_82490_(0.035));
			FlowPath path = new FlowPath(start, control1, control2, intake);
			float alpha = strength * damagePulse * (0.70F + (streak % 3) * 0.09F);
			float width = 0.013F + (streak % 3) * 0.0025F;
			// Two passes per streak, 8 segments each: a wide dark underlay, then a bright red
			// core.
			renderCurveSection(pose, normal, consumer, path, 0.0F, 1.0F, 8, viewNormal, viewUp, width * 1.70F, alpha * 0.60F, 0.090F, 0.0F, 0.0F, streak * 0.73F + age * 0.080F, true);
			renderCurveSection(pose, normal, consumer, path, 0.0F, 1.0F, 8, viewNormal, viewUp, width, alpha, 1.0F, 0.008F, 0.006F, streak * 0.73F + age * 0.080F + 0.42F, true);
		}
	}

	private static void renderFallingInkScatter(
		Matrix4f pose,
		Matrix3f normal,
		VertexConsumer consumer,
		Vec3 origin,
		float age,
		float strength,
		Vec3 viewRight,
		Vec3 viewUp,
		Vec3 viewNormal,
		Vec3 surfaceNormal,
		Vec3 surfaceRight,
		Vec3 surfaceUp
	) {
		// flowAge may be negative here; positiveModulo still yields a loop phase in [0, 1).
		float flowAge = age - 50.0F;
		Vec3 worldDown = new Vec3(0.0, -1.0, 0.0);
		Vec3 worldUp = new Vec3(0.0, 1.0, 0.0);
		Vec3 worldX = new Vec3(1.0, 0.0, 0.0);
		Vec3 worldZ = new Vec3(0.0, 0.0, 1.0);
		double gravity = 6.8;

		for (int index = 0; index < INK_FALLING_GLOBS; index++) {
			// Each glob loops at its own rate of 0.030 + 0.0011 per index per tick, and is offset
			// by index * 0.173.
			float raw = positiveModulo(flowAge * (0.030F + index * 0.0011F) + index * 0.173F, 1.0F);
			float randomA = pseudoRandom01(index * 83 + 17);
			float randomB = pseudoRandom01(index * 83 + 41);
			float randomC = pseudoRandom01(index * 83 + 67);
			// Index times a fixed angle step, plus hash jitter, spreads the globs' horizontal
			// directions around the vertical axis.
			float angle = (float) (index * 2.39996323 + randomA * 0.72);
			Vec3 radial = worldX.m_82490_(Mth.m_14089_(angle)).m_82549_(worldZ.m_82490_(Mth.m_14031_(angle)));
			Vec3 start = origin
				.m_82549_(surfaceRight.m_82490_((randomA * 2.0F - 1.0F) * 0.045))
				.m_82549_(surfaceUp.m_82490_((randomB * 2.0F - 1.0F) * 0.028))
				.m_82549_(worldDown.m_82490_(randomC * 0.020));
			// Initial velocity combines a horizontal radial push, a push along the surface normal,
			// and a vertical term from -0.10 to +0.36.
			Vec3 initialVelocity = radial.m_82490_(0.18 + randomB * 0.42)
				.m_82549_(surfaceNormal.m_82490_(0.38 + randomA * 0.38))
				.m_82549_(worldUp.m_82490_(-0.10 + randomC * 0.46));
			float timeSeconds = raw * (0.72F + randomA * 0.22F);
			Vec3 center = start
				.m_82549_(initialVelocity.m_82490_(timeSeconds))
				.m_82549_(worldDown.m_82490_(0.5 * gravity * timeSeconds * timeSeconds));
			// The current velocity is used only to orient the streak along its motion.
			Vec3 velocity = initialVelocity.m_82549_(worldDown.m_82490_(gravity * timeSeconds));
			float fade = smoothStep(raw / 0.065F) * smoothStep((1.0F - raw) / 0.16F);
			float alpha = strength * fade * (0.70F + randomB * 0.26F);
			float length = 0.085F + raw * 0.160F + randomA * 0.055F;
			float width = 0.020F + randomC * 0.017F;
			// An outer near-black streak, then a narrower, slightly red core; every third glob
			// also gets a round blot.
			renderVelocityDrop(pose, normal, consumer, center, velocity, viewNormal, viewUp,
				length, width * 1.65F, alpha * 0.76F, 0.006F, 0.0F, 0.0F);
			renderVelocityDrop(pose, normal, consumer, center, velocity, viewNormal, viewUp,
				length * 0.86F, width, alpha, 0.110F, 0.0F, 0.0F);
			if (index % 3 == 0) {
				renderInkBillboard(pose, normal, consumer, center, viewNormal, viewRight, viewUp,
					width * 1.45F, width * (1.25F + raw * 0.55F), alpha * 0.88F, 0.045F, 0.0F, 0.0F);
			}
		}
	}

	private static void renderPulseSplashes(
		Matrix4f pose,
		Matrix3f normal,
		VertexConsumer consumer,
		Vec3 origin,
		float age,
		float strength,
		Vec3 viewRight,
		Vec3 viewUp,
		Vec3 viewNormal,
		Vec3 surfaceNormal,
		Vec3 surfaceRight,
		Vec3 surfaceUp
	) {
		Vec3 worldDown = new Vec3(0.0, -1.0, 0.0);
		Vec3 worldUp = new Vec3(0.0, 1.0, 0.0);
		Vec3 worldX = new Vec3(1.0, 0.0, 0.0);
		Vec3 worldZ = new Vec3(0.0, 0.0, 1.0);

		// For each pulse within 18 ticks: a shrinking central blot for the first 5 ticks, ribbon
		// sheets until about 12 ticks, and streaking drops for the whole lifetime.
		for (int pulse = 0; pulse < BloodsuckingSkill.ABSORB_DAMAGE_PULSES; pulse++) {
			float pulseTick = BloodsuckingSkill.ABSORB_DAMAGE_START_TICK
				+ pulse * BloodsuckingSkill.ABSORB_DAMAGE_INTERVAL_TICKS;
			float elapsed = age - pulseTick;
			if (elapsed < 0.0F || elapsed > INK_SPLASH_LIFETIME_TICKS) {
				continue;
			}

			float fadeIn = smoothStep((elapsed + 0.25F) / 0.50F);
			float fadeOut = smoothStep((INK_SPLASH_LIFETIME_TICKS - elapsed) / 4.5F);
			float splashAlpha = strength * fadeIn * fadeOut;

			// impact goes from 1 at the pulse to 0 at 5 ticks, while the blot slides down 0.010
			// per tick.
			float impact = smoothStep((5.0F - elapsed) / 5.0F);
			if (impact > 0.001F) {
				Vec3 blotCenter = origin.m_82549_(worldDown.m_82490_(0.030 + elapsed * 0.010));
				renderInkBillboard(pose, normal, consumer, blotCenter, viewNormal, viewRight, viewUp,
					0.310F + impact * 0.160F, 0.240F + impact * 0.120F, strength * impact * 0.94F,
					0.006F, 0.0F, 0.0F);
				renderInkBillboard(pose, normal, consumer, blotCenter.m_82549_(worldUp.m_82490_(0.008)),
					viewNormal, viewRight, viewUp, 0.210F + impact * 0.095F, 0.160F + impact * 0.075F,
					strength * impact, 0.095F, 0.0F, 0.0F);
			}

			float timeSeconds = elapsed / 20.0F;
			int pulseSeed = pulse * 1009;

			// Sheets fade in over the first 0.55 ticks and out between 8.5 and 12 ticks, on top of
			// the overall splash fade.
			float sheetFade = splashAlpha * smoothStep((12.0F - elapsed) / 3.5F) * smoothStep(elapsed / 0.55F);
			if (sheetFade > 0.002F) {
				for (int sheet = 0; sheet < INK_SPLASH_SHEETS; sheet++) {
					int seed = pulseSeed + 4001 + sheet * 131;
					float randomA = pseudoRandom01(seed + 13);
					float randomB = pseudoRandom01(seed + 37);
					float randomC = pseudoRandom01(seed + 71);
					float angle = (float) (sheet * 2.39996323 + randomA * 0.72);
					Vec3 radial = worldX.m_82490_(Mth.m_14089_(angle)).m_82549_(worldZ.m_82490_(Mth.m_14031_(angle)));
					Vec3 sheetOrigin = origin
						.m_82549_(surfaceRight.m_82490_((randomA * 2.0F - 1.0F) * 0.042))
						.m_82549_(surfaceUp.m_82490_((randomB * 2.0F - 1.0F) * 0.026));
					Vec3 initialVelocity = radial.m_82490_(0.85 + randomB * 1.05)
						.m_82549_(surfaceNormal.m_82490_(0.52 + randomA * 0.52))
						.m_82549_(worldUp.m_82490_(0.24 + randomC * 0.92));
					// Each sheet is the trajectory traced from its origin up to now, so the ribbon
					// lengthens as the splash flies out.
					FlowPath sheetPath = ballisticPath(sheetOrigin, initialVelocity, timeSeconds, INK_SPLASH_GRAVITY);
					float width = 0.052F + randomA * 0.038F;
					float alpha = sheetFade * (0.70F + randomC * 0.28F);
					renderCurveSection(pose, normal, consumer, sheetPath, 0.0F, 1.0F, 10, viewNormal, viewUp,
						width * 1.62F, alpha * 0.78F, 0.004F, 0.0F, 0.0F, pulse * 1.71F + sheet * 0.83F, false);
					renderCurveSection(pose, normal, consumer, sheetPath, 0.0F, 1.0F, 10, viewNormal, viewUp,
						width, alpha, 0.085F, 0.0F, 0.0F, pulse * 1.71F + sheet * 0.83F + 0.51F, false);
				}
			}

			for (int drop = 0; drop < INK_SPLASH_DROPS; drop++) {
				int seed = pulseSeed + drop * 97;
				float randomA = pseudoRandom01(seed + 11);
				float randomB = pseudoRandom01(seed + 29);
				float randomC = pseudoRandom01(seed + 53);
				float angle = (float) (drop * 2.39996323 + randomA * 0.58);
				Vec3 radial = worldX.m_82490_(Mth.m_14089_(angle)).m_82549_(worldZ.m_82490_(Mth.m_14031_(angle)));
				double horizontalSpeed = 0.62 + randomB * 1.15;
				double verticalSpeed = -0.38 + randomC * 1.08;
				Vec3 dropOrigin = origin
					.m_82549_(surfaceRight.m_82490_((randomA * 2.0F - 1.0F) * 0.048))
					.m_82549_(surfaceUp.m_82490_((randomB * 2.0F - 1.0F) * 0.030));
				Vec3 initialVelocity = radial.m_82490_(horizontalSpeed)
					.m_82549_(surfaceNormal.m_82490_(0.48 + randomA * 0.44))
					.m_82549_(worldUp.m_82490_(verticalSpeed));
				// The position term uses 4.2, half of INK_SPLASH_GRAVITY, matching the velocity
				// term two lines below.
				Vec3 center = dropOrigin
					.m_82549_(initialVelocity.m_82490_(timeSeconds))
					.m_82549_(worldDown.m_82490_(4.2 * timeSeconds * timeSeconds));
				Vec3 currentVelocity = initialVelocity.m_82549_(worldDown.m_82490_(INK_SPLASH_GRAVITY * timeSeconds));
				float length = 0.105F + randomA * 0.135F + elapsed * 0.006F;
				float width = 0.022F + randomB * 0.022F;
				float alpha = splashAlpha * (0.76F + randomC * 0.24F);
				renderVelocityDrop(pose, normal, consumer, center, currentVelocity, viewNormal, viewUp,
					length, width * 1.62F, alpha * 0.74F, 0.004F, 0.0F, 0.0F);
				renderVelocityDrop(pose, normal, consumer, center, currentVelocity, viewNormal, viewUp,
					length * 0.84F, width, alpha, 0.120F, 0.0F, 0.0F);
				if (drop % 3 == 0) {
					renderInkBillboard(pose, normal, consumer, center, viewNormal, viewRight, viewUp,
						width * 1.55F, width * (1.30F + elapsed * 0.025F), alpha * 0.90F, 0.055F, 0.0F, 0.0F);
				}
			}
		}
	}

	private static FlowPath ballisticPath(
		Vec3 origin,
		Vec3 initialVelocity,
		float timeSeconds,
		double gravity
	) {
		// Time is floored at 0.001, so the curve has nonzero length at elapsed 0.
		double time = Math.max(0.001, timeSeconds);
		Vec3 acceleration = new Vec3(0.0, -Math.abs(gravity), 0.0);
		Vec3 endVelocity = initialVelocity.m_82549_(acceleration.m_82490_(time));
		Vec3 end = origin
			.m_82549_(initialVelocity.m_82490_(time))
			.m_82549_(acceleration.m_82490_(0.5 * time * time));
		// Control points a third of the time along the start velocity and back along the end
		// velocity make the cubic Bezier trace the parabola exactly, because constant-acceleration
		// motion is a polynomial of degree two.
		Vec3 control1 = origin.m_82549_(initialVelocity.m_82490_(time / 3.0));
		Vec3 control2 = end.m_82546_(endVelocity.m_82490_(time / 3.0));
		return new FlowPath(origin, control1, control2, end);
	}

	private static void renderCurveSection(
		Matrix4f pose,
		Matrix3f normal,
		VertexConsumer consumer,
		FlowPath path,
		float startProgress,
		float endProgress,
		int segments,
		Vec3 viewNormal,
		Vec3 viewUp,
		float baseHalfWidth,
		float alpha,
		float red,
		float green,
		float blue,
		float phase,
		boolean travellingPacket
	) {
		// Progress is clamped to the path. The window is then split into equal steps of local
		// progress, which also supply the u coordinate and, for packets, the width envelope.
		float start = Mth.m_14036_(startProgress, 0.0F, 1.0F);
		float end = Mth.m_14036_(endProgress, 0.0F, 1.0F);
		int segmentCount = Math.max(1, segments);
		// Nothing is drawn for an invisible, zero-width or near-empty window.
		if (alpha <= 0.001F || baseHalfWidth <= 0.0F || end - start <= 0.001F) {
			return;
		}

		for (int segment = 0; segment < segmentCount; segment++) {
			float local0 = segment / (float) segmentCount;
			float local1 = (segment + 1) / (float) segmentCount;
			float t0 = Mth.m_14179_(local0, start, end);
			float t1 = Mth.m_14179_(local1, start, end);
			Vec3 center0 = path.point(t0);
			Vec3 center1 = path.point(t1);
			// Each edge is offset from the centerline perpendicular to both the tangent and the
			// view normal, so the flat ribbon faces the camera.
			Vec3 side0 = ribbonSide(path.tangent(t0), viewNormal, viewUp);
			Vec3 side1 = ribbonSide(path.tangent(t1), viewNormal, viewUp);
			float width0 = baseHalfWidth * curveWidthEnvelope(t0, local0, phase, travellingPacket);
			float width1 = baseHalfWidth * curveWidthEnvelope(t1, local1, phase, travellingPacket);
			Vec3 offset0 = side0.m_82490_(width0);
			Vec3 offset1 = side1.m_82490_(width1);

			// Four vertices per segment form one quad: both minus-side corners, then both
			// plus-side corners in reverse order, with v 1 on one edge and 0 on the other.
			effectVertex(pose, normal, consumer, center0.m_82546_(offset0), viewNormal, red, green, blue, alpha, local0, 1.0F);
			effectVertex(pose, normal, consumer, center1.m_82546_(offset1), viewNormal, red, green, blue, alpha, local1, 1.0F);
			effectVertex(pose, normal, consumer, center1.m_82549_(offset1), viewNormal, red, green, blue, alpha, local1, 0.0F);
			effectVertex(pose, normal, consumer, center0.m_82549_(offset0), viewNormal, red, green, blue, alpha, local0, 0.0F);
		}
	}
	private static float curveWidthEnvelope(float pathProgress, float localProgress, float phase, boolean travellingPacket) {
		// Packets bulge in the middle of their own window: local 0.5 gives 1 * 0.86 = 0.86, and
		// the ends are held at 0.035 so the tips never collapse to nothing.
		if (travellingPacket) {
			float bulb = (float) Math.pow(Math.max(0.0, Math.sin(Math.PI * Mth.m_14036_(localProgress, 0.0F, 1.0F))), 0.52);
			return Math.max(0.035F, bulb * (0.72F + localProgress * 0.28F));
		}

		// Full-length strands are thinnest at the ends (0.14 at t 0) and widest mid-path. They
		// narrow toward the intake by up to 38% and ripple between 0.76 and 1.0 with phase, so t
		// 0.5 gives 0.81 times the ripple.
		float t = Mth.m_14036_(pathProgress, 0.0F, 1.0F);
		float body = 0.14F + 0.86F * (float) Math.pow(Math.max(0.0, Math.sin(Math.PI * t)), 0.54);
		float intakeTaper = 1.0F - t * 0.38F;
		float irregular = 0.88F + 0.12F * Mth.m_14031_(phase + t * 17.0F);
		return Math.max(0.045F, body * intakeTaper * irregular);
	}

	private static void renderVelocityDrop(
		Matrix4f pose,
		Matrix3f normal,
		VertexConsumer consumer,
		Vec3 center,
		Vec3 direction,
		Vec3 faceNormal,
		Vec3 viewUp,
		float length,
		float halfWidth,
		float alpha,
		float red,
		float green,
		float blue
	) {
		if (alpha <= 0.001F || length <= 0.0F || halfWidth <= 0.0F) {
			return;
		}

		// The drop points along its velocity: the head sits 0.62 of length ahead of center and the
		// tail a full length behind at 20% width, giving a tapered streak.
		Vec3 along = safeDirection(direction);
		Vec3 side = ribbonSide(along, faceNormal, viewUp);
		Vec3 head = center.m_82549_(along.m_82490_(length * 0.62));
		Vec3 tail = center.m_82546_(along.m_82490_(length));
		Vec3 headWidth = side.m_82490_(halfWidth);
		Vec3 tailWidth = side.m_82490_(halfWidth * 0.20F);

		effectVertex(pose, normal, consumer, head.m_82546_(headWidth), faceNormal, red, green, blue, alpha, 1.0F, 1.0F);
		effectVertex(pose, normal, consumer, tail.m_82546_(tailWidth), faceNormal, red, green, blue, alpha, 0.0F, 1.0F);
		effectVertex(pose, normal, consumer, tail.m_82549_(tailWidth), faceNormal, red, green, blue, alpha, 0.0F, 0.0F);
		effectVertex(pose, normal, consumer, head.m_82549_(headWidth), faceNormal, red, green, blue, alpha, 1.0F, 0.0F);
	}

	private static void renderSolidInkSquare(
		Matrix4f pose,
		Matrix3f normal,
		VertexConsumer consumer,
		Vec3 center,
		Vec3 faceNormal,
		Vec3 viewRight,
		Vec3 viewUp,
		float halfSize,
		float alpha,
		float red,
		float green,
		float blue,
		float rotation
	) {
		if (alpha <= 0.001F || halfSize <= 0.0F) {
			return;
		}

		// With rotation 0, the square's edges line up with the camera axes.
		float cos = Mth.m_14089_(rotation);
		float sin = Mth.m_14031_(rotation);
		Vec3 rotatedRight = viewRight.m_82490_(cos).m_82549_(viewUp.m_82490_(sin));
		Vec3 rotatedUp = viewUp.m_82490_(cos).m_82546_(viewRight.m_82490_(sin));
		Vec3 right = rotatedRight.m_82490_(halfSize);
		Vec3 up = rotatedUp.m_82490_(halfSize);
		Vec3 topLeft = center.m_82546_(right).m_82549_(up);
		Vec3 bottomLeft = center.m_82546_(right).m_82546_(up);
		Vec3 bottomRight = center.m_82549_(right).m_82546_(up);
		Vec3 topRight = center.m_82549_(right).m_82549_(up);
		solidInkVertex(pose, consumer, topLeft, red, green, blue, alpha);
		solidInkVertex(pose, consumer, bottomLeft, red, green, blue, alpha);
		solidInkVertex(pose, consumer, bottomRight, red, green, blue, alpha);
		solidInkVertex(pose, consumer, topRight, red, green, blue, alpha);
	}

	private static void solidInkVertex(
		Matrix4f pose,
		VertexConsumer consumer,
		Vec3 position,
		float red,
		float green,
		float blue,
		float alpha
	) {
		// Writes only position and color, unlike effectVertex, so this suits a consumer whose
		// format takes just those; alpha is clamped to [0, 1].
		consumer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
			.m_85950_(red, green, blue, Mth.m_14036_(alpha, 0.0F, 1.0F))
			.m_5752_();
	}

	private static void renderInkBillboard(
		Matrix4f pose,
		Matrix3f normal,
		VertexConsumer consumer,
		Vec3 center,
		Vec3 faceNormal,
		Vec3 viewRight,
		Vec3 viewUp,
		float halfWidth,
		float halfHeight,
		float alpha,
		float red,
		float green,
		float blue
	) {
		if (alpha <= 0.001F || halfWidth <= 0.0F || halfHeight <= 0.0F) {
			return;
		}

		// Unlike renderSolidInkSquare, width and height are set separately and there is no
		// rotation.
		Vec3 right = viewRight.m_82490_(halfWidth);
		Vec3 up = viewUp.m_82490_(halfHeight);
		Vec3 topLeft = center.m_82546_(right).m_82549_(up);
		Vec3 bottomLeft = center.m_82546_(right).m_82546_(up);
		Vec3 bottomRight = center.m_82549_(right).m_82546_(up);
		Vec3 topRight = center.m_82549_(right).m_82549_(up);

		effectVertex(pose, normal, consumer, topLeft, faceNormal, red, green, blue, alpha, 0.0F, 1.0F);
		effectVertex(pose, normal, consumer, bottomLeft, faceNormal, red, green, blue, alpha, 0.0F, 0.0F);
		effectVertex(pose, normal, consumer, bottomRight, faceNormal, red, green, blue, alpha, 1.0F, 0.0F);
		effectVertex(pose, normal, consumer, topRight, faceNormal, red, green, blue, alpha, 1.0F, 1.0F);
	}

	private static void effectVertex(
		Matrix4f pose,
		Matrix3f normal,
		VertexConsumer consumer,
		Vec3 position,
		Vec3 faceNormal,
		float red,
		float green,
		float blue,
		float alpha,
		float u,
		float v
	) {
		// Writes position, clamped color, uv, the default overlay, a fixed light value built from
		// levels 15 and 15 rather than the scene's light, and a face normal; the consumer's format
		// must take all of these.
		consumer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
			.m_85950_(red, green, blue, Mth.m_14036_(alpha, 0.0F, 1.0F))
			.m_7421_(u, v)
			.m_86008_(OverlayTexture.f_118083_)
			.m_85969_(LightTexture.m_109885_(15, 15))
			.m_252939_(normal, (float) faceNormal.f_82479_, (float) faceNormal.f_82480_, (float) faceNormal.f_82481_)
			.m_5752_();
	}

	private static Vec3 vampireBodyIntake(Entity caster, float partialTick, int strand) {
		// With no caster, the point falls back to the zero vector.
		if (caster == null) {
			return Vec3.f_82478_;
		}
		int index = Math.floorMod(strand, CASTER_INTAKE_HEIGHT.length);

		// For players, the anchor's current body transform is used when all of its parts exist, so
		// intake points follow the rendered torso; otherwise the point is estimated from feet
		// position and yaw.
		if (caster instanceof Player player) {
			VampireFreezerHandAnchor.BodyTransform body = VampireFreezerHandAnchor.getFreshBodyTransform(player);
			if (body != null && body.surfaceCenter() != null && body.forward() != null && body.right() != null && body.up() != null) {
				// Width is floored at 0.35, so narrow entities still spread the points apart; for
				// example, width 0.6 with side -0.22 gives -0.132.
				double bodyWidth = Math.max(0.35, caster.m_20205_());
				double upOffset = (CASTER_INTAKE_HEIGHT[index] - 0.52) * 0.75;
				double sideOffset = bodyWidth * CASTER_INTAKE_SIDE[index];
				return body.surfacePoint(sideOffset, upOffset, -0.035);
			}
		}

		Vec3 feet = interpolatedPosition(caster, partialTick);
		double width = Math.max(0.35, caster.m_20205_());
		float yaw = caster.m_146908_();
		// Players take yaw from the pose-lock render yaw; other living entities blend their two
		// stored body yaw fields by partialTick; any other entity uses its plain yaw.
		if (caster instanceof Player player) {
			yaw = VampireFreezerPoseLockClientEffects.getRenderYaw(player, player.f_20883_);
		} else if (caster instanceof LivingEntity living) {
			yaw = Mth.m_14189_(partialTick, living.f_20884_, living.f_20883_);
		}
		Vec3 up = new Vec3(0.0, 1.0, 0.0);
		Vec3 front = horizontalDirection(yaw);
		Vec3 right = safeDirection(front.m_82537_(up));
		// The torso center is estimated as 1.125 above the feet and BODY_SURFACE_DEPTH_BLOCKS
		// forward.
		Vec3 surfaceCenter = feet.m_82549_(up.m_82490_(1.125)).m_82549_(front.m_82490_(BODY_SURFACE_DEPTH_BLOCKS));
		double upOffset = (CASTER_INTAKE_HEIGHT[index] - 0.52) * 0.75;
		return surfaceCenter
			.m_82549_(up.m_82490_(upOffset))
			.m_82549_(right.m_82490_(width * CASTER_INTAKE_SIDE[index]))
			.m_82549_(front.m_82490_(-0.035));
	}
	private static Vec3 projectedAxis(Vec3 preferred, Vec3 axis, Vec3 fallback) {
		// Removes the part of preferred that lies along axis; near-parallel inputs fall back to
		// the fallback vector, then to a direction built from axis and world up, before
		// normalizing.
		Vec3 projected = preferred.m_82546_(axis.m_82490_(preferred.m_82526_(axis)));
		if (projected.m_82556_() < 1.0E-6) {
			projected = fallback.m_82546_(axis.m_82490_(fallback.m_82526_(axis)));
		}
		if (projected.m_82556_() < 1.0E-6) {
			projected = axis.m_82537_(new Vec3(0.0, 1.0, 0.0));
		}
		return safeDirection(projected);
	}

	private static Vec3 ribbonSide(Vec3 tangent, Vec3 viewNormal, Vec3 viewUp) {
		// When the tangent points along the view normal, viewUp supplies the side direction
		// instead.
		Vec3 side = tangent.m_82537_(viewNormal);
		if (side.m_82556_() < 1.0E-6) {
			side = tangent.m_82537_(viewUp);
		}
		return safeDirection(side);
	}

	private static float visualStrength(float age) {
		// Fades in over ticks 50 to 54 and out over the last 6 ticks before the visual end; for
		// example, age 52 gives smoothStep(0.5) = 0.5.
		float appear = smoothStep((age - 50.0F) / 4.0F);
		float disappear = smoothStep((VampireBloodsuckingClientEffects.ABSORB_VISUAL_END_TICK - age) / 6.0F);
		return Mth.m_14036_(appear * disappear, 0.0F, 1.0F);
	}

	private static float damageBurstAmount(float age) {
		float burst = 0.0F;
		for (int pulse = 0; pulse < BloodsuckingSkill.ABSORB_DAMAGE_PULSES; pulse++) {
			float pulseTick = BloodsuckingSkill.ABSORB_DAMAGE_START_TICK
				+ pulse * BloodsuckingSkill.ABSORB_DAMAGE_INTERVAL_TICKS;
			// Each pulse adds a bump of 1 at its tick that fades to 0 at 2.8 ticks either side,
			// and the largest bump wins; 1.4 ticks away gives 0.5.
			float distance = Math.abs(age - pulseTick);
			burst = Math.max(burst, 1.0F - smoothStep(distance / 2.8F));
		}
		return Mth.m_14036_(burst, 0.0F, 1.0F);
	}

	private static float suctionProgress(float rawProgress) {
		// 前段推进缓慢，接近躯干时明显加速。
		float t = Mth.m_14036_(rawProgress, 0.0F, 1.0F);
		// For example, 0.5 maps to about 0.171, while 0.9 maps to about 0.764.
		return (float) Math.pow(t, 2.55);
	}

	private static float pseudoRandom01(int seed) {
		// A deterministic hash: a multiply-add that wraps on int overflow, a fold of the high bits
		// down, then the sign bit dropped and the result scaled. It gives a value in [0, 1] that
		// is the same for the same seed every frame.
		int value = seed * 1103515245 + 12345;
		value ^= value >>> 16;
		return (value & 0x7FFFFFFF) / (float) Integer.MAX_VALUE;
	}

	private static float positiveModulo(float value, float modulus) {
		if (modulus <= 0.0F) {
			return 0.0F;
		}
		// Java's % keeps the sign of the dividend, so negative results are shifted up by one
		// modulus; for example, -0.25 mod 1 gives 0.75. A non-positive modulus returns 0.
		float result = value % modulus;
		return result < 0.0F ? result + modulus : result;
	}

	private static float smoothStep(float value) {
		float t = Mth.m_14036_(value, 0.0F, 1.0F);
		// Input is clamped first, so any value outside [0, 1] gives 0 or 1; for example, 0.25
		// gives 0.15625.
		return t * t * (3.0F - 2.0F * t);
	}

	private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
		if (entity == null) {
			return Vec3.f_82478_;
		}
		// Blends the stored older coordinates with the current ones by partialTick, so the point
		// moves smoothly between ticks.
		double x = Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_());
		double y = Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_());
		double z = Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_());
		return new Vec3(x, y, z);
	}

	private static Vec3 safeDirection(Vec3 value) {
		// Null or near-zero vectors become world up, instead of being divided by a zero length.
		return value == null || value.m_82556_() < 1.0E-10 ? new Vec3(0.0, 1.0, 0.0) : value.m_82541_();
	}

	private static Vec3 horizontalDirection(float yawDegrees) {
		// Converts degrees to radians and returns a horizontal unit vector with no vertical part.
		float radians = yawDegrees * 0.017453292F;
		return new Vec3(-Mth.m_14031_(radians), 0.0, Mth.m_14089_(radians));
	}

	private static Vec3 cubic(Vec3 start, Vec3 control1, Vec3 control2, Vec3 end, float progress) {
		// Cubic Bernstein weights sum to 1: t 0 returns start, t 1 returns end, and t 0.5 weighs
		// the four points 0.125, 0.375, 0.375 and 0.125.
		double t = Mth.m_14036_(progress, 0.0F, 1.0F);
		double inverse = 1.0 - t;
		return start.m_82490_(inverse * inverse * inverse)
			.m_82549_(control1.m_82490_(3.0 * inverse * inverse * t))
			.m_82549_(control2.m_82490_(3.0 * inverse * t * t))
			.m_82549_(end.m_82490_(t * t * t));
	}

	/**
	 * A cubic Bezier from the source point to the intake point, with its two inner control points.
	 */
	private record FlowPath(Vec3 source, Vec3 sourceControl, Vec3 intakeControl, Vec3 intake) {
		private Vec3 point(float progress) {
			return cubic(source, sourceControl, intakeControl, intake, Mth.m_14036_(progress, 0.0F, 1.0F));
		}

		private Vec3 tangent(float progress) {
			// The tangent comes from points 0.008 either side; at the ends clamping makes it
			// one-sided, so progress 0 compares points at 0 and 0.008.
			float before = Mth.m_14036_(progress - 0.008F, 0.0F, 1.0F);
			float after = Mth.m_14036_(progress + 0.008F, 0.0F, 1.0F);
			return safeDirection(point(after).m_82546_(point(before)));
		}
	}
}
