// Stand-in for Minecraft's PlayerList: only what this mod calls. Finds players by UUID and name, logs players in and
// out (with Forge's events; a player's persistent data is kept while he is away, as his saved file keeps it), and
// respawns a dead player as a new one.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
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
    /** The persistent data of the players who left, by UUID (the saved player files). */
    private final Map<UUID, CompoundTag> saved = new HashMap<>();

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

    /** placeNewPlayer: his saved data back, on the list and into his level, then PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        CompoundTag data = saved.remove(player.m_20148_());
        if (data != null) {
            player.getPersistentData().m_128391_(data);
        }
        players.add(player);
        player.m_284548_().addNewPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** remove: PlayerLoggedOutEvent, his data saved, then off the list and out of his level. */
    public void remove(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        // Only the persistent data survives the logout, where Minecraft saves the whole player,
        // inventory included.
        saved.put(player.m_20148_(), player.getPersistentData().m_6426_());
        players.remove(player);
        player.m_284548_().removeEntity(player);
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
        reborn.f_8941_.m_143403_(player.f_8941_.m_9290_());
        if (level.m_46469_().m_46207_(GameRules.f_46133_)) {
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                reborn.m_150109_().m_6836_(slot, player.m_150109_().m_8020_(slot));
            }
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(reborn, player, true));
        // Always 0,0,0 here, whereas Minecraft looks for the bed or the world spawn.
        reborn.m_7678_(0.0D, 0.0D, 0.0D, 0.0F, 0.0F);
        players.add(reborn);
        level.addNewPlayer(reborn);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(reborn, false));
        return reborn;
    }
}
