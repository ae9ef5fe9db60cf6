/*
 * Signals a one-time client event to ServerHandlers::handleGuideSeen. Its resource location is the
 * only thing that identifies it on the wire.
 */
package xin.kerong.citysim.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** 客户端 → 服务端：玩家已看完新手教程。无字段。 */
public record GuideSeenPacket() implements CustomPacketPayload {
    public static final Type<GuideSeenPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("citysim", "guide_seen"));
    public static final StreamCodec<RegistryFriendlyByteBuf, GuideSeenPacket> STREAM_CODEC = new StreamCodec<>() {
        // Nothing is written, and decode builds a new instance without reading. Adding a field
        // means changing both methods together.
        @Override public void encode(RegistryFriendlyByteBuf buf, GuideSeenPacket p) {}
        @Override public GuideSeenPacket decode(RegistryFriendlyByteBuf buf) { return new GuideSeenPacket(); }
    };
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
