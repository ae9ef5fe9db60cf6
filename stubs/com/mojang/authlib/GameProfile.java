// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID getId, String getName) {}
