// Stand-in for Minecraft's PlayerList: only what this mod calls. Finds players by UUID and name, broadcasts system messages.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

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
}
