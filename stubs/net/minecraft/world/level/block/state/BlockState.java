// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Object> values;

    public BlockState(Block block, Map<Property<?>, Object> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }

    public boolean isAir() { return block == Blocks.AIR; }

    public boolean is(TagKey<Block> tag) { return block.isIn(tag); }

    public FluidState getFluidState() { return block.fluidState(); }

    /**
     * Gives null for a property the block lacks, where the game throws IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Property<T> property) { return (T) values.get(property); }

    public <T> BlockState setValue(Property<T> property, T value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException(block + " has no " + property.name());
        Map<Property<?>, Object> changed = new HashMap<>(values);
        changed.put(property, value);
        return block.stateOf(changed);
    }

    @Override public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
