// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.Property;

public final class BedBlock {
    public static final Property<BedPart> PART = new Property<>("part", BedPart.FOOT);

    private BedBlock() {}
}
