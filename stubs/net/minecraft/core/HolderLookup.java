// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.core;

public interface HolderLookup {
    /** The registries handed to saved data; the mod's data reads none. */
    interface Provider {}
}
