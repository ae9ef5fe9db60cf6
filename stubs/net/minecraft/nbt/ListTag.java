// Stand-in for the game's NBT tags: only what the mod and the example host call.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    final List<Tag> items = new ArrayList<>();

    /** Adds the tag; refuses (returns false) one whose type differs from the first element's. */
    public boolean add(Tag tag) {
        if (!items.isEmpty() && typeOf(tag) != elementType()) {
            return false;
        }
        return items.add(tag);
    }

    public int size() {
        return items.size();
    }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < items.size() && items.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    int elementType() {
        return items.isEmpty() ? 0 : typeOf(items.get(0));
    }

    static int typeOf(Tag tag) {
        return tag instanceof ListTag ? 9 : 10;
    }
}
