// Stand-in for the game's NBT tags: only what the mod and the example host call.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Gzipped binary NBT: byte 1, int 3, long 4, string 8, list 9, compound 10, long array 12. */
public final class NbtIo {
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(Files.newOutputStream(file))))) {
            out.writeByte(10);
            out.writeUTF("");
            writePayload(out, tag);
        }
    }

    /**
     * The game's readCompressed also takes an accounter that limits what is read; no limit is kept
     * here.
     */
    public static CompoundTag readCompressed(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(Files.newInputStream(file))))) {
            if (in.readByte() != 10) {
                throw new IOException("Root tag is not a compound");
            }
            in.readUTF();
            return (CompoundTag) readPayload(in, 10);
        }
    }

    private static int typeOf(Object value) throws IOException {
        if (value instanceof Byte) return 1;
        if (value instanceof Integer) return 3;
        if (value instanceof Long) return 4;
        if (value instanceof String) return 8;
        if (value instanceof ListTag) return 9;
        if (value instanceof CompoundTag) return 10;
        if (value instanceof long[]) return 12;
        // Short, float, double, byte-array and int-array values have no case here, though the game
        // writes them.
        throw new IOException("Unsupported value: " + value);
    }

    private static void writePayload(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Byte v) out.writeByte(v);
        else if (value instanceof Integer v) out.writeInt(v);
        else if (value instanceof Long v) out.writeLong(v);
        else if (value instanceof String v) out.writeUTF(v);
        else if (value instanceof ListTag list) {
            out.writeByte(list.elementType());
            out.writeInt(list.size());
            for (Tag item : list.items) {
                writePayload(out, item);
            }
        } else if (value instanceof CompoundTag tag) {
            for (Map.Entry<String, Object> e : tag.values.entrySet()) {
                out.writeByte(typeOf(e.getValue()));
                out.writeUTF(e.getKey());
                writePayload(out, e.getValue());
            }
            out.writeByte(0);
        } else {
            long[] array = (long[]) value;
            out.writeInt(array.length);
            for (long v : array) {
                out.writeLong(v);
            }
        }
    }

    private static Object readPayload(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 8: return in.readUTF();
            case 9: {
                int elementType = in.readByte();
                int count = in.readInt();
                // Lists of anything but lists or compounds are refused here, while the game's
                // format allows any element type.
                if (count > 0 && elementType != 9 && elementType != 10) {
                    throw new IOException("Unsupported list element type " + elementType);
                }
                ListTag list = new ListTag();
                for (int i = 0; i < count; i++) {
                    list.add((Tag) readPayload(in, elementType));
                }
                return list;
            }
            case 10: {
                CompoundTag tag = new CompoundTag();
                for (int t = in.readByte(); t != 0; t = in.readByte()) {
                    String name = in.readUTF();
                    tag.values.put(name, readPayload(in, t));
                }
                return tag;
            }
            case 12: {
                long[] array = new long[Math.max(in.readInt(), 0)];
                for (int i = 0; i < array.length; i++) {
                    array[i] = in.readLong();
                }
                return array;
            }
            default:
                throw new IOException("Unsupported tag type " + type);
        }
    }
}
