// Stand-in for Minecraft's MinecraftServer: only what this mod calls. Holds the levels and the player list;
// tickServer() (called by the launcher 20 times a second) runs one server tick with Forge's tick events in order and
// respawns the players who died; stopping logs every player out.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.LogicalSide;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Scoreboard scoreboard = new Scoreboard();
    private final GameRules gameRules = new GameRules();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private List<ServerPlayer> deadAtTickEnd = List.of();

    public PlayerList m_6846_() { return playerList; }

    public Iterable<ServerLevel> m_129785_() { return levels.values(); }

    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }

    public void addLevel(ServerLevel level) { levels.put(level.m_46472_(), level); }

    public Scoreboard getScoreboard() { return scoreboard; }

    public GameRules getGameRules() { return gameRules; }

    public RegistryAccess registryAccess() { return registryAccess; }

    /**
     * One server tick: a player who was dead at the end of the last tick respawns (as his user clicks Respawn as soon
     * as his client shows him dead); ServerTickEvent START; each level between LevelTickEvent START and END; each
     * player between PlayerTickEvent START and END (LivingTickEvent before its tick, cancel skips it); the motion the
     * server gave a player (hurtMarked) sent to him; ServerTickEvent END.
     */
    public void tickServer() {
        for (ServerPlayer player : deadAtTickEnd) {
            if (playerList.m_11314_().contains(player) && player.m_21224_()) {
                playerList.respawn(player);
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level));
            level.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level));
        }
        for (ServerPlayer player : new ArrayList<>(playerList.m_11314_())) {
            if (player.m_213877_()) {
                continue;
            }
            player.m_146867_();
            player.f_19797_++;
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            if (!MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(player))) {
                player.m_8119_();
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        for (ServerPlayer player : playerList.m_11314_()) {
            if (player.f_19864_) {
                player.f_19864_ = false;
                // Sent only to the player himself; Minecraft's tracker also sends it to the
                // players tracking him.
                player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        deadAtTickEnd = playerList.m_11314_().stream().filter(ServerPlayer::m_21224_).toList();
    }

    /** Stops the server: every player logs out, then LevelEvent.Unload for each level, as the real server does. */
    public void stopServer() {
        for (ServerPlayer player : new ArrayList<>(playerList.m_11314_())) {
            playerList.remove(player);
        }
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
    }
}
