// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.level.block.state.properties;

public enum BedPart { HEAD, FOOT }
