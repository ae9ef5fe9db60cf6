// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.util;

/** One visual line of text, as the font splits it. */
public interface FormattedCharSequence {
    String text();
}
