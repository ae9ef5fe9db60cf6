// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

import net.minecraft.locale.Language;

/** Literal or translatable text with appended siblings; getString resolves it through the language file. */
public class Component implements FormattedText {
    private final String text;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    private Component(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    public static Component literal(String text) { return new Component(text, null); }

    public static Component translatable(String key, Object... args) { return new Component(key, args); }

    public Component append(String text) { return append(literal(text)); }

    public Component append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(args == null ? text : translate());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    private String translate() {
        String pattern = Language.getOrDefault(text);
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            resolved[i] = args[i] instanceof Component c ? c.getString() : args[i];
        try {
            // String.format also fills %d and other conversions, which the game's translation
            // format rejects, showing the pattern unformatted.
            return String.format(Locale.ROOT, pattern, resolved);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    @Override public String toString() { return getString(); }
}
