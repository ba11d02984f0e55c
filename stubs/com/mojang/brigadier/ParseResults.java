// Stand-in for Brigadier's ParseResults: how far a typed line got through the command tree.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

public class ParseResults<S> {
    record Step<S>(CommandNode<S> node, int start, int end) {
    }

    final String input;
    final S source;
    final List<Step<S>> path;
    final Map<String, Object> arguments;
    final int stopCursor;
    final Command<S> command;
    /**
     * Only one error is kept here; Brigadier's ParseResults keeps a map of exceptions by node.
     */
    final CommandSyntaxException error;

    ParseResults(String input, S source, List<Step<S>> path, Map<String, Object> arguments, int stopCursor,
                 Command<S> command, CommandSyntaxException error) {
        this.input = input;
        this.source = source;
        this.path = path;
        this.arguments = arguments;
        this.stopCursor = stopCursor;
        this.command = command;
        this.error = error;
    }
}
