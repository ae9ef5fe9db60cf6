// Stand-in for the host's command library (brigadier): only what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public char read() { return string.charAt(cursor++); }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) { cursor++; }
    }

    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public String getRemaining() { return string.substring(cursor); }

    /**
     * Reads up to the next whitespace, so any characters pass; brigadier stops at characters
     * outside its unquoted set.
     */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && !Character.isWhitespace(peek())) { cursor++; }
        return string.substring(start, cursor);
    }

    /**
     * Only double quotes start a quoted string here; brigadier also accepts single quotes.
     */
    public String readString() throws CommandSyntaxException {
        if (!canRead() || peek() != '"') { return readUnquotedString(); }
        read();
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = read();
            if (c == '"') { return out.toString(); }
            if (c == '\\') {
                if (!canRead() || (peek() != '"' && peek() != '\\')) {
                    throw new CommandSyntaxException("Invalid escape sequence in quoted string");
                }
                c = read();
            }
            out.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string");
    }

    public int readInt() throws CommandSyntaxException {
        try {
            return Integer.parseInt(readUnquotedString());
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected integer");
        }
    }

    public long readLong() throws CommandSyntaxException {
        try {
            return Long.parseLong(readUnquotedString());
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected long");
        }
    }
}
