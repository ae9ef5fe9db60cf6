// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) { return () -> text; }
}
