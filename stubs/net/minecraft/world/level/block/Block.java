// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/** A block kind; each distinct set of property values has exactly one shared BlockState. */
public class Block {
    public final String name;
    final List<TagKey<Block>> tags;
    final FluidState fluid;
    private final Map<Map<Property<?>, Object>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block(String name, FluidState fluid, List<TagKey<Block>> tags, Property<?>... properties) {
        this.name = name;
        this.fluid = fluid;
        this.tags = tags;
        Map<Property<?>, Object> values = new HashMap<>();
        for (Property<?> p : properties) values.put(p, p.defaultValue());
        defaultState = stateOf(values);
    }

    public BlockState defaultBlockState() { return defaultState; }

    public BlockState stateOf(Map<Property<?>, Object> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(this, v));
    }

    public boolean isIn(TagKey<Block> tag) { return tags.contains(tag); }

    public FluidState fluidState() { return fluid; }

    @Override public String toString() { return name; }
}
