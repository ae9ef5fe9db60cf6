// Stand-in for the host's command library (brigadier): only what the mod calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommandSyntaxException(String message) { super(message); }
}
