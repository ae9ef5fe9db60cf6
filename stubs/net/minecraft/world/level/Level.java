// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * One dimension: flat ground made on first use, changed blocks, entities, and chunks loaded within
 * 8 chunks of a player. The client's level is a view of the same storage.
 */
public class Level {
    public static final ResourceKey<Level> OVERWORLD = key("overworld"), NETHER = key("the_nether");
    public static final int MIN_Y = -64, MAX_Y = 320, LOAD_RADIUS = 8;

    public final RandomSource random;
    protected final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks;
    private final List<Entity> entities;

    protected Level(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
        this.random = RandomSource.create(dimension.location().hashCode());
        this.chunks = new HashMap<>();
        this.entities = new ArrayList<>();
    }

    /** A view of another level's storage, as the client's level is of the server's in single player. */
    protected Level(Level viewOf) {
        this.server = viewOf.server;
        this.dimension = viewOf.dimension;
        this.random = RandomSource.create(0);
        this.chunks = viewOf.chunks;
        this.entities = viewOf.entities;
    }

    private static ResourceKey<Level> key(String path) {
        return new ResourceKey<>(ResourceLocation.fromNamespaceAndPath("minecraft", "dimension"),
                ResourceLocation.fromNamespaceAndPath("minecraft", path));
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public long getGameTime() { return server.getGameTime(); }

    /**
     * Fixed at -64 for every dimension here, while in the game the nether's build floor is 0.
     */
    public int getMinBuildHeight() { return MIN_Y; }

    /**
     * Fixed at 320 for every dimension here, while in the game the nether's build limit is 256.
     */
    public int getMaxBuildHeight() { return MAX_Y; }

    /**
     * Always 63 here, while the game takes sea level from the dimension's generator, so the nether
     * reports 32 there.
     */
    public int getSeaLevel() { return 63; }

    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) | (z & 0xFFFFFFFFL), k -> new LevelChunk(x, z));
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return load || hasChunk(x, z) ? getChunk(x, z) : null;
    }

    public boolean hasChunk(int x, int z) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.level().dimension() != dimension) continue;
            int px = ((int) Math.floor(p.getX())) >> 4, pz = ((int) Math.floor(p.getZ())) >> 4;
            if (Math.abs(px - x) <= LOAD_RADIUS && Math.abs(pz - z) <= LOAD_RADIUS) return true;
        }
        return false;
    }

    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    public BlockState getBlockState(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos); }

    /**
     * Returns true even when the state is unchanged and sends no neighbour updates, unlike the
     * game, which returns false for an unchanged block.
     */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (pos.getY() < MIN_Y || pos.getY() >= MAX_Y) return false;
        getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state);
        return true;
    }

    public int getHeight(Heightmap.Types type, int x, int z) { return getChunk(x >> 4, z >> 4).getHeight(type, x, z); }

    /**
     * Adds the entity with no duplicate check, where the game refuses an entity whose UUID is
     * already present.
     */
    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        return entities.add(entity);
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    public <T extends Entity> List<T> getEntities(EntityType<T> type, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities) {
            T t = type.tryCast(e);
            if (t != null && predicate.test(t)) found.add(t);
        }
        return found;
    }

    public <T extends Entity> List<T> getEntities(EntityType<T> type, AABB box, Predicate<? super T> predicate) {
        // Tests only the entity's position point against the box, where the game tests its whole
        // bounding box for overlap.
        return getEntities(type, e -> box.contains(e.getX(), e.getY(), e.getZ()) && predicate.test(e));
    }

    public List<Entity> entities() { return entities; }
}
