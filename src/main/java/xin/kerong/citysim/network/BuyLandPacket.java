/*
 * Client-to-server request to buy land at the coordinate pair (x, z) in the named dimension.
 * Unlike AssignCityPacket it carries no city id, only the location.
 */
package xin.kerong.citysim.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BuyLandPacket(String dim, int x, int z) implements CustomPacketPayload {
    public static final Type<BuyLandPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("citysim", "buy_land"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BuyLandPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override public void encode(RegistryFriendlyByteBuf buf, BuyLandPacket p) {
            // The order here (dimension, x, z) must match the three reads in decode. The dimension
            // is capped at 64 characters on both sides.
            buf.writeUtf(p.dim, 64);
            buf.writeVarInt(p.x);
            buf.writeVarInt(p.z);
        }
        @Override public BuyLandPacket decode(RegistryFriendlyByteBuf buf) {
            return new BuyLandPacket(buf.readUtf(64), buf.readVarInt(), buf.readVarInt());
        }
    };
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
