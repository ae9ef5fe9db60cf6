// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    /** Chat lines reach the local player's screen, which the host prints. */
    public void sendSystemMessage(Component message) { server.chatListener.accept(message.getString()); }
}
