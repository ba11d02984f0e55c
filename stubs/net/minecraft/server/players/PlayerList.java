// Stand-in for Minecraft's PlayerList: only what this mod calls. Finds players by UUID and name, broadcasts system
// messages, and respawns a dead player as a new one.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> m_11314_() { return players; }

    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) {
            if (player.m_7755_().getString().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** broadcastSystemMessage: every player gets the line. */
    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer player : players) {
            player.m_5661_(message, overlay);
        }
    }

    /** Puts a logged-in player on the list and into its level (no login event: the launcher posts it). */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.m_284548_().addNewPlayer(player);
    }

    /** Takes a player off the list and out of its level (no logout event: the launcher posts it). */
    public void remove(ServerPlayer player) {
        players.remove(player);
        ServerLevel level = player.m_284548_();
        level.removeEntity(player);
    }

    /**
     * respawn: the dead player leaves his level and a new player of the same id, UUID, name, game mode and connection
     * stands at the overworld's spawn (with the old inventory under keepInventory); Clone (was death), then
     * PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer player) {
        ServerLevel level = server.m_129880_(Level.f_46428_);
        players.remove(player);
        player.m_142687_(Entity.RemovalReason.DISCARDED);
        player.m_284548_().removeEntity(player);
        ServerPlayer reborn = new ServerPlayer(server, level, player.m_20148_(), player.m_7755_().getString());
        reborn.m_20234_(player.m_19879_());
        reborn.f_8906_ = player.f_8906_;
        reborn.f_8906_.f_9743_ = reborn;
        reborn.f_8941_.setGameModeForPlayer(player.f_8941_.m_9290_());
        if (level.m_46469_().m_46207_(GameRules.f_46133_)) {
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                reborn.m_150109_().m_6836_(slot, player.m_150109_().m_8020_(slot));
            }
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(reborn, player, true));
        reborn.m_7678_(0.0D, 0.0D, 0.0D, 0.0F, 0.0F);
        players.add(reborn);
        level.addNewPlayer(reborn);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(reborn, false));
        return reborn;
    }
}
