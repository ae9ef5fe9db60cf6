// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionDataStorage dataStorage) {
        super(server, dimension);
        this.dataStorage = dataStorage;
    }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    /** Moves every navigating mob one step. */
    public void tick() {
        for (Entity e : entities().toArray(new Entity[0])) if (e instanceof Mob m) m.getNavigation().tick();
    }
}
