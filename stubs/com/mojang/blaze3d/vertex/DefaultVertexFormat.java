// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat(), POSITION_TEX = new VertexFormat();

    private DefaultVertexFormat() {}
}
