// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;

/** The server's command tree, with the game's own /setblock and /tp. */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        // The game's /setblock also takes ~ relative coordinates and a full block state; here only
        // integers and a bare block name are parsed.
        dispatcher.register(literal("setblock").requires(s -> s.hasPermission(2))
                .then(argument("x", IntegerArgumentType.integer()).then(argument("y", IntegerArgumentType.integer())
                        .then(argument("z", IntegerArgumentType.integer()).then(argument("block", StringArgumentType.string())
                                .executes(ctx -> {
                                    BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(ctx, "x"),
                                            IntegerArgumentType.getInteger(ctx, "y"), IntegerArgumentType.getInteger(ctx, "z"));
                                    Block block = blockByName(StringArgumentType.getString(ctx, "block"));
                                    ctx.getSource().getPlayer().level().setBlockAndUpdate(pos, block.defaultBlockState());
                                    // A bed is set whole, as a player places one: the foot here, the head one block north.
                                    if (block == Blocks.RED_BED) ctx.getSource().getPlayer().level().setBlockAndUpdate(
                                            new BlockPos(pos.getX(), pos.getY(), pos.getZ() - 1),
                                            block.defaultBlockState().setValue(BedBlock.PART, BedPart.HEAD));
                                    ctx.getSource().sendSuccess(() -> Component.literal("Changed the block at "
                                            + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
                                    return 1;
                                }))))));
        // The game's /tp also accepts ~ and decimal coordinates and entity targets, and names who
        // was moved; this one takes integers only.
        dispatcher.register(literal("tp").requires(s -> s.hasPermission(2))
                .then(argument("x", IntegerArgumentType.integer()).then(argument("y", IntegerArgumentType.integer())
                        .then(argument("z", IntegerArgumentType.integer()).executes(ctx -> {
                            int x = IntegerArgumentType.getInteger(ctx, "x"), y = IntegerArgumentType.getInteger(ctx, "y"),
                                    z = IntegerArgumentType.getInteger(ctx, "z");
                            ctx.getSource().getPlayer().teleportTo(x, y, z);
                            ctx.getSource().sendSuccess(() -> Component.literal("Teleported to " + x + ", " + y + ", " + z), true);
                            return 1;
                        })))));
    }

    private static Block blockByName(String name) throws CommandSyntaxException {
        try {
            // A name such as red_bed or minecraft:red_bed finds the RED_BED field; bracketed
            // states are not understood.
            return (Block) Blocks.class.getField(name.replace("minecraft:", "").toUpperCase()).get(null);
        } catch (ReflectiveOperationException e) {
            throw new CommandSyntaxException("Unknown block type '" + name + "'");
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a typed command; a syntax error goes back to the source as a failure. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }
}
