/*
 * Forces a player's rendered yaw and pitch for a countdown set by the server, keyed by entity id.
 * setPoseLock stores or drops a lock, the END phase of each client tick counts locks down and
 * drops expired ones, and logout clears both maps. Around each player render, the Pre handler
 * saves the real rotation into SAVED and writes the locked pose, and the Post handler restores it,
 * so only what is drawn changes.
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.network.S2CVampireFreezerPoseLockPacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VampireFreezerPoseLockClientEffects {
	private static final Map<Integer, PoseLock> ACTIVE = new HashMap<>();
	private static final Map<Integer, SavedPose> SAVED = new HashMap<>();

	private VampireFreezerPoseLockClientEffects() {
	}

	public static void setPoseLock(S2CVampireFreezerPoseLockPacket packet) {
		// A duration of zero or less cancels: the lock and any pending saved pose for that id are
		// dropped.
		if (packet.durationTicks() <= 0) {
			ACTIVE.remove(packet.entityId());
			SAVED.remove(packet.entityId());
			return;
		}
		// A repeat packet for an id that is already locked replaces the lock, which restarts its
		// countdown and yaw curve.
		ACTIVE.put(packet.entityId(), new PoseLock(
				packet.durationTicks(),
				packet.directYaw(),
				packet.startYaw(),
				packet.endYaw(),
				packet.pitch(),
				packet.directHoldTicks(),
				packet.sweepTicks()));
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		Iterator<Map.Entry<Integer, PoseLock>> iterator = ACTIVE.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, PoseLock> entry = iterator.next();
			PoseLock lock = entry.getValue();
			lock.remainingTicks--;
			if (lock.remainingTicks <= 0) {
				iterator.remove();
				// The saved pose is dropped along with its expired lock, so SAVED keeps no ids
				// that are no longer locked.
				SAVED.remove(entry.getKey());
			}
		}
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		ACTIVE.clear();
		SAVED.clear();
	}

	public static boolean isActiveFor(Player player) {
		return player != null && ACTIVE.containsKey(player.m_19879_());
	}

	/**
	 * A null player or an unlocked one gets the caller's fallback; getRenderPitch works the same
	 * way for pitch.
	 */
	public static float getRenderYaw(Player player, float fallbackYaw) {
		if (player == null) {
			return fallbackYaw;
		}
		PoseLock lock = ACTIVE.get(player.m_19879_());
		return lock != null ? lock.currentYaw() : fallbackYaw;
	}

	public static float getRenderPitch(Player player, float fallbackPitch) {
		if (player == null) {
			return fallbackPitch;
		}
		PoseLock lock = ACTIVE.get(player.m_19879_());
		return lock != null ? lock.pitch : fallbackPitch;
	}

	/**
	 * Highest priority means lower-priority Pre listeners already see the locked pose; Post uses
	 * lowest priority, so the restore comes after every other Post listener.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
		Player player = event.getEntity();
		PoseLock lock = ACTIVE.get(player.m_19879_());
		if (lock == null) {
			return;
		}

		// The capture must come before the overwrite, or Post would restore the locked values
		// instead of the real ones.
		SAVED.put(player.m_19879_(), SavedPose.capture(player));
		applyRenderOnlyPose(player, lock.currentYaw(), lock.pitch);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
		Player player = event.getEntity();
		SavedPose saved = SAVED.remove(player.m_19879_());
		if (saved != null) {
			saved.restore(player);
		}
	}

	/**
	 * Both members of each current and O pair get the same value, so the drawn angle stays fixed
	 * rather than being blended from the previous one.
	 */
	private static void applyRenderOnlyPose(Player player, float yaw, float pitch) {
		player.m_146922_(yaw);
		player.f_19859_ = yaw;
		player.m_146926_(pitch);
		player.f_19860_ = pitch;
		player.m_5618_(yaw);
		player.f_20884_ = yaw;
		player.m_5616_(yaw);
		player.f_20886_ = yaw;
	}

	/**
	 * Turns the shorter way round: from 170 to -170 the difference -340 wraps to 20, so t 1 gives
	 * 190, which wraps to -170.
	 */
	private static float lerpDegrees(float from, float to, float t) {
		float delta = wrapDegrees(to - from);
		return wrapDegrees(from + delta * t);
	}

	/**
	 * The result lies in [-180, 180); % keeps the dividend's sign, so 540 gives 180 and then -180,
	 * and -540 stays at -180.
	 */
	private static float wrapDegrees(float degrees) {
		float wrapped = degrees % 360.0F;
		if (wrapped >= 180.0F) {
			wrapped -= 360.0F;
		}
		if (wrapped < -180.0F) {
			wrapped += 360.0F;
		}
		return wrapped;
	}

	private static final class PoseLock {
		private int remainingTicks;
		private final int totalTicks;
		private final float directYaw;
		private final float startYaw;
		private final float endYaw;
		private final float pitch;
		private final int directHoldTicks;
		private final int sweepTicks;

		private PoseLock(int remainingTicks, float directYaw, float startYaw, float endYaw, float pitch,
				int directHoldTicks, int sweepTicks) {
			// Durations below 1 become 1, and the hold and sweep lengths pass through m_14045_
			// with limits taken from totalTicks.
			this.remainingTicks = Math.max(1, remainingTicks);
			this.totalTicks = Math.max(1, remainingTicks);
			this.directYaw = directYaw;
			this.startYaw = startYaw;
			this.endYaw = endYaw;
			this.pitch = pitch;
			this.directHoldTicks = Mth.m_14045_(directHoldTicks, 0, this.totalTicks - 1);
			this.sweepTicks = Mth.m_14045_(sweepTicks, 1, this.totalTicks);
		}

		/**
		 * With 40 total ticks, a hold of 10 and a sweep of 20, elapsed 0 to 10 returns directYaw,
		 * elapsed 15 gives sweepElapsed 5 and t 0.25, and elapsed 30 or later returns endYaw.
		 */
		private float currentYaw() {
			int elapsed = totalTicks - remainingTicks;
			if (elapsed <= directHoldTicks) {
				return directYaw;
			}

			int sweepElapsed = elapsed - directHoldTicks;
			if (sweepElapsed >= sweepTicks) {
				return endYaw;
			}

			// Ease-out sweep from startYaw towards endYaw.
			float t = Mth.m_14036_((float) sweepElapsed / Math.max(1, sweepTicks), 0.0F, 1.0F);
			// t 0.25 gives 1 - 0.75 * 0.75 = 0.4375, so the turn is fast at first and slows near
			// endYaw.
			float eased = 1.0F - (1.0F - t) * (1.0F - t);
			return lerpDegrees(startYaw, endYaw, eased);
		}
	}

	private record SavedPose(float yRot, float yRotO, float xRot, float xRotO, float yBodyRot, float yBodyRotO,
			float yHeadRot, float yHeadRotO) {
		private static SavedPose capture(Player player) {
			return new SavedPose(
					player.m_146908_(),
					player.f_19859_,
					player.m_146909_(),
					player.f_19860_,
					player.f_20883_,
					player.f_20884_,
					player.m_6080_(),
					player.f_20886_);
		}

		private void restore(Player player) {
			player.m_146922_(yRot);
			player.f_19859_ = yRotO;
			player.m_146926_(xRot);
			player.f_19860_ = xRotO;
			player.m_5618_(yBodyRot);
			player.f_20884_ = yBodyRotO;
			player.m_5616_(yHeadRot);
			player.f_20886_ = yHeadRotO;
		}
	}
}
