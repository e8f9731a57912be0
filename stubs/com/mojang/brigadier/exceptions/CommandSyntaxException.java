// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException (Brigadier), not shipped: a parse or execution failure.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) { this(message, null, -1); }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public Message getRawMessage() { return message; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return message.getString();
        int at = Math.min(input.length(), cursor);
        // Unlike Brigadier, no "..." marks a context cut to its last 10 characters.
        return message.getString() + " at position " + at + ": " + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
    }
}
