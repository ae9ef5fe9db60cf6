// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private Level level;
    private double x, y, z;
    private float yRot, yHeadRot;
    private final Set<String> tags = new HashSet<>();
    protected UUID uuid = UUID.randomUUID();

    public Entity(Level level) { this.level = level; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public UUID getUUID() { return uuid; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    /**
     * Gives the current position; the game interpolates from last tick's position by partialTick.
     */
    public Vec3 getPosition(float partialTick) { return position(); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * The xRot argument is dropped here; the game also sets the pitch.
     */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
    }

    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }

    public double distanceToSqr(double px, double py, double pz) {
        return (x - px) * (x - px) + (y - py) * (y - py) + (z - pz) * (z - pz);
    }

    public void discard() { level.removeEntity(this); }
}
