// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final GameProfile profile;

    public Player(Level level, GameProfile profile) {
        super(level);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    public GameProfile getGameProfile() { return profile; }
}
