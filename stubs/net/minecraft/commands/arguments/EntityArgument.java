// Stand-in for Minecraft's EntityArgument: only what this mod calls (player targets: a name, @s, @p or @a).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {
    }

    public static EntityArgument m_91470_() {
        return new EntityArgument();
    }

    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).m_121166_(context.getSource());
        if (players.isEmpty()) {
            throw new CommandSyntaxException("No player was found");
        }
        return players;
    }

    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            String kind = reader.readUnquotedString();
            // Only @s, @p and @a are taken, with no bracketed options, while the game's player
            // argument also accepts @r and options.
            if (!kind.equals("s") && !kind.equals("p") && !kind.equals("a")) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Unknown selector type '@" + kind + "'");
            }
            return new EntitySelector("@" + kind);
        }
        return new EntitySelector(reader.readUnquotedString());
    }

    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase();
        if (context.getSource() instanceof CommandSourceStack source && source.m_81377_() != null) {
            for (ServerPlayer player : source.m_81377_().m_6846_().m_11314_()) {
                String playerName = player.m_7755_().getString();
                if (playerName.toLowerCase().startsWith(remaining)) {
                    builder.suggest(playerName);
                }
            }
        }
        for (String selector : List.of("@p", "@a", "@s")) {
            if (selector.startsWith(remaining)) {
                builder.suggest(selector);
            }
        }
        return builder.buildFuture();
    }
}
