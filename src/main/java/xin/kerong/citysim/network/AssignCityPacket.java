/*
 * Client-to-server request that assigns the coordinate pair (x, z) in a dimension to a city id.
 * Fields go on the wire as dimension, x, z, city id, and decode reads them in that same order.
 * Reordering only one side would corrupt every field after the change.
 */
package xin.kerong.citysim.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AssignCityPacket(String dim, int x, int z, int cityId) implements CustomPacketPayload {
    public static final Type<AssignCityPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("citysim", "assign_city"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AssignCityPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override public void encode(RegistryFriendlyByteBuf buf, AssignCityPacket p) {
            buf.writeUtf(p.dim, 64);
            // A varint packs small non-negative values into few bytes, but a negative coordinate
            // always takes five bytes.
            buf.writeVarInt(p.x);
            buf.writeVarInt(p.z);
            buf.writeVarInt(p.cityId);
        }
        @Override public AssignCityPacket decode(RegistryFriendlyByteBuf buf) {
            return new AssignCityPacket(buf.readUtf(64), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
        }
    };
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
