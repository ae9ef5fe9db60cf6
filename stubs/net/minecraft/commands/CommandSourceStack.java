// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Who runs a command: a player with a permission level; feedback goes to the player's chat. */
public class CommandSourceStack {
    private final ServerPlayer player;
    private final int permission;

    public CommandSourceStack(ServerPlayer player, int permission) {
        this.player = player;
        this.permission = permission;
    }

    public boolean hasPermission(int level) { return permission >= level; }

    public MinecraftServer getServer() { return player.server; }

    public ServerPlayer getPlayer() { return player; }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { player.sendSystemMessage(message.get()); }

    public void sendFailure(Component message) { player.sendSystemMessage(message); }
}
