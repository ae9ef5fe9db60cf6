// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    public enum Type { KEYSYM, SCANCODE, MOUSE }
}
