// Stand-in for Minecraft's DataComponentPatch: a stack's changes to its item's components (set or removed).
package net.minecraft.core.component;

import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public record DataComponentPatch(Map<DataComponentType<?>, Optional<?>> entries) {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /** Null when the patch does not touch the type; Optional.empty() when it removes it. */
    @SuppressWarnings("unchecked")
    public <T> @Nullable Optional<? extends T> get(DataComponentType<? extends T> type) {
        return (Optional<? extends T>) entries.get(type);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }
}
