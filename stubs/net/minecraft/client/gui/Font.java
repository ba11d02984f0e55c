// Stand-in for Minecraft's Font: only what this mod calls. Every character is one unit wide; lines wrap at word breaks.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public int m_92895_(String text) {
        // One unit per code point; the game's Font measures glyph widths in pixels.
        return text == null ? 0 : text.codePointCount(0, text.length());
    }

    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    // plainSubstrByWidth: the longest start of the text that fits in maxWidth.
    public String m_92834_(String text, int maxWidth) {
        if (m_92895_(text) <= maxWidth) {
            return text;
        }
        return maxWidth <= 0 ? "" : text.substring(0, text.offsetByCodePoints(0, maxWidth));
    }

    // split: wraps the text into lines no wider than maxWidth, breaking after spaces where it can.
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (m_92895_(rest) > maxWidth && maxWidth > 0) {
                String head = m_92834_(rest, maxWidth);
                int space = head.lastIndexOf(' ');
                int cut = space > 0 ? space + 1 : head.length();
                lines.add(new Line(rest.substring(0, cut).stripTrailing()));
                rest = rest.substring(cut);
            }
            lines.add(new Line(rest));
        }
        return lines;
    }

    private record Line(String text) implements FormattedCharSequence {
    }
}
