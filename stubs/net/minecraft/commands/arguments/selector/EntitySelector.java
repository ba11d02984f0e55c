// Stand-in for Minecraft's EntitySelector: a player name or @s, @p, @a, resolved among the online players.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    private final String text;

    public EntitySelector(String text) {
        this.text = text;
    }

    /** findPlayers */
    public List<ServerPlayer> m_121166_(CommandSourceStack source) throws CommandSyntaxException {
        if (source.m_81377_() == null) {
            return List.of();
        }
        List<ServerPlayer> online = source.m_81377_().m_6846_().m_11314_();
        switch (text) {
            case "@s":
                return source.m_81373_() instanceof ServerPlayer self ? List.of(self) : List.of();
            case "@a":
                return new ArrayList<>(online);
            case "@p": {
                Vec3 from = source.m_81371_();
                ServerPlayer nearest = null;
                for (ServerPlayer player : online) {
                    if (nearest == null || player.m_20238_(from) < nearest.m_20238_(from)) {
                        nearest = player;
                    }
                }
                return nearest == null ? List.of() : List.of(nearest);
            }
            default: {
                ServerPlayer player = source.m_81377_().m_6846_().m_11255_(text);
                return player == null ? List.of() : List.of(player);
            }
        }
    }
}
