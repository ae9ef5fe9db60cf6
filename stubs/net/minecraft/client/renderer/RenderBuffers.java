// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
}
