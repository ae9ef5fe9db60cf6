// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** One buffer per render type; endBatch adds its vertices to the count drawn. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> buffers = new HashMap<>();
        public final Map<RenderType, Integer> drawn = new HashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) { return buffers.computeIfAbsent(type, t -> new BufferBuilder()); }

        public void endBatch(RenderType type) {
            BufferBuilder b = buffers.remove(type);
            if (b != null) drawn.merge(type, b.vertices, Integer::sum);
        }
    }
}
