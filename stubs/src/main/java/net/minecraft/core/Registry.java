// Stand-in for Minecraft's Registry: holds what was registered, by ResourceLocation, in registration order, plus tags bound from code and from data packs.
package net.minecraft.core;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import org.jetbrains.annotations.Nullable;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();
    private final Map<TagKey<T>, Set<T>> dataTags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        if (registry.byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + registry.key.location());
        }
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public @Nullable ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    public @Nullable T get(@Nullable ResourceLocation id) {
        return byId.get(id);
    }

    public Optional<T> getOptional(@Nullable ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    /** A copy, so registering while iterating is safe. */
    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet()));
    }

    public int size() {
        return byId.size();
    }

    /** Replaces the tag's members bound from code (a stand-in mod's own tags, or a test's). */
    public void bindTag(TagKey<T> tag, Collection<? extends T> values) {
        tags.put(tag, identitySet(values));
    }

    /** Replaces every tag bound from the data packs' tag files, as a reload does; tags bound from code stay. */
    public void bindDataTags(Map<TagKey<T>, ? extends Collection<? extends T>> bound) {
        dataTags.clear();
        bound.forEach((tag, values) -> dataTags.put(tag, identitySet(values)));
    }

    /** A member bound either from code or from the data packs. */
    public boolean isInTag(TagKey<T> tag, T value) {
        return tags.getOrDefault(tag, Set.of()).contains(value) || dataTags.getOrDefault(tag, Set.of()).contains(value);
    }

    private static <T> Set<T> identitySet(Collection<? extends T> values) {
        Set<T> members = Collections.newSetFromMap(new IdentityHashMap<>());
        members.addAll(values);
        return members;
    }

    /** Over a copy, so registering while iterating is safe. */
    @Override
    public Iterator<T> iterator() {
        return List.copyOf(byId.values()).iterator();
    }
}
