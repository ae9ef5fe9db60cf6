// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

/** The game's packet buffer over a netty buffer: var-ints, bounded UTF strings, long and var-int arrays. */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public int readableBytes() { return source.readableBytes(); }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            byte b = source.readByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    public void writeUtf(String s, int maxLength) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // The game throws netty's EncoderException for an over-long string; this throws
        // IllegalArgumentException.
        if (s.length() > maxLength || bytes.length > maxLength * 3)
            throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
    }

    public String readUtf(int maxLength) {
        int n = readVarInt();
        // Bad lengths throw IllegalArgumentException here, where the game throws netty's
        // DecoderException, and a length past the readable bytes fails only inside netty's read.
        if (n < 0 || n > maxLength * 3) throw new IllegalArgumentException("The received encoded string buffer length is invalid: " + n);
        String s = source.readCharSequence(n, StandardCharsets.UTF_8).toString();
        if (s.length() > maxLength) throw new IllegalArgumentException("The received string is longer than " + maxLength);
        return s;
    }

    public void writeLongArray(long[] values) {
        writeVarInt(values.length);
        for (long v : values) source.writeLong(v);
    }

    public long[] readLongArray() {
        int n = readVarInt();
        if (n < 0 || n > readableBytes() / 8) throw new IllegalArgumentException("LongArray with size " + n + " is bigger than allowed");
        long[] values = new long[n];
        for (int i = 0; i < n; i++) values[i] = source.readLong();
        return values;
    }

    public void writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int v : values) writeVarInt(v);
    }

    public int[] readVarIntArray() {
        int n = readVarInt();
        if (n < 0 || n > readableBytes()) throw new IllegalArgumentException("VarIntArray with size " + n + " is bigger than allowed");
        int[] values = new int[n];
        for (int i = 0; i < n; i++) values[i] = readVarInt();
        return values;
    }

    public void writeLong(long v) { source.writeLong(v); }
    public long readLong() { return source.readLong(); }
    public void writeInt(int v) { source.writeInt(v); }
    public int readInt() { return source.readInt(); }
    public void writeBoolean(boolean v) { source.writeBoolean(v); }
    public boolean readBoolean() { return source.readBoolean(); }
}
