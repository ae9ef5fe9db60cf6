// Stand-in for the host's command library (brigadier): only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min;

    private IntegerArgumentType(int min) { this.min = min; }
    public static IntegerArgumentType integer() { return new IntegerArgumentType(Integer.MIN_VALUE); }
    public static IntegerArgumentType integer(int min) { return new IntegerArgumentType(min); }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int value = reader.readInt();
        // Brigadier also checks a maximum and rewinds the cursor before throwing; this stub does
        // neither.
        if (value < min) {
            throw new CommandSyntaxException("Integer must not be less than " + min + ", found " + value);
        }
        return value;
    }
}
