// Stand-in for Synaxis' CommandRegistry: a block entity's command handlers, kept in a map by command id.
package com.brabefen.synaxis.foundation.command;

import com.brabefen.synaxis.foundation.state.StateContainer;
import com.brabefen.synaxis.foundation.state.StateKey;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;

public final class CommandRegistry {
    private final StateContainer state;
    private final Map<ResourceLocation, BiConsumer<CommandContext, Object>> handlers = new LinkedHashMap<>();

    public CommandRegistry(StateContainer state) {
        this.state = state;
    }

    @SuppressWarnings("unchecked")
    public <T> void register(CommandKey<T> key, BiConsumer<CommandContext, T> handler) {
        handlers.put(key.id(), (context, payload) -> handler.accept(context, (T) payload));
    }

    /** The command writes its payload into the state field (validated, then listeners told). */
    public <T> void registerSetField(CommandKey<T> key, StateKey<T> field) {
        register(key, (context, value) -> state.set(field, value));
    }

    /** False when no handler is registered for the key. */
    public <T> boolean execute(CommandKey<T> key, CommandContext context, T payload) {
        BiConsumer<CommandContext, Object> handler = handlers.get(key.id());
        if (handler == null) {
            return false;
        }
        handler.accept(context, payload);
        return true;
    }
}
