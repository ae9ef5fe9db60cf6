// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Fixed glyph widths: 6 px for ASCII, 9 px for anything wider (CJK and symbols). */
public class Font {
    public int width(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) w += text.charAt(i) < 128 ? 6 : 9;
        return w;
    }

    /** Wraps text to lines no wider than maxWidth. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (char c : text.getString().toCharArray()) {
            if (line.length() > 0 && width(line.toString() + c) > maxWidth) {
                String done = line.toString();
                lines.add(() -> done);
                line.setLength(0);
            }
            line.append(c);
        }
        String last = line.toString();
        lines.add(() -> last);
        return lines;
    }
}
