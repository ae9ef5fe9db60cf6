// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The integrated server: the overworld and the nether of one world folder, its players and its clock. */
public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private long gameTime;
    public Consumer<String> chatListener = line -> System.out.println("[chat] " + line);

    public MinecraftServer(Path worldDir) throws IOException {
        this.worldDir = worldDir;
        Path levelDat = worldDir.resolve("level.dat");
        if (Files.exists(levelDat)) gameTime = NbtIo.readCompressed(levelDat).getCompound("Data").getLong("Time");
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, new DimensionDataStorage(worldDir.resolve("data"))));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, new DimensionDataStorage(worldDir.resolve("DIM-1/data"))));
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    public GameProfileCache getProfileCache() { return profileCache; }

    public long getGameTime() { return gameTime; }

    /**
     * Always queues until the next tick; the game's server runs a task at once when called on its
     * own thread.
     */
    public void execute(Runnable task) { tasks.add(task); }

    /** One server tick: queued work, the clock, walking mobs, then ServerTickEvent.Post. */
    public void tick() {
        while (!tasks.isEmpty()) tasks.poll().run();
        gameTime++;
        for (ServerLevel level : levels.values()) level.tick();
        // Only the Post event is posted; NeoForge's server also posts ServerTickEvent.Pre before
        // the tick's work.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Writes dirty saved data and the game time, as the game's level data does. */
    public void save() throws IOException {
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
        CompoundTag data = new CompoundTag();
        data.putLong("Time", gameTime);
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        Files.createDirectories(worldDir);
        NbtIo.writeCompressed(root, worldDir.resolve("level.dat"));
    }
}
