// Stand-in for the host's command library (brigadier): only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LongArgumentType implements ArgumentType<Long> {
    private final long min;

    private LongArgumentType(long min) { this.min = min; }
    public static LongArgumentType longArg(long min) { return new LongArgumentType(min); }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        long value = reader.readLong();
        // Brigadier also checks a maximum and rewinds the cursor before throwing; not here.
        if (value < min) {
            throw new CommandSyntaxException("Long must not be less than " + min + ", found " + value);
        }
        return value;
    }
}
