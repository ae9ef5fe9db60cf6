// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** A player named by the next word, found among the online players. */
public class EntityArgument implements ArgumentType<String> {
    public static EntityArgument player() { return new EntityArgument(); }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException { return reader.readUnquotedString(); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getServer().getPlayerList().getPlayerByName(ctx.getArgument(name, String.class));
        if (p == null) throw new CommandSyntaxException("No player was found");
        return p;
    }
}
