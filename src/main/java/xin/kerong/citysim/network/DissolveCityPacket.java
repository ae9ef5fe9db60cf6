/*
 * Client-to-server request to dissolve a city, identified only by its id, which
 * ServerHandlers::handleDissolveCity receives. The wire form is a single varint, so ids from 0 to
 * 127 take one byte and larger ids up to five.
 */
package xin.kerong.citysim.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DissolveCityPacket(int cityId) implements CustomPacketPayload {
    public static final Type<DissolveCityPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("citysim", "dissolve_city"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DissolveCityPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override public void encode(RegistryFriendlyByteBuf buf, DissolveCityPacket p) { buf.writeVarInt(p.cityId); }
        @Override public DissolveCityPacket decode(RegistryFriendlyByteBuf buf) {
            return new DissolveCityPacket(buf.readVarInt());
        }
    };
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
