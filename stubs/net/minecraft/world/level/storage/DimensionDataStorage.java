// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved data of one dimension, kept as <world>/data/<id>.dat. */
public class DimensionDataStorage {
    private static final HolderLookup.Provider PROVIDER = new HolderLookup.Provider() {};
    private final Path dir;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dir) { this.dir = dir; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String id) {
        return (T) cache.computeIfAbsent(id, k -> {
            Path file = dir.resolve(id + ".dat");
            if (!Files.exists(file)) return factory.constructor().get();
            try {
                return factory.deserializer().apply(NbtIo.readCompressed(file).getCompound("data"), PROVIDER);
            } catch (IOException e) {
                // A file that cannot be read throws here, where the game logs the error and starts
                // from a new instance.
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Writes back every dirty entry. */
    public void save() throws IOException {
        Files.createDirectories(dir);
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", e.getValue().save(new CompoundTag(), PROVIDER));
            NbtIo.writeCompressed(root, dir.resolve(e.getKey() + ".dat"));
            e.getValue().setDirty(false);
        }
    }
}
