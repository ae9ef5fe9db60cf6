// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int floor(double v) { return (int) Math.floor(v); }
    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return Math.min(Math.max(v, min), max); }
    public static double clamp(double v, double min, double max) { return Math.min(Math.max(v, min), max); }
}
