/*
 * Carries an edit to one city's name, description, color and world-border flag as a custom
 * payload. The codec writes the fields in record order and decode reads them back in that order.
 * The string limits and fixed-width color match those SyncPacket.CityEntry uses, so any value that
 * passes here also fits the sync snapshot.
 */
package xin.kerong.citysim.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** 编辑某城（名称/描述/颜色/世界边界） */
public record UpdateCityPacket(int cityId, String name, String desc, int color, boolean worldBorder) implements CustomPacketPayload {
    public static final Type<UpdateCityPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("citysim", "update_city"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateCityPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public void encode(RegistryFriendlyByteBuf buf, UpdateCityPacket p) {
            buf.writeVarInt(p.cityId);
            // writeUtf throws if the name is longer than 32 characters or the description longer
            // than 128, so callers must trim them first.
            buf.writeUtf(p.name, 32);
            buf.writeUtf(p.desc, 128);
            // A fixed-width int keeps an ARGB color with the alpha high bit set at 4 bytes, where
            // a varint would need 5.
            buf.writeInt(p.color);
            buf.writeBoolean(p.worldBorder);
        }

        @Override
        public UpdateCityPacket decode(RegistryFriendlyByteBuf buf) {
            // Left-to-right argument evaluation makes these reads follow the encode order: id,
            // name, description, color, flag.
            return new UpdateCityPacket(buf.readVarInt(), buf.readUtf(32),
                    buf.readUtf(128), buf.readInt(), buf.readBoolean());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
