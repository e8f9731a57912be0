// Stand-in for com.mojang.brigadier.CommandDispatcher (Brigadier), not shipped: holds the command tree, parses a line and runs its command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandContext<S> context = parse(root, reader, source, new LinkedHashMap<>());
        // Only the one parsed command runs; Brigadier also follows redirects and forks, which
        // these nodes do not have.
        return context.getCommand().run(context);
    }

    // Depth-first over the children the source may use; the first path that consumes the whole line and ends on a command wins.
    private CommandContext<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        // Children are tried in insertion order and the first full match wins; Brigadier gives a
        // matching literal precedence over argument siblings and ranks all parses.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> parsed = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, parsed);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new SimpleCommandExceptionType(() -> "Expected whitespace to end one argument, but found trailing data").createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                if (error == null) error = node == root ? unknown(reader) : e;
                continue;
            }
            if (!reader.canRead()) {
                if (child.getCommand() != null) return new CommandContext<>(source, reader.getString(), parsed, child.getCommand());
                error = unknown(reader);
                continue;
            }
            reader.skip();
            try {
                return parse(child, reader, source, parsed);
            } catch (CommandSyntaxException e) {
                error = e;
            }
        }
        if (error != null) throw error;
        reader.setCursor(start);
        throw unknown(reader);
    }

    private static CommandSyntaxException unknown(StringReader reader) {
        return new SimpleCommandExceptionType(() -> "Unknown or incomplete command").createWithContext(reader);
    }
}
