// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Villager extends Mob {
    public Villager(Level level) { super(level); }
}
