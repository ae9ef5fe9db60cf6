// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public int swings;

    public LivingEntity(Level level) { super(level); }

    public void swing(InteractionHand hand, boolean updateSelf) { swings++; }
}
