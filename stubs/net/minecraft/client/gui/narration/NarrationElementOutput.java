// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.client.gui.narration;

/** Where a widget tells the narrator about itself; nothing is narrated here. */
public interface NarrationElementOutput {}
