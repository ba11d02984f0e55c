// Stand-in for Brigadier's Suggestions: the completions offered for the end of a typed line.
package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * Plain strings; real suggestions also carry the range they replace.
 */
public class Suggestions {
    private final List<String> texts;

    public Suggestions(List<String> texts) {
        this.texts = texts;
    }

    public List<String> getTexts() { return texts; }

    @Override
    public String toString() { return texts.toString(); }
}
