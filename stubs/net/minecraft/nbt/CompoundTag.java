// Stand-in for the game's NBT tags: only what the mod and the example host call.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    // Raw Java values: Long, Integer, String, Byte, long[], CompoundTag, ListTag.
    final Map<String, Object> values = new LinkedHashMap<>();

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public void putLongArray(String key, long[] value) {
        values.put(key, value);
    }

    public void putLongArray(String key, List<Long> value) {
        long[] array = new long[value.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = value.get(i);
        }
        values.put(key, array);
    }

    public void put(String key, Tag value) {
        values.put(key, value);
    }

    public long getLong(String key) {
        // Only a stored Long counts, so an int gives 0; the game reads any number as a long.
        return values.get(key) instanceof Long v ? v : 0L;
    }

    public int getInt(String key) {
        return values.get(key) instanceof Integer v ? v : 0;
    }

    public String getString(String key) {
        return values.get(key) instanceof String v ? v : "";
    }

    public boolean getBoolean(String key) {
        return values.get(key) instanceof Byte v && v != 0;
    }

    public long[] getLongArray(String key) {
        return values.get(key) instanceof long[] v ? v : new long[0];
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag v ? v : new CompoundTag();
    }

    public ListTag getList(String key, int elementType) {
        // A stored empty list gives a new one here; the game returns the stored list.
        return values.get(key) instanceof ListTag v && v.elementType() == elementType ? v : new ListTag();
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public Set<String> getAllKeys() {
        return values.keySet();
    }
}
