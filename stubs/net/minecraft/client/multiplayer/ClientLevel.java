// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

/** The client's view of the same level, as in single player. */
public class ClientLevel extends Level {
    public ClientLevel(Level viewOf) { super(viewOf); }
}
