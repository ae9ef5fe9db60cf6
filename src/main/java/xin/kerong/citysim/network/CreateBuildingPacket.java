/*
 * Serialises a building placement request with a fixed field order: city id, building type,
 * dimension, then chunk keys. ModNetwork dispatches it to ServerHandlers::handleCreateBuilding.
 */
package xin.kerong.citysim.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 客户端 → 服务端：请求把当前选区放置为一座建筑。
 * 字段：所属城市 id、建筑类型 id、选区所在维度、选区内的 chunk key。
 */
public record CreateBuildingPacket(int cityId, int btype, String dim, long[] chunks) implements CustomPacketPayload {

    public static final Type<CreateBuildingPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("citysim", "create_building"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CreateBuildingPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override public void encode(RegistryFriendlyByteBuf buf, CreateBuildingPacket p) {
            // Varints keep ids from 0 to 127 at one byte each. The write order here is the
            // contract that decode relies on.
            buf.writeVarInt(p.cityId());
            buf.writeVarInt(p.btype());
            buf.writeUtf(p.dim(), 64);
            // Chunk keys travel as a varint length plus eight bytes per long. For example, 100
            // selected chunks take 1 + 800 = 801 bytes.
            buf.writeLongArray(p.chunks());
        }
        @Override public CreateBuildingPacket decode(RegistryFriendlyByteBuf buf) {
            return new CreateBuildingPacket(buf.readVarInt(), buf.readVarInt(), buf.readUtf(64), buf.readLongArray());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
