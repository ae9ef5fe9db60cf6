/*
 * Carries a short notice text plus a kind code as a custom payload. The codec writes the message,
 * capped at 256 characters, and then the kind as a varint, and decode reads both back in that
 * order.
 */
package xin.kerong.citysim.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** 短暂提示。kind：0=信息 1=成功 2=注意 */
public record ToastPacket(String message, int kind) implements CustomPacketPayload {
    /**
     * Named values for kind; decode does not check the range, so any int read from the buffer is
     * accepted.
     */
    public static final int INFO = 0, GOOD = 1, BAD = 2;
    public static final Type<ToastPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("citysim", "toast"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ToastPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public void encode(RegistryFriendlyByteBuf buf, ToastPacket p) {
            buf.writeUtf(p.message, 256);
            buf.writeVarInt(p.kind);
        }

        @Override
        public ToastPacket decode(RegistryFriendlyByteBuf buf) {
            // The arguments are read left to right, so the message is read before the kind,
            // matching encode.
            return new ToastPacket(buf.readUtf(256), buf.readVarInt());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
