/*
 * Client-to-server request that adds land to a city: a city id, a dimension string and an array of
 * chunk keys. The codec writes the fields in that order and decode reads them back in the same
 * order, so the two methods must change together.
 */
package xin.kerong.citysim.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AddLandPacket(int cityId, String dim, long[] chunks) implements CustomPacketPayload {
    public static final Type<AddLandPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("citysim", "add_land"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AddLandPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override public void encode(RegistryFriendlyByteBuf buf, AddLandPacket p) {
            buf.writeVarInt(p.cityId);
            // The 64-character cap must match readUtf(64) in decode. A longer dimension string
            // fails at encode time.
            buf.writeUtf(p.dim, 64);
            // The array goes out as a varint length followed by eight bytes per long, so an empty
            // array costs one byte.
            buf.writeLongArray(p.chunks);
        }
        @Override public AddLandPacket decode(RegistryFriendlyByteBuf buf) {
            return new AddLandPacket(buf.readVarInt(), buf.readUtf(64), buf.readLongArray());
        }
    };
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
