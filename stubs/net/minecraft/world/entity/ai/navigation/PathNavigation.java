// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;

/** Walks its mob straight toward the target over the following ticks, on the ground surface. */
public class PathNavigation {
    private final Mob mob;
    private double tx, tz, speed;
    private boolean moving;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.tx = x;
        this.tz = z;
        this.speed = speed;
        this.moving = true;
        return true;
    }

    public boolean isDone() { return !moving; }

    /** One tick of walking: half a block per tick at speed 1. */
    public void tick() {
        if (!moving || mob.isNoAi()) return;
        double dx = tx - mob.getX(), dz = tz - mob.getZ(), dist = Math.hypot(dx, dz), step = speed * 0.5;
        double nx = tx, nz = tz;
        if (dist > step) { nx = mob.getX() + dx / dist * step; nz = mob.getZ() + dz / dist * step; }
        else moving = false;
        mob.setPos(nx, mob.level().getHeight(Heightmap.Types.WORLD_SURFACE, (int) Math.floor(nx), (int) Math.floor(nz)), nz);
    }
}
