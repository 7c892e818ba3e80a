// Stand-in for brigadier's CommandNode: one literal or argument node of a command tree with its children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public class CommandNode<S> {
    private final String name;
    /** Null for a literal node, which matches its name as a whole word. */
    private final @Nullable ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private @Nullable Command<S> command;

    public CommandNode(String name, @Nullable ArgumentType<?> type, @Nullable Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
    }

    public String getName() {
        return name;
    }

    public boolean isLiteral() {
        return type == null;
    }

    public @Nullable Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public @Nullable CommandNode<S> getChild(String childName) {
        return children.get(childName);
    }

    /** A node with a name already present is merged into it: its command and children are added. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        node.children.values().forEach(existing::addChild);
    }

    /** Reads this node's token at the reader's cursor: the literal itself, or the argument's value. */
    public Object parse(StringReader reader) throws CommandSyntaxException {
        if (type != null) {
            return type.parse(reader);
        }
        int start = reader.getCursor();
        int end = start + name.length();
        String text = reader.getString();
        if (text.startsWith(name, start) && (end == text.length() || text.charAt(end) == ' ')) {
            reader.setCursor(end);
            return name;
        }
        throw reader.error("Incorrect argument for command");
    }
}
