// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.core;

public enum Direction { DOWN, UP, NORTH, SOUTH, WEST, EAST }
