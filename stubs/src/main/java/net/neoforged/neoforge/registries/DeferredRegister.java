// Stand-in for NeoForge's DeferredRegister: entries queued by name, created and put into the matching BuiltInRegistries registry when the start posts RegisterEvent (one per registry, on each mod bus; see below).
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

/**
 * The start posts, on every mod bus, one {@link RegisterEvent} per registry of
 * {@code BuiltInRegistries.REGISTRY}, in that registry's order (as BuiltInRegistries declares them:
 * block before item and block entity type, since those read blocks), after constructing the mods and before any other
 * mod-bus event:
 * {@code for (ResourceLocation id : List.copyOf(BuiltInRegistries.REGISTRY.keySet())) postToMods(new RegisterEvent(BuiltInRegistries.REGISTRY.get(id)));}.
 * register(IEventBus) adds a listener for it; on the event for this register's registry the
 * suppliers run in registration order and their values go into that registry under
 * namespace:name. create() adds a registry the root registry lacks (e.g. a mod's own), so the
 * start's loop reaches it too.
 */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
        registry(registryKey);
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    /** The live registry of that key, added to BuiltInRegistries.REGISTRY when missing. */
    @SuppressWarnings("unchecked")
    static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> registryKey) {
        Registry<T> registry = (Registry<T>) BuiltInRegistries.REGISTRY.get(registryKey.location());
        return registry != null ? registry
                : Registry.register(BuiltInRegistries.REGISTRY, registryKey.location(), new Registry<T>(registryKey));
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        DeferredHolder<T, I> holder = DeferredHolder.create(registryKey, ResourceLocation.fromNamespaceAndPath(namespace, name));
        if (entries.putIfAbsent(holder, supplier) != null) {
            throw new IllegalArgumentException("Duplicate registration " + name);
        }
        return holder;
    }

    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    private void addEntries(RegisterEvent event) {
        if (event.getRegistryKey().equals(registryKey)) {
            entries.forEach((holder, supplier) -> event.register(registryKey, holder.getId(), supplier));
        }
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() {
        return registryKey;
    }

    public String getNamespace() {
        return namespace;
    }
}
