/*
 * Caches spin and Tusk presentation state per player, keyed by UUID and filled from
 * S2CSpinPlayerPresentationPacket, so the client can show it for other players. Queries about the
 * local player ignore the cache and read SpinClientData or TuskClientData instead. Players with no
 * entry get defaults. An entry is dropped when its player entity leaves a level whose m_5776_ is
 * true, and the whole cache is emptied on logout.
 */
package com.sysaro.mod.client.spin;

import com.sysaro.mod.client.stand.TuskClientData;
import com.sysaro.mod.network.S2CSpinPlayerPresentationPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "jojo",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class SpinPlayerPresentationData {
    /**
     * Latest state per player; each packet replaces the whole entry.
     */
    private static final Map<UUID, State> PLAYERS = new HashMap<>();

    private SpinPlayerPresentationData() {}

    /**
     * Packets with no player UUID are ignored, and both gauges are clamped before storage.
     */
    public static void update(S2CSpinPlayerPresentationPacket packet) {
        if (packet == null || packet.playerUuid() == null) {
            return;
        }
        PLAYERS.put(
                packet.playerUuid(),
                new State(
                        packet.spinUser(),
                        clampGauge(packet.spinGauge()),
                        clampGauge(packet.spinVisualGauge()),
                        packet.tuskOwned(),
                        packet.activeRightArm()));
    }

    public static boolean isSpinUser(Player player) {
        if (player == null) {
            return false;
        }
        if (isLocalPlayer(player)) {
            return SpinClientData.isSpinUser();
        }
        State state = PLAYERS.get(player.m_20148_());
        return state != null && state.spinUser();
    }

    public static int getSpinGauge(Player player) {
        if (player == null) {
            return 0;
        }
        if (isLocalPlayer(player)) {
            return clampGauge(SpinClientData.getSpinGauge());
        }
        State state = PLAYERS.get(player.m_20148_());
        return state == null ? 0 : state.spinGauge();
    }

    public static int getSpinVisualGauge(Player player) {
        if (player == null) {
            return 0;
        }
        if (isLocalPlayer(player)) {
            return clampGauge(SpinClientData.getSpinVisualGauge());
        }
        State state = PLAYERS.get(player.m_20148_());
        return state == null ? 0 : state.spinVisualGauge();
    }

    public static boolean isTuskOwned(Player player) {
        if (player == null) {
            return false;
        }
        if (isLocalPlayer(player)) {
            return TuskClientData.isOwned();
        }
        State state = PLAYERS.get(player.m_20148_());
        return state != null && state.tuskOwned();
    }

    public static boolean isActiveRightArm(Player player) {
        // Unlike the other queries, this one defaults to true for a null player or a missing
        // entry.
        if (player == null) {
            return true;
        }
        if (isLocalPlayer(player)) {
            return TuskClientData.isActiveRightArm();
        }
        State state = PLAYERS.get(player.m_20148_());
        return state == null || state.activeRightArm();
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_() && event.getEntity() instanceof Player player) {
            PLAYERS.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        PLAYERS.clear();
    }

    private static boolean isLocalPlayer(Player player) {
        // Identity comparison with the client's f_91074_, so another entity object with the same
        // UUID does not count as local.
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ == player;
    }

    private static int clampGauge(int gauge) {
        // Example: 1200 becomes 1000, -5 becomes 0.
        return Math.max(0, Math.min(1000, gauge));
    }

    private record State(
            boolean spinUser,
            int spinGauge,
            int spinVisualGauge,
            boolean tuskOwned,
            boolean activeRightArm) {
    }
}
