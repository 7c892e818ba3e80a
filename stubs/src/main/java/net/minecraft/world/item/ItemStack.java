// Stand-in for Minecraft's ItemStack: an item, a count and data components; air or a count of 0 is empty.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    /** {id, count, components:{type id: value}}; an empty stack is an error. */
    public static final Codec<ItemStack> CODEC = codec(false);
    /** Like CODEC, but an empty stack is written as {} and {} reads as EMPTY. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = codec(true);
    /** Count (0 = empty), item id, then the changed components: id, present flag, value. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC =
            StreamCodec.of(ItemStack::write, ItemStack::read);

    private final @Nullable Item item;
    private int count;
    private final PatchedDataComponentMap components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        // The component map starts empty, whereas the real stack layers its patch over the item's
        // default components, so get and has see only values set on this stack.
        this(item == null ? null : item.asItem(), count, new PatchedDataComponentMap(Map.of()));
    }

    private ItemStack(@Nullable Item item, int count, PatchedDataComponentMap components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Takes up to amount off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public int getMaxStackSize() {
        // Reads the item's default size; the real class reads the max stack size component, which
        // can override it per stack.
        return getItem().getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components.copy());
    }

    public ItemStack copyWithCount(int count) {
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    // ---- components

    public DataComponentPatch getComponentsPatch() {
        return isEmpty() ? DataComponentPatch.EMPTY : components.asPatch();
    }

    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        return components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        return components.getOrDefault(type, fallback);
    }

    public boolean has(DataComponentType<?> type) {
        return components.has(type);
    }

    public <T> @Nullable T set(DataComponentType<? super T> type, @Nullable T value) {
        return components.set(type, value);
    }

    public <T> @Nullable T remove(DataComponentType<? extends T> type) {
        return components.remove(type);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- use

    public InteractionResult useOn(UseOnContext context) {
        // Only delegates to the item; the real class also returns PASS in adventure mode unless
        // the stack may be placed on that block, and awards the item-used stat on success.
        return getItem().useOn(context);
    }

    // ---- saving

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        // The registries argument is ignored and plain NbtOps is used, unlike the real method,
        // which encodes with a registry-aware context.
        Tag encoded = CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow();
        if (prefix instanceof CompoundTag target && encoded instanceof CompoundTag values) {
            values.getAllKeys().forEach(key -> target.put(key, Objects.requireNonNull(values.get(key))));
            return target;
        }
        return encoded;
    }

    public Tag save(HolderLookup.Provider registries) {
        return save(registries, new CompoundTag());
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        // Parse errors are dropped silently here; the real method logs them.
        return CODEC.parse(NbtOps.INSTANCE, tag).result();
    }

    /** EMPTY for an empty or unreadable tag. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    private static Codec<ItemStack> codec(boolean optional) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
                if (stack.isEmpty()) {
                    return optional ? DataResult.success(ops.createMap(Map.of())) : DataResult.error(() -> "Empty ItemStack");
                }
                Map<String, T> fields = new LinkedHashMap<>();
                fields.put("id", ops.createString(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.item))));
                fields.put("count", ops.createNumeric(stack.count));
                Map<String, T> changed = new LinkedHashMap<>();
                for (var entry : stack.components.asPatch().entries().entrySet()) {
                    DataResult<T> value = encodeComponent(ops, entry.getKey(), entry.getValue());
                    ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey());
                    if (id != null && value != null) {
                        if (value.result().isEmpty()) {
                            return DataResult.error(() -> "Cannot encode component " + id + ": " + value);
                        }
                        changed.put(entry.getValue().isPresent() ? id.toString() : "!" + id, value.result().get());
                    }
                }
                if (!changed.isEmpty()) {
                    fields.put("components", ops.createMap(changed));
                }
                return DataResult.success(ops.createMap(fields));
            }

            @Override
            public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(fields -> {
                    if (optional && fields.isEmpty()) {
                        return DataResult.success(EMPTY);
                    }
                    T idValue = fields.get("id");
                    Optional<Item> item = idValue == null ? Optional.empty() : ops.getStringValue(idValue).result()
                            .map(ResourceLocation::tryParse).flatMap(BuiltInRegistries.ITEM::getOptional);
                    if (item.isEmpty() || item.get() == Items.AIR) {
                        return DataResult.error(() -> "Unknown item id " + idValue);
                    }
                    // Any count is taken, even 0 or a negative one, which gives an empty stack;
                    // the real codec only accepts counts from 1 to 99.
                    int count = fields.containsKey("count")
                            ? ops.getNumberValue(fields.get("count")).result().map(Number::intValue).orElse(1) : 1;
                    ItemStack stack = new ItemStack(item.get(), count);
                    T componentsValue = fields.get("components");
                    if (componentsValue != null) {
                        Optional<Map<String, T>> entries = ops.getMap(componentsValue).result();
                        if (entries.isEmpty()) {
                            return DataResult.error(() -> "Bad components " + componentsValue);
                        }
                        for (var entry : entries.get().entrySet()) {
                            String error = decodeComponent(ops, stack, entry.getKey(), entry.getValue());
                            if (error != null) {
                                return DataResult.error(() -> error);
                            }
                        }
                    }
                    return DataResult.success(stack);
                });
            }
        };
    }

    /** Null for a type that is not saved. */
    @SuppressWarnings("unchecked")
    private static <T> @Nullable DataResult<T> encodeComponent(DynamicOps<T> ops, DataComponentType<?> type, Optional<?> value) {
        Codec<Object> codec = (Codec<Object>) type.codec();
        if (codec == null) {
            return null;
        }
        return value.isPresent() ? codec.encodeStart(ops, value.get()) : DataResult.success(ops.createMap(Map.of()));
    }

    @SuppressWarnings("unchecked")
    private static <T> @Nullable String decodeComponent(DynamicOps<T> ops, ItemStack stack, String key, T value) {
        boolean removed = key.startsWith("!");
        ResourceLocation id = ResourceLocation.tryParse(removed ? key.substring(1) : key);
        DataComponentType<Object> type = (DataComponentType<Object>) BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
        if (type == null || type.codec() == null) {
            return "Unknown component " + key;
        }
        if (removed) {
            stack.remove(type);
            return null;
        }
        DataResult<Object> decoded = type.codec().parse(ops, value);
        if (decoded.result().isEmpty()) {
            return "Cannot decode component " + key + ": " + decoded;
        }
        stack.set(type, decoded.result().get());
        return null;
    }

    @SuppressWarnings("unchecked")
    private static void write(RegistryFriendlyByteBuf buffer, ItemStack stack) {
        buffer.writeVarInt(stack.getCount());
        if (stack.isEmpty()) {
            return;
        }
        buffer.writeResourceLocation(Objects.requireNonNull(BuiltInRegistries.ITEM.getKey(stack.item)));
        var sent = stack.components.asPatch().entries().entrySet().stream()
                .filter(entry -> entry.getKey().streamCodec() != null).toList();
        buffer.writeVarInt(sent.size());
        for (var entry : sent) {
            buffer.writeResourceLocation(Objects.requireNonNull(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey())));
            buffer.writeBoolean(entry.getValue().isPresent());
            if (entry.getValue().isPresent()) {
                ((StreamCodec<RegistryFriendlyByteBuf, Object>) entry.getKey().streamCodec()).encode(buffer, entry.getValue().get());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static ItemStack read(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count <= 0) {
            return EMPTY;
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(buffer.readResourceLocation()), count);
        for (int i = buffer.readVarInt(); i > 0; i--) {
            DataComponentType<Object> type = (DataComponentType<Object>) BuiltInRegistries.DATA_COMPONENT_TYPE.get(buffer.readResourceLocation());
            if (type == null || type.streamCodec() == null) {
                throw new IllegalStateException("Unknown synced component in item stream");
            }
            if (buffer.readBoolean()) {
                stack.set(type, ((StreamCodec<RegistryFriendlyByteBuf, Object>) type.streamCodec()).decode(buffer));
            } else {
                stack.remove(type);
            }
        }
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
