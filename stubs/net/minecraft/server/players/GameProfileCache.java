// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.server.players;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

/** Profiles of the players this server has seen. */
public class GameProfileCache {
    private final Map<UUID, GameProfile> profiles = new HashMap<>();

    public void add(GameProfile profile) { profiles.put(profile.getId(), profile); }

    public Optional<GameProfile> get(UUID id) { return Optional.ofNullable(profiles.get(id)); }
}
