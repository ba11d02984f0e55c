/*
 * Draws the client side of a vampire freeze, which has two parts: per-entity freeze countdowns and
 * a list of ice shards. setFrozen stores or removes a countdown from a packet and, when the packet
 * asks for it, spawns shards around the packet's position and size; spawnWeakShatter builds such a
 * packet from a live entity. The END phase of each client tick counts freezes down and moves and
 * ages the shards, and it empties both collections when there is no level. After entities are
 * drawn, every shard is rendered as a small spinning triangle that faces the camera and shrinks
 * with age.
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.JojoMod;
import com.sysaro.mod.network.S2CVampireFrozenVisualPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VampireFrozenClientEffects {
	/**
	 * Shards are drawn with this texture and take their colour from the vertex tint.
	 */
	public static final ResourceLocation BODY_TINT_TEXTURE =
			new ResourceLocation("forge", "textures/white.png");

	private static final Map<Integer, FrozenVisual> FROZEN = new HashMap<>();
	private static final List<IceShard> SHARDS = new ArrayList<>();
	/**
	 * Starts false, so shouldRenderLayerFallback reports true until markRendererMixinActive is
	 * called; nothing here sets it back.
	 */
	private static boolean rendererMixinActive = false;

	private VampireFrozenClientEffects() {
	}

	public static void setFrozen(S2CVampireFrozenVisualPacket packet) {
		JojoMod.LOGGER.debug("[VampireFrozenVisual] entity={} duration={} shatter={}",
				packet.entityId(), packet.durationTicks(), packet.shatter());
		if (packet.durationTicks() > 0) {
			// A later packet replaces the countdown, a duration of zero or less removes it, and
			// the shatter below runs in either case.
			FROZEN.put(packet.entityId(), new FrozenVisual(packet.durationTicks()));
		} else {
			FROZEN.remove(packet.entityId());
		}

		if (packet.shatter()) {
			spawnShatter(packet);
		}
	}

	public static boolean isFrozen(int entityId) {
		// Also true for ids that VampireWeakUltimateClientEffects reports as weak-frozen, even
		// though those ids are not in FROZEN.
		return FROZEN.containsKey(entityId) || VampireWeakUltimateClientEffects.isWeakFrozenTarget(entityId);
	}

	public static void spawnWeakShatter(int entityId) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null) {
			return;
		}

		Entity entity = minecraft.f_91073_.m_6815_(entityId);
		if (entity == null) {
			return;
		}

		// The locally built packet goes straight to spawnShatter, so FROZEN is untouched; nothing
		// happens when the level or the entity is missing.
		spawnShatter(new S2CVampireFrozenVisualPacket(
				entityId,
				0,
				true,
				entity.m_20185_(),
				entity.m_20186_(),
				entity.m_20189_(),
				entity.m_20205_(),
				entity.m_20206_()));
	}

	public static void markRendererMixinActive() {
		rendererMixinActive = true;
	}

	public static boolean shouldRenderLayerFallback() {
		return !rendererMixinActive;
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null) {
			// Without a level, entity ids and shard positions have nothing to refer to, so both
			// collections are emptied.
			FROZEN.clear();
			SHARDS.clear();
			return;
		}

		tickFrozenVisuals(minecraft);
		tickShards();
	}

	@SubscribeEvent
	public static void onRenderLevelStage(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
			return;
		}

		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null || SHARDS.isEmpty()) {
			return;
		}

		RenderType renderType = RenderType.m_110458_(BODY_TINT_TEXTURE);
		MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
		VertexConsumer vc = bufferSource.m_6299_(renderType);
		PoseStack poseStack = event.getPoseStack();
		Camera camera = minecraft.f_91063_.m_109153_();
		Vec3 pos = camera.m_90583_();
		float pt = event.getPartialTick();
		// Camera right and up vectors, rotated into world space, let each shard be laid out facing
		// the camera.
		Vector3f cameraRight = new Vector3f(1.0F, 0.0F, 0.0F);
		cameraRight.rotate(camera.m_253121_());
		Vector3f cameraUp = new Vector3f(0.0F, 1.0F, 0.0F);
		cameraUp.rotate(camera.m_253121_());

		poseStack.m_85836_();
		// Shard positions are world coordinates, so the pose is moved by the negative camera
		// position to draw them relative to the camera; this push is matched by the pop after the
		// loop.
		poseStack.m_85837_(-pos.f_82479_, -pos.f_82480_, -pos.f_82481_);
		Matrix4f posMatrix = poseStack.m_85850_().m_252922_();
		Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();

		for (IceShard shard : SHARDS) {
			renderShard(minecraft, posMatrix, normalMatrix, vc, shard, cameraRight, cameraUp, pt);
		}

		poseStack.m_85849_();
		bufferSource.m_109912_(renderType);
	}

	private static void tickFrozenVisuals(Minecraft minecraft) {
		if (FROZEN.isEmpty()) {
			return;
		}

		Iterator<Map.Entry<Integer, FrozenVisual>> iterator = FROZEN.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, FrozenVisual> entry = iterator.next();
			Entity entity = minecraft.f_91073_.m_6815_(entry.getKey());
			FrozenVisual visual = entry.getValue();
			visual.remainingTicks--;
			// A freeze ends when its countdown runs out, or earlier when the entity is gone or
			// m_6084_ reports false.
			if (visual.remainingTicks <= 0 || entity == null || !entity.m_6084_()) {
				iterator.remove();
			}
		}
	}

	private static void tickShards() {
		if (SHARDS.isEmpty()) {
			return;
		}

		Iterator<IceShard> iterator = SHARDS.iterator();
		while (iterator.hasNext()) {
			IceShard shard = iterator.next();
			shard.tick();
			// Each tick call adds one to age, so a shard is removed on its lifetime-th tick.
			if (shard.age >= shard.lifetime) {
				iterator.remove();
			}
		}
	}

	private static void spawnShatter(S2CVampireFrozenVisualPacket packet) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null) {
			return;
		}

		// The seed mixes the entity id with m_46467_, so a repeat for the same id and the same
		// m_46467_ value gives the same pattern.
		RandomSource random = RandomSource.m_216335_(
				packet.entityId() * 918273L + minecraft.f_91073_.m_46467_() * 37L);
		// Height is floored at 1 and width at 0.45, so even a tiny entity gets a shell with a
		// radius of at least 0.279.
		float height = Math.max(1.0F, packet.height());
		float width = Math.max(0.45F, packet.width());
		float shellRadius = width * 0.62F;
		// Taller entities get more shards: height 1.8 gives (int)(22 + 9) = 31, and height 3 gives
		// 37; either value is then passed to m_14045_ with 24 and 36.
		int shardCount = Mth.m_14045_((int) (22.0F + height * 5.0F), 24, 36);

		for (int i = 0; i < shardCount; i++) {
			float y = random.m_188501_() * height;
			float localX = randomRange(random, -shellRadius, shellRadius);
			float localZ = randomRange(random, -shellRadius, shellRadius);
			// Snap each shard onto one of the four sides of the ice shell.
			int face = random.m_188503_(4);
			if (face == 0) {
				localX = shellRadius;
			} else if (face == 1) {
				localX = -shellRadius;
			} else if (face == 2) {
				localZ = shellRadius;
			} else {
				localZ = -shellRadius;
			}

			Vec3 spawnPos = new Vec3(packet.x() + localX, packet.y() + y, packet.z() + localZ);
			Vec3 outward = new Vec3(localX, 0.1D, localZ);
			if (outward.m_82556_() < 0.0001D) {
				outward = new Vec3(randomRange(random, -1.0F, 1.0F), 0.1D, randomRange(random, -1.0F, 1.0F));
			}
			outward = outward.m_82541_();

			// The normalized outward direction is scaled to a speed of 0.035 to 0.12, then gets up
			// to 0.025 of sideways jitter and a lift of 0.065 to 0.165.
			Vec3 velocity = outward.m_82490_(0.035D + random.m_188500_() * 0.085D)
					.m_82520_(randomRange(random, -0.025F, 0.025F), 0.065D + random.m_188500_() * 0.100D,
							randomRange(random, -0.025F, 0.025F));

			float size = randomRange(random, 0.085F, 0.220F);
			// Lifetime is 18 to 35 ticks.
			int lifetime = 18 + random.m_188503_(18);
			float roll = random.m_188501_() * ((float) Math.PI * 2.0F);
			float spin = randomRange(random, -0.35F, 0.35F);
			// One tint draw feeds both the red and green m_14179_ calls, while blue stays at 1.
			float tint = random.m_188501_();
			float red = Mth.m_14179_(tint, 0.82F, 0.98F);
			float green = Mth.m_14179_(tint, 0.96F, 1.0F);
			float blue = 1.0F;

			SHARDS.add(new IceShard(spawnPos, velocity, size, lifetime, roll, spin, red, green, blue));
		}
	}

	private static void renderShard(Minecraft minecraft, Matrix4f posMatrix, Matrix3f normalMatrix,
			VertexConsumer vc, IceShard shard, Vector3f cameraRight, Vector3f cameraUp, float pt) {
		Vec3 pos = shard.position(pt);
		// Adding the partial tick to age keeps the fade smooth between ticks: lifetime 20, age 10
		// and partial 0.5 give an alpha of 0.475.
		float visualAge = shard.age + pt;
		float alpha = Mth.m_14036_(1.0F - visualAge / shard.lifetime, 0.0F, 1.0F);
		if (alpha <= 0.02F) {
			return;
		}

		// Rotating the camera right and up vectors by roll turns the shard within the screen plane
		// as it spins.
		float roll = shard.roll + visualAge * shard.spin;
		float cosRoll = Mth.m_14089_(roll);
		float sinRoll = Mth.m_14031_(roll);
		Vector3f right = new Vector3f(
				cameraRight.x * cosRoll + cameraUp.x * sinRoll,
				cameraRight.y * cosRoll + cameraUp.y * sinRoll,
				cameraRight.z * cosRoll + cameraUp.z * sinRoll);
		Vector3f up = new Vector3f(
				-cameraRight.x * sinRoll + cameraUp.x * cosRoll,
				-cameraRight.y * sinRoll + cameraUp.y * cosRoll,
				-cameraRight.z * sinRoll + cameraUp.z * cosRoll);

		int light = packedLightAt(minecraft, pos);
		// alpha only drives size, since the vertices are written fully opaque; size shrinks
		// towards 20 percent, so alpha 0.475 gives a factor of 0.58.
		float size = shard.size * Mth.m_14036_(0.2F + alpha * 0.8F, 0.0F, 1.0F);
		// The fourth vertex repeats the third so the quad is drawn as a triangle.
		shardVertex(posMatrix, normalMatrix, vc, pos, right, up, 0.0F, size, shard, light, 0.5F, 0.0F);
		// The tip sits at (0, size), and the base corners sit at ±0.92 size to the side, at
		// heights of -0.62 size and -0.56 size.
		shardVertex(posMatrix, normalMatrix, vc, pos, right, up, -size * 0.92F, -size * 0.62F, shard, light, 0.0F, 1.0F);
		shardVertex(posMatrix, normalMatrix, vc, pos, right, up, size * 0.92F, -size * 0.56F, shard, light, 1.0F, 1.0F);
		shardVertex(posMatrix, normalMatrix, vc, pos, right, up, size * 0.92F, -size * 0.56F, shard, light, 1.0F, 1.0F);
	}

	private static void shardVertex(Matrix4f posMatrix, Matrix3f normalMatrix, VertexConsumer vc,
			Vec3 pos, Vector3f right, Vector3f up, float rightScale, float upScale, IceShard shard,
			int light, float u, float v) {
		// Each corner is the centre plus right scaled by rightScale and up scaled by upScale; the
		// normal is always straight up.
		float x = (float) pos.f_82479_ + right.x * rightScale + up.x * upScale;
		float y = (float) pos.f_82480_ + right.y * rightScale + up.y * upScale;
		float z = (float) pos.f_82481_ + right.z * rightScale + up.z * upScale;
		vc.m_252986_(posMatrix, x, y, z)
				.m_85950_(shard.red, shard.green, shard.blue, 1.0F)
				.m_7421_(u, v)
				.m_86008_(OverlayTexture.f_118083_)
				.m_85969_(light)
				.m_252939_(normalMatrix, 0.0F, 1.0F, 0.0F)
				.m_5752_();
	}

	private static int packedLightAt(Minecraft minecraft, Vec3 pos) {
		// Block and sky light are read at the shard's own block and combined by m_109885_, so each
		// shard is lit like its surroundings.
		BlockPos blockPos = BlockPos.m_274446_(pos);
		int blockLight = minecraft.f_91073_.m_45517_(LightLayer.BLOCK, blockPos);
		int skyLight = minecraft.f_91073_.m_45517_(LightLayer.SKY, blockPos);
		return LightTexture.m_109885_(blockLight, skyLight);
	}

	private static float randomRange(RandomSource random, float min, float max) {
		return min + random.m_188501_() * (max - min);
	}

	private static final class FrozenVisual {
		private int remainingTicks;

		private FrozenVisual(int remainingTicks) {
			// Never below 1.
			this.remainingTicks = Math.max(1, remainingTicks);
		}
	}

	private static final class IceShard {
		/**
		 * Holds the position from before the last tick, and position(pt) combines it with the
		 * current one by the partial tick.
		 */
		private Vec3 previousPosition;
		private Vec3 position;
		private Vec3 velocity;
		private final float size;
		private final int lifetime;
		private final float roll;
		private final float spin;
		private final float red;
		private final float green;
		private final float blue;
		private int age;

		private IceShard(Vec3 position, Vec3 velocity, float size, int lifetime, float roll, float spin,
				float red, float green, float blue) {
			this.previousPosition = position;
			this.position = position;
			this.velocity = velocity;
			this.size = size;
			this.lifetime = Math.max(1, lifetime);
			this.roll = roll;
			this.spin = spin;
			this.red = red;
			this.green = green;
			this.blue = blue;
		}

		private void tick() {
			this.previousPosition = this.position;
			this.position = this.position.m_82549_(this.velocity);
			// Each tick damps velocity by 0.965 and pulls it down by 0.030: an upward 0.1 becomes
			// 0.0665, then about 0.034.
			this.velocity = new Vec3(this.velocity.f_82479_ * 0.965D,
					this.velocity.f_82480_ * 0.965D - 0.030D,
					this.velocity.f_82481_ * 0.965D);
			this.age++;
		}

		private Vec3 position(float pt) {
			return this.previousPosition.m_165921_(this.position, Mth.m_14036_(pt, 0.0F, 1.0F));
		}
	}
}
