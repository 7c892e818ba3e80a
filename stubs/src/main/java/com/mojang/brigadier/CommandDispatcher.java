// Stand-in for brigadier's CommandDispatcher: a command tree that parses a line word by word and runs the deepest node's command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true);

    /** Adds a literal tree under the root; a literal registered twice is merged with the first. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    /**
     * Parses the whole line (no leading slash) and runs the command of the node it ends on. Throws
     * CommandSyntaxException for an unknown word, a bad argument, or a line ending on a node
     * without a command; exceptions thrown by the command itself pass through.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = parse(root, reader, source, arguments);
        Command<S> command = node.getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        return command.run(new CommandContext<>(source, input, arguments));
    }

    private CommandNode<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            return node;
        }
        int start = reader.getCursor();
        @Nullable CommandSyntaxException failure = null;
        for (CommandNode<S> child : relevantChildren(node, reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
                Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
                if (!child.isLiteral()) {
                    childArguments.put(child.getName(), value);
                }
                if (reader.canRead()) {
                    reader.skip();
                }
                CommandNode<S> result = parse(child, reader, source, childArguments);
                arguments.putAll(childArguments);
                return result;
            } catch (CommandSyntaxException e) {
                if (failure == null || e.getCursor() >= failure.getCursor()) {
                    failure = e;
                }
            }
        }
        reader.setCursor(start);
        if (failure != null) {
            throw failure;
        }
        throw reader.error(node == root ? "Unknown command" : "Incorrect argument for command");
    }

    /** A literal matching the next word wins over the argument nodes, as in brigadier. */
    private Iterable<CommandNode<S>> relevantChildren(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal != null && literal.isLiteral()) {
            return List.of(literal);
        }
        return node.getChildren().stream().filter(child -> !child.isLiteral()).toList();
    }
}
