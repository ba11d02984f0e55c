// Stand-in for Brigadier's CommandDispatcher: only what this mod calls, plus parsing, executing and completing a
// typed line (what the game does with it).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * This runs the matched node's command once and nothing more, whereas Brigadier's execute also
     * follows redirects and forks and reports results to a result consumer.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.error != null) {
            throw parse.error;
        }
        return parse.command.run(new CommandContext<>(parse.source, parse.arguments));
    }

    public ParseResults<S> parse(String input, S source) {
        return parseNodes(root, new StringReader(input), source, List.of(), new LinkedHashMap<>());
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, S source, List<ParseResults.Step<S>> path,
                                       Map<String, Object> args) {
        String input = reader.getString();
        ParseResults<S> best = null;
        int failures = 0;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader r = new StringReader(reader);
            Map<String, Object> a = new LinkedHashMap<>(args);
            int start = r.getCursor();
            ParseResults<S> result;
            try {
                child.parse(r, a);
                if (r.canRead() && r.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                failures++;
                best = better(best, new ParseResults<>(input, source, path, args, start, null, e));
                continue;
            }
            List<ParseResults.Step<S>> p = new ArrayList<>(path);
            p.add(new ParseResults.Step<>(child, start, r.getCursor()));
            if (r.canRead()) {
                r.skip();
                result = child.getChildren().isEmpty()
                        ? new ParseResults<>(input, source, p, a, r.getCursor(), null, new CommandSyntaxException("Incorrect argument for command"))
                        : parseNodes(child, r, source, p, a);
            } else {
                result = new ParseResults<>(input, source, p, a, r.getCursor(), child.getCommand(),
                        child.getCommand() == null ? new CommandSyntaxException("Unknown or incomplete command") : null);
            }
            // The first child that parses without error is returned at once, whereas Brigadier
            // gathers every branch and sorts them, preferring one that read the whole input.
            if (result.error == null) {
                return result;
            }
            best = better(best, result);
        }
        if (best == null || best.path == path && failures > 1) {
            String message = !reader.canRead() ? "Unknown or incomplete command"
                    : path.isEmpty() ? "Unknown command" : "Incorrect argument for command";
            best = new ParseResults<>(input, source, path, args, reader.getCursor(), null, new CommandSyntaxException(message));
        }
        return best;
    }

    private ParseResults<S> better(ParseResults<S> a, ParseResults<S> b) {
        if (a == null) {
            return b;
        }
        return b.path.size() > a.path.size() || b.path.size() == a.path.size() && b.stopCursor > a.stopCursor ? b : a;
    }

    /** The completions for the end of the parsed line: the words or arguments that may follow what was read. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        int cursor = parse.input.length();
        CommandNode<S> parent = root;
        int start = parse.stopCursor;
        if (!parse.path.isEmpty()) {
            ParseResults.Step<S> last = parse.path.get(parse.path.size() - 1);
            if (last.end() == cursor) {
                parent = parse.path.size() > 1 ? parse.path.get(parse.path.size() - 2).node() : root;
                start = last.start();
            } else {
                parent = last.node();
            }
        }
        CommandContext<S> context = new CommandContext<>(parse.source, parse.arguments);
        List<String> texts = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.source)) {
                continue;
            }
            try {
                for (String text : child.listSuggestions(context, new SuggestionsBuilder(parse.input, start)).join().getTexts()) {
                    if (!texts.contains(text)) {
                        texts.add(text);
                    }
                }
            } catch (CommandSyntaxException ignored) {
                // a provider that fails offers nothing
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(texts));
    }
}
