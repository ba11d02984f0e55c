// Stand-in for Minecraft's PlayerTeam: only what this mod calls.
package net.minecraft.world.scores;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new HashSet<>();
    private Component displayName;
    private ChatFormatting color = ChatFormatting.RESET;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = Component.m_237113_(name);
    }

    @Override
    public String m_5758_() { return name; }

    /**
     * Unlike Minecraft's PlayerTeam, this and the color setter store the value without notifying
     * the scoreboard.
     */
    public void m_83353_(Component displayName) { this.displayName = displayName; }

    public void m_83351_(ChatFormatting color) { this.color = color; }

    public ChatFormatting m_7414_() { return color; }

    public Set<String> getPlayers() { return players; }
}
