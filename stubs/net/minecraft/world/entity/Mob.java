// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation(this);
    private boolean noAi, persistent;

    public Mob(Level level) { super(level); }

    public PathNavigation getNavigation() { return navigation; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isNoAi() { return noAi; }

    public void setPersistenceRequired() { persistent = true; }
    public boolean isPersistenceRequired() { return persistent; }
}
