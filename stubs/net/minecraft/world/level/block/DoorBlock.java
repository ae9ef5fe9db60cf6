// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

public final class DoorBlock {
    public static final Property<Direction> FACING = new Property<>("facing", Direction.NORTH);
    public static final Property<DoubleBlockHalf> HALF = new Property<>("half", DoubleBlockHalf.LOWER);

    private DoorBlock() {}
}
