// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> LEAVES = new TagKey<>("leaves"), LOGS = new TagKey<>("logs"),
            PLANKS = new TagKey<>("planks"), WOOL = new TagKey<>("wool"), SAND = new TagKey<>("sand"),
            DIRT = new TagKey<>("dirt"), SNOW = new TagKey<>("snow");

    private BlockTags() {}
}
