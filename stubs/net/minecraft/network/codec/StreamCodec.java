// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    void encode(B buf, V value);

    V decode(B buf);
}
