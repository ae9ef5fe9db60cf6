/*
 * Carries several roads for one city and dimension in a single request, each road given as a
 * RoadSpec. The codec writes the city id and dimension, then a road count, then each road's width
 * and points. Decode rebuilds the list in the same order, so the list order the client sent is
 * kept.
 */
package xin.kerong.citysim.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 客户端 → 服务端：请求放置若干条道路（一次提交多条）。
 */
public record CreateRoadPacket(int cityId, String dim, List<RoadSpec> roads) implements CustomPacketPayload {

    /** 一条道路的规格：宽度 + 路径点列表。 */
    public record RoadSpec(int width, long[] points) {}

    public static final Type<CreateRoadPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("citysim", "create_road"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CreateRoadPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override public void encode(RegistryFriendlyByteBuf buf, CreateRoadPacket p) {
            buf.writeVarInt(p.cityId());
            buf.writeUtf(p.dim(), 64);
            // The count comes first so that decode knows how many width/points pairs follow. An
            // empty list encodes as a single zero byte and no roads.
            buf.writeVarInt(p.roads().size());
            for (RoadSpec r : p.roads()) {
                buf.writeVarInt(r.width());
                buf.writeLongArray(r.points());
            }
        }
        @Override public CreateRoadPacket decode(RegistryFriendlyByteBuf buf) {
            int cityId = buf.readVarInt();
            String dim = buf.readUtf(64);
            int n = buf.readVarInt();
            // Capping the initial capacity by the readable bytes stops a large claimed count from
            // allocating a big list before any road is read. For example, a count of 1000000 with
            // 20 bytes left gives a capacity of 20. A well-formed road needs at least two bytes,
            // so a valid list is never capped below its count.
            List<RoadSpec> roads = new ArrayList<>(Math.min(n, buf.readableBytes()));
            for (int i = 0; i < n; i++) {
                int width = buf.readVarInt();
                long[] points = buf.readLongArray();
                roads.add(new RoadSpec(width, points));
            }
            return new CreateRoadPacket(cityId, dim, roads);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
