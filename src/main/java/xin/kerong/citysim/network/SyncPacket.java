/*
 * Serializes a snapshot of one player's city state as a single custom payload: balance, chunk
 * price, claimed-chunk total, cities, per-dimension claims, visible names, buildings, roads and a
 * guide flag. STREAM_CODEC writes the scalar header, then five count-prefixed sections in a fixed
 * order, then the flag. Decode reads them back in exactly that order, so a field added on one side
 * must be added at the same position on the other. The nested records only hold values; each UUID
 * travels as two longs and is rebuilt on demand.
 */
package xin.kerong.citysim.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 稳定快照：玩家的城市们、(各维度)领地批量、玩家互相能看到的昵称。
 */
public record SyncPacket(
        long balance,
        long chunkPrice,
        int myTotalChunks,
        List<CityEntry> cities,
        List<DimClaims> claims,
        List<NameEntry> names,
        List<BuildingEntry> buildings,
        List<RoadEntry> roads,
        boolean guideShown
) implements CustomPacketPayload {

    /**
     * ownerM and ownerL are the most and least significant halves of the owner UUID, which owner()
     * joins back together.
     */
    public record CityEntry(int id, String name, String desc, int color, long ownerM, long ownerL, int residents, boolean worldBorder) {
        public UUID owner() { return new UUID(ownerM, ownerL); }
        /** 仅替换可编辑字段（名称/描述/颜色/世界边界），其余字段保持不变 */
        public CityEntry with(String name, String desc, int color, boolean worldBorder) {
            // Returns a new entry because records are immutable; id, both owner halves and
            // residents are copied from this entry unchanged.
            return new CityEntry(id, name, desc, color, ownerM, ownerL, residents, worldBorder);
        }
    }

    /**
     * size() counts only the packed entries; each of the four arrays is encoded with its own
     * length prefix, so the codec does not tie their lengths together.
     */
    public record DimClaims(String dim, long[] packed, long[] ownerM, long[] ownerL, int[] city) {
        public int size() { return packed.length; }
    }

    public record NameEntry(long msb, long lsb, String name) {
        public UUID uuid() { return new UUID(msb, lsb); }
    }

    /** 楼房与施工中的建筑 */
    public record BuildingEntry(int id, int cityId, int type, String dim, long packed,
                                int capacity, int occupancy, int state, int progress, int total) {}

    /** 道路：按序的点序列 */
    public record RoadEntry(int id, int cityId, String dim, int width, long[] points) {}

    /**
     * The payload is identified as citysim:sync, and type() returns this same instance.
     */
    public static final Type<SyncPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("citysim", "sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public void encode(RegistryFriendlyByteBuf buf, SyncPacket p) {
            // Both longs are written at a fixed 8 bytes each, while counts and ids further on use
            // varints.
            buf.writeLong(p.balance);
            buf.writeLong(p.chunkPrice);
            buf.writeVarInt(p.myTotalChunks);
            // Each section starts with its element count, which decode uses both to size the list
            // and to bound the read loop.
            buf.writeVarInt(p.cities.size());
            for (CityEntry c : p.cities) {
                buf.writeVarInt(c.id());
                // writeUtf throws if the string exceeds the given character limit; the limits here
                // (32, 128) must equal those passed to readUtf in decode.
                buf.writeUtf(c.name(), 32);
                buf.writeUtf(c.desc(), 128);
                // Color is written as a fixed 4-byte int because an ARGB value with the top alpha
                // bit set is negative, and a negative value takes 5 bytes as a varint.
                buf.writeInt(c.color());
                buf.writeLong(c.ownerM());
                buf.writeLong(c.ownerL());
                buf.writeVarInt(c.residents());
                buf.writeBoolean(c.worldBorder());
            }
            buf.writeVarInt(p.claims.size());
            for (DimClaims d : p.claims) {
                buf.writeUtf(d.dim(), 64);
                // writeLongArray and writeVarIntArray each prepend their own length, so arrays of
                // any size round-trip without extra bookkeeping.
                buf.writeLongArray(d.packed());
                buf.writeLongArray(d.ownerM());
                buf.writeLongArray(d.ownerL());
                buf.writeVarIntArray(d.city());
            }
            buf.writeVarInt(p.names.size());
            for (NameEntry n : p.names) {
                buf.writeLong(n.msb());
                buf.writeLong(n.lsb());
                // Names are capped at 20 characters, and decode's readUtf(20) uses the same limit.
                buf.writeUtf(n.name(), 20);
            }
            buf.writeVarInt(p.buildings.size());
            for (BuildingEntry b : p.buildings) {
                buf.writeVarInt(b.id());
                buf.writeVarInt(b.cityId());
                buf.writeVarInt(b.type());
                buf.writeUtf(b.dim(), 64);
                buf.writeLong(b.packed());
                buf.writeVarInt(b.capacity());
                buf.writeVarInt(b.occupancy());
                buf.writeVarInt(b.state());
                buf.writeVarInt(b.progress());
                buf.writeVarInt(b.total());
            }
            buf.writeVarInt(p.roads.size());
            for (RoadEntry r : p.roads) {
                buf.writeVarInt(r.id());
                buf.writeVarInt(r.cityId());
                buf.writeUtf(r.dim(), 64);
                buf.writeVarInt(r.width());
                buf.writeLongArray(r.points());
            }
            // The guide flag comes last, so decode reads it only after the roads section has been
            // consumed.
            buf.writeBoolean(p.guideShown);
        }

        @Override
        public SyncPacket decode(RegistryFriendlyByteBuf buf) {
            long balance = buf.readLong();
            long price = buf.readLong();
            int myTotal = buf.readVarInt();
            int nCities = buf.readVarInt();
            List<CityEntry> cities = new ArrayList<>(nCities);
            for (int i = 0; i < nCities; i++) {
                // Java evaluates arguments left to right, so the reads happen in
                // constructor-parameter order, which must mirror the write order in encode.
                cities.add(new CityEntry(buf.readVarInt(), buf.readUtf(32),
                        buf.readUtf(128), buf.readInt(),
                        buf.readLong(), buf.readLong(), buf.readVarInt(), buf.readBoolean()));
            }
            int nDims = buf.readVarInt();
            List<DimClaims> dims = new ArrayList<>(nDims);
            for (int i = 0; i < nDims; i++) {
                String dim = buf.readUtf(64);
                long[] packed = buf.readLongArray();
                long[] om = buf.readLongArray();
                long[] ol = buf.readLongArray();
                int[] city = buf.readVarIntArray();
                dims.add(new DimClaims(dim, packed, om, ol, city));
            }
            int nNames = buf.readVarInt();
            List<NameEntry> names = new ArrayList<>(nNames);
            for (int i = 0; i < nNames; i++) {
                names.add(new NameEntry(buf.readLong(), buf.readLong(), buf.readUtf(20)));
            }
            int nBuildings = buf.readVarInt();
            List<BuildingEntry> buildings = new ArrayList<>(nBuildings);
            for (int i = 0; i < nBuildings; i++) {
                // As with cities, the ten reads run left to right and follow the BuildingEntry
                // field order that encode writes.
                buildings.add(new BuildingEntry(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                        buf.readUtf(64), buf.readLong(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
            }
            int nRoads = buf.readVarInt();
            List<RoadEntry> roads = new ArrayList<>(nRoads);
            for (int i = 0; i < nRoads; i++) {
                roads.add(new RoadEntry(buf.readVarInt(), buf.readVarInt(), buf.readUtf(64), buf.readVarInt(), buf.readLongArray()));
            }
            boolean guide = buf.readBoolean();
            // The local variables are passed in record-component order to rebuild the packet.
            return new SyncPacket(balance, price, myTotal, cities, dims, names, buildings, roads, guide);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
