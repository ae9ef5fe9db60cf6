// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/** Every block the mod names, the flat world's layers, and a bed to place by hand. */
public final class Blocks {
    public static final Block AIR = b("air");
    public static final Block BEDROCK = b("bedrock");
    public static final Block STONE = b("stone");
    public static final Block DIRT = b("dirt", BlockTags.DIRT);
    public static final Block GRASS_BLOCK = b("grass_block", BlockTags.DIRT);
    public static final Block MOSS_BLOCK = b("moss_block", BlockTags.DIRT);
    public static final Block DIRT_PATH = b("dirt_path");
    public static final Block FARMLAND = b("farmland");
    public static final Block PODZOL = b("podzol", BlockTags.DIRT);
    public static final Block MYCELIUM = b("mycelium", BlockTags.DIRT);
    /**
     * Lava carries no fluid here, unlike the game, where its block state reports a lava fluid
     * state.
     */
    public static final Block LAVA = b("lava");
    public static final Block ICE = b("ice");
    public static final Block PACKED_ICE = b("packed_ice");
    public static final Block BLUE_ICE = b("blue_ice");
    public static final Block SNOW_BLOCK = b("snow_block", BlockTags.SNOW);
    public static final Block SAND = b("sand", BlockTags.SAND);
    public static final Block RED_SAND = b("red_sand", BlockTags.SAND);
    public static final Block GRAVEL = b("gravel");
    public static final Block COBBLESTONE = b("cobblestone");
    public static final Block GRANITE = b("granite");
    public static final Block DIORITE = b("diorite");
    public static final Block ANDESITE = b("andesite");
    public static final Block DEEPSLATE = b("deepslate");
    public static final Block TUFF = b("tuff");
    public static final Block CALCITE = b("calcite");
    public static final Block OBSIDIAN = b("obsidian");
    public static final Block STONE_BRICKS = b("stone_bricks");
    public static final Block BRICKS = b("bricks");
    public static final Block WHITE_CONCRETE = b("white_concrete");
    public static final Block LIGHT_GRAY_CONCRETE = b("light_gray_concrete");
    public static final Block GRAY_CONCRETE = b("gray_concrete");
    public static final Block BLACK_CONCRETE = b("black_concrete");
    public static final Block BROWN_CONCRETE = b("brown_concrete");
    public static final Block RED_CONCRETE = b("red_concrete");
    public static final Block ORANGE_CONCRETE = b("orange_concrete");
    public static final Block YELLOW_CONCRETE = b("yellow_concrete");
    public static final Block LIME_CONCRETE = b("lime_concrete");
    public static final Block GREEN_CONCRETE = b("green_concrete");
    public static final Block CYAN_CONCRETE = b("cyan_concrete");
    public static final Block LIGHT_BLUE_CONCRETE = b("light_blue_concrete");
    public static final Block BLUE_CONCRETE = b("blue_concrete");
    public static final Block PURPLE_CONCRETE = b("purple_concrete");
    public static final Block MAGENTA_CONCRETE = b("magenta_concrete");
    public static final Block PINK_CONCRETE = b("pink_concrete");
    public static final Block GLASS = b("glass");
    public static final Block TINTED_GLASS = b("tinted_glass");
    public static final Block IRON_BLOCK = b("iron_block");
    public static final Block GOLD_BLOCK = b("gold_block");
    public static final Block DIAMOND_BLOCK = b("diamond_block");
    public static final Block EMERALD_BLOCK = b("emerald_block");
    public static final Block NETHERRACK = b("netherrack");
    public static final Block SOUL_SAND = b("soul_sand");
    public static final Block SOUL_SOIL = b("soul_soil");
    public static final Block END_STONE = b("end_stone");
    public static final Block TERRACOTTA = b("terracotta");
    public static final Block SMOOTH_STONE = b("smooth_stone");
    public static final Block QUARTZ_BLOCK = b("quartz_block");
    public static final Block SMOOTH_QUARTZ = b("smooth_quartz");
    public static final Block OAK_LOG = b("oak_log", BlockTags.LOGS);
    public static final Block OAK_PLANKS = b("oak_planks", BlockTags.PLANKS);
    public static final Block DARK_OAK_PLANKS = b("dark_oak_planks", BlockTags.PLANKS);
    public static final Block OAK_LEAVES = b("oak_leaves", BlockTags.LEAVES);
    public static final Block WHITE_WOOL = b("white_wool", BlockTags.WOOL);
    /**
     * Only the part property here; the game's bed also has facing and occupied.
     */
    public static final Block RED_BED = new Block("red_bed", FluidState.EMPTY, List.of(), BedBlock.PART);
    public static final Block WATER = new Block("water", new FluidState(new Fluid(FluidTags.WATER)), List.<TagKey<Block>>of());
    /**
     * Only facing and half here; the game's door also has open, hinge and powered.
     */
    public static final Block OAK_DOOR = new Block("oak_door", FluidState.EMPTY, List.of(), DoorBlock.FACING, DoorBlock.HALF);

    private Blocks() {}

    @SafeVarargs
    private static Block b(String name, TagKey<Block>... tags) {
        // Each block made here gets only the tags passed in, with no properties and no fluid,
        // whereas in the game logs and leaves have properties.
        return new Block(name, FluidState.EMPTY, List.of(tags));
    }
}
