// Stand-in for the game's NBT tags: only what the mod and the example host call.
package net.minecraft.nbt;

public interface Tag {
    int TAG_COMPOUND = 10;
}
