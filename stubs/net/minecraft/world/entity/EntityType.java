// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.entity;

import java.util.function.Function;

import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<Villager> VILLAGER = new EntityType<>(Villager.class, Villager::new);

    private final Class<T> type;
    private final Function<Level, T> factory;

    private EntityType(Class<T> type, Function<Level, T> factory) {
        this.type = type;
        this.factory = factory;
    }

    public T create(Level level) { return factory.apply(level); }

    /** The entity as this type, or null. */
    public T tryCast(Entity e) { return type.isInstance(e) ? type.cast(e) : null; }
}
