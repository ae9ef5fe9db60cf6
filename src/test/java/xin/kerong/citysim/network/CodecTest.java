/*
 * Checks the network codecs by encoding a packet into a fresh unpooled buffer, decoding it back
 * and comparing field by field; decode must consume exactly the bytes encode wrote. Other tests
 * write values past the limits and expect a RuntimeException from encode or decode: over-long
 * strings, and a road count too large to allocate. Records without array fields are compared
 * whole, and array fields with assertArrayEquals, because record equality compares arrays by
 * reference.
 */
package xin.kerong.citysim.network;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import org.junit.jupiter.api.Test;

/** 网络编解码：同步包与道路包往返、颜色透明位、长度与数量上限。 */
class CodecTest {

    /**
     * Each test gets its own growable buffer, so bytes left over from one round trip cannot leak
     * into another.
     */
    private static RegistryFriendlyByteBuf buf() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer());
    }

    @Test
    void syncPacketRoundTrip() {
        // Negative, large and opaque-alpha values are used so that sign handling and full field
        // widths are checked, not just small positive numbers.
        var city = new SyncPacket.CityEntry(7, "Alpha", "desc", 0xFF22D3EE, -11L, 22L, 13, true);
        // The packed value 0x00000001FFFFFFFF needs more than 32 bits, so any narrowing to int on
        // the wire would show up here.
        var claims = new SyncPacket.DimClaims("minecraft:overworld",
                new long[]{0x00000001FFFFFFFFL, -1L}, new long[]{5L, -6L}, new long[]{-7L, 8L}, new int[]{7, -1});
        var name = new SyncPacket.NameEntry(-3L, 4L, "Steve");
        var bld = new SyncPacket.BuildingEntry(9, 7, 1, "minecraft:the_nether", -2L, 8, 3, 1, 50, 436);
        var road = new SyncPacket.RoadEntry(4, 7, "minecraft:overworld", 3, new long[]{-9L, 1L << 32, 42L});
        var in = new SyncPacket(123_456_789_000L, 1_500, 12, List.of(city), List.of(claims),
                List.of(name), List.of(bld), List.of(road), true);

        RegistryFriendlyByteBuf b = buf();
        SyncPacket.STREAM_CODEC.encode(b, in);
        SyncPacket out = SyncPacket.STREAM_CODEC.decode(b);
        assertEquals(0, b.readableBytes(), "decode reads exactly what encode wrote");

        assertEquals(in.balance(), out.balance());
        assertEquals(in.chunkPrice(), out.chunkPrice());
        assertEquals(in.myTotalChunks(), out.myTotalChunks());
        assertTrue(out.guideShown());
        // These entries hold no arrays, so record equality checks them completely.
        assertEquals(List.of(city), out.cities());
        assertEquals(List.of(name), out.names());
        assertEquals(List.of(bld), out.buildings());
        // DimClaims and RoadEntry hold arrays, so they are checked component by component.
        SyncPacket.DimClaims c = out.claims().get(0);
        assertEquals(1, out.claims().size());
        assertEquals(claims.dim(), c.dim());
        assertArrayEquals(claims.packed(), c.packed());
        assertArrayEquals(claims.ownerM(), c.ownerM());
        assertArrayEquals(claims.ownerL(), c.ownerL());
        assertArrayEquals(claims.city(), c.city());
        SyncPacket.RoadEntry r = out.roads().get(0);
        assertEquals(1, out.roads().size());
        assertEquals(List.of(4, 7, "minecraft:overworld", 3), List.of(r.id(), r.cityId(), r.dim(), r.width()));
        assertArrayEquals(road.points(), r.points());
    }

    @Test
    void createRoadAndUpdateCityRoundTrip() {
        var in = new CreateRoadPacket(3, "minecraft:overworld", List.of(
                new CreateRoadPacket.RoadSpec(2, new long[]{-1L, 5L}),
                new CreateRoadPacket.RoadSpec(3, new long[]{7L, -8L, 9L})));
        RegistryFriendlyByteBuf b = buf();
        CreateRoadPacket.STREAM_CODEC.encode(b, in);
        CreateRoadPacket out = CreateRoadPacket.STREAM_CODEC.decode(b);
        assertEquals(3, out.cityId());
        assertEquals("minecraft:overworld", out.dim());
        assertEquals(2, out.roads().size());
        for (int i = 0; i < 2; i++) {
            assertEquals(in.roads().get(i).width(), out.roads().get(i).width());
            assertArrayEquals(in.roads().get(i).points(), out.roads().get(i).points());
        }

        // Colour 0x80FF0000 has alpha 0x80 and must come back unchanged, so the codec passes alpha
        // through exactly as sent.
        var upd = new UpdateCityPacket(5, "Name", "Desc", 0x80FF0000, true);
        RegistryFriendlyByteBuf u = buf();
        UpdateCityPacket.STREAM_CODEC.encode(u, upd);
        assertEquals(upd, UpdateCityPacket.STREAM_CODEC.decode(u));
    }

    @Test
    void stringLimitsThrow() {
        // 256 characters is the longest toast text that encodes; one more throws.
        ToastPacket ok = new ToastPacket("a".repeat(256), ToastPacket.GOOD);
        RegistryFriendlyByteBuf b = buf();
        ToastPacket.STREAM_CODEC.encode(b, ok);
        assertEquals(ok, ToastPacket.STREAM_CODEC.decode(b));
        assertThrows(RuntimeException.class,
                () -> ToastPacket.STREAM_CODEC.encode(buf(), new ToastPacket("a".repeat(257), 0)));

        // A 33-character city name is refused on encode, although the game's own name rule stops
        // at 16.
        assertThrows(RuntimeException.class,
                () -> CreateCityPacket.STREAM_CODEC.encode(buf(), new CreateCityPacket("n".repeat(33), "", 0)));
        // The same fields are written by hand in the packet's order (name, description, int
        // colour), bypassing the encoder's check, to show that the decoder enforces the limit on
        // its own.
        RegistryFriendlyByteBuf raw = buf();
        raw.writeUtf("n".repeat(33), 64);
        raw.writeUtf("", 128);
        raw.writeInt(0);
        assertThrows(RuntimeException.class, () -> CreateCityPacket.STREAM_CODEC.decode(raw));
    }

    @Test
    void bogusRoadCountFailsWithoutHugeAllocation() {
        // Hand-built CreateRoadPacket bytes: the city id, the dimension and a claimed road count
        // of Integer.MAX_VALUE. Only one road's data follows, a width of 2 and a one-point array.
        RegistryFriendlyByteBuf b = buf();
        b.writeVarInt(1);
        b.writeUtf("minecraft:overworld", 64);
        b.writeVarInt(Integer.MAX_VALUE);
        b.writeVarInt(2);
        b.writeLongArray(new long[]{1L});
        // An OutOfMemoryError is an Error, so it would not satisfy this assertion.
        assertThrows(RuntimeException.class, () -> CreateRoadPacket.STREAM_CODEC.decode(b));
    }
}
