/*
 * Client-to-server request to found a city with a name, a description and a colour, handled by
 * ServerHandlers::handleCreateCity.
 */
package xin.kerong.citysim.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CreateCityPacket(String name, String desc, int color) implements CustomPacketPayload {
    public static final Type<CreateCityPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("citysim", "create_city"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CreateCityPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override public void encode(RegistryFriendlyByteBuf buf, CreateCityPacket p) {
            // The name is capped at 32 characters and the description at 128, the same caps decode
            // reads with. The colour is a fixed four-byte int, not a varint, so every value costs
            // the same, negative ones included.
            buf.writeUtf(p.name, 32); buf.writeUtf(p.desc, 128); buf.writeInt(p.color);
        }
        @Override public CreateCityPacket decode(RegistryFriendlyByteBuf buf) {
            return new CreateCityPacket(buf.readUtf(32), buf.readUtf(128), buf.readInt());
        }
    };
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
