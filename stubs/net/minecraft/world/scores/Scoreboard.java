// Stand-in for Minecraft's Scoreboard: only what this mod calls (teams and their members, by scoreboard name).
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps two maps, team by name and team by player, which m_6546_ and m_83495_ update together with
 * each team's member set.
 */
public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam m_83489_(String name) { return teamsByName.get(name); }

    public PlayerTeam m_83492_(String name) {
        if (teamsByName.containsKey(name)) {
            throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        }
        PlayerTeam team = new PlayerTeam(this, name);
        teamsByName.put(name, team);
        return team;
    }

    public boolean m_6546_(String player, PlayerTeam team) {
        if (m_83500_(player) != null) {
            m_83495_(player);
        }
        teamsByPlayer.put(player, team);
        team.getPlayers().add(player);
        return true;
    }

    public boolean m_83495_(String player) {
        PlayerTeam team = teamsByPlayer.remove(player);
        if (team == null) {
            return false;
        }
        team.getPlayers().remove(player);
        return true;
    }

    public PlayerTeam m_83500_(String player) { return teamsByPlayer.get(player); }
}
