// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private final Vec3 position;

    public Camera(Vec3 position) { this.position = position; }

    public Vec3 getPosition() { return position; }
}
