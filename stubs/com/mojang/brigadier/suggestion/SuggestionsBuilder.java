// Stand-in for Brigadier's SuggestionsBuilder: only what this mod calls.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<String> texts = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getRemaining() { return input.substring(start); }

    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(getRemaining()) && !texts.contains(text)) {
            texts.add(text);
        }
        return this;
    }

    /**
     * Texts stay in the order suggested; Brigadier's build sorts them ignoring case.
     */
    public Suggestions build() { return new Suggestions(List.copyOf(texts)); }

    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
