// Stand-in for Minecraft's BlockState: a block plus its property values; states are shared per definition.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    /** {Name:"ns:block", Properties:{name:"value"}}; missing properties take the default state's values. */
    public static final Codec<BlockState> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState state) {
            Map<String, T> fields = new LinkedHashMap<>();
            fields.put("Name", ops.createString(String.valueOf(BuiltInRegistries.BLOCK.getKey(state.owner))));
            if (!state.values.isEmpty()) {
                Map<String, T> properties = new LinkedHashMap<>();
                state.values.forEach((property, value) -> properties.put(property.getName(), ops.createString(name(property, value))));
                fields.put("Properties", ops.createMap(properties));
            }
            return DataResult.success(ops.createMap(fields));
        }

        @Override
        public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(fields -> {
                T name = fields.get("Name");
                Block block = name == null ? null
                        : ops.getStringValue(name).result().map(ResourceLocation::tryParse).map(BuiltInRegistries.BLOCK::get).orElse(null);
                if (block == null) {
                    return DataResult.error(() -> "Unknown block " + name);
                }
                BlockState state = block.defaultBlockState();
                Map<String, T> properties = fields.containsKey("Properties")
                        ? ops.getMap(fields.get("Properties")).result().orElse(Map.of()) : Map.of();
                for (Property<?> property : block.getStateDefinition().getProperties()) {
                    T value = properties.get(property.getName());
                    if (value != null) {
                        String text = ops.getStringValue(value).result().orElse("");
                        BlockState current = state;
                        state = property.getValue(text).map(parsed -> current.with(property, parsed)).orElse(state);
                    }
                }
                return DataResult.success(state);
            });
        }
    };

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    /** Tag membership comes from the block registry's bound tags. */
    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.isInTag(tag, owner);
    }

    public boolean isAir() {
        // Only the plain air block counts as air in this stub, while Minecraft also counts cave
        // air and void air through their properties' air flag.
        return owner == Blocks.AIR;
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        // A value outside the property's possible values still gives a state here, while Minecraft
        // throws IllegalArgumentException for a value that is not allowed.
        return owner.getStateDefinition().get(changed);
    }

    /** Moves the property to its next possible value, wrapping around. */
    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        List<T> possible = property.getPossibleValues();
        return setValue(property, possible.get((possible.indexOf(getValue(property)) + 1) % possible.size()));
    }

    public boolean is(TagKey<Block> tag, java.util.function.Predicate<BlockState> predicate) {
        return is(tag) && predicate.test(this);
    }

    public RenderShape getRenderShape() {
        return owner.getRenderShape(this);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return owner.getShape(this, level, pos);
    }

    /** Blocks collide with their outline shape. */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return owner.getCollisionShape(this, level, pos);
    }

    /** The block's hardness; -1 for unbreakable. */
    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return owner.properties().destroyTime();
    }

    public java.util.Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public List<ItemStack> getDrops(LootParams.Builder params) {
        return owner.getDrops(this, params);
    }

    public float getExplosionResistance() {
        return owner.getExplosionResistance();
    }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighborBlock, neighborPos, movedByPiston);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        owner.onRemove(this, level, pos, newState, movedByPiston);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property property, Comparable value) {
        return property.getName(value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private BlockState with(Property property, Comparable value) {
        return setValue(property, value);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String toString() {
        String id = String.valueOf(owner);
        if (values.isEmpty()) {
            return id;
        }
        return id + values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + ((Property) e.getKey()).getName(e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }
}
