/*
 * Makes the scope's block item carry a provider binding that must be set before the scope can be
 * placed. Sneak-using the item on a block records that block's physics body, or the dimension's
 * ground body when there is none, plus the clicked position and face. The binding goes into the
 * stack's block entity data, inside a "synaxis_state" compound under "fields", keyed by the scope
 * entity's PROVIDER id. Placement reads it back through readBinding and refuses if it is absent or
 * belongs to another dimension.
 */
package com.brabefen.taov.weapons.content.scope;

import com.mojang.serialization.DynamicOps;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.NotNull;

public final class ScopeBlockItem extends BlockItem {
    private static final String VERSION_TAG = "version";
    private static final String FIELDS_TAG = "fields";

    public ScopeBlockItem(@NotNull Block block, @NotNull Item.Properties properties) {
        // The stack size is forced to one, so each item holds a single binding.
        super(block, properties.stacksTo(1));
    }

    @Override
    public @NotNull InteractionResult useOn(@NotNull UseOnContext context) {
        // A plain use without sneaking places the block as usual.
        if (!context.isSecondaryUseActive()) {
            return super.useOn(context);
        }
        // The client only reports success; the stack is changed only on the server.
        if (context.getLevel().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Blocks that are not part of a physics body bind to the ground body of the current
        // dimension.
        BodyId bodyId = SynaxisPhysics.bodyAt(level, pos)
            .orElseGet(() -> BodyId.ground(level.dimension()));
        ScopeProviderBinding binding = new ScopeProviderBinding(bodyId, pos, context.getClickedFace());
        // If the binding cannot be encoded, the stack is left untouched and the use fails.
        if (!writeBinding(context.getItemInHand(), binding)) {
            return InteractionResult.FAIL;
        }
        // The player can be null, so the action-bar message is skipped in that case.
        if (context.getPlayer() != null) {
            context.getPlayer().displayClientMessage(
                TaovWeapons.UI_TEXT.text("scope.message.provider_bound", pos.getX(), pos.getY(), pos.getZ()),
                true
            );
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public @NotNull InteractionResult place(@NotNull BlockPlaceContext context) {
        Optional<ScopeProviderBinding> binding = readBinding(context.getItemInHand());
        // A missing binding and a binding from another dimension block placement with different
        // messages. The message is sent only on the server so it is not shown twice, while both
        // sides return FAIL.
        if (binding.isEmpty() || !binding.get().belongsTo(context.getLevel())) {
            if (!context.getLevel().isClientSide() && context.getPlayer() != null) {
                context.getPlayer().displayClientMessage(
                    TaovWeapons.UI_TEXT.text(binding.isEmpty()
                        ? "scope.message.provider_required"
                        : "scope.message.provider_wrong_dimension"),
                    true
                );
            }
            return InteractionResult.FAIL;
        }
        return super.place(context);
    }

    public static @NotNull Optional<ScopeProviderBinding> readBinding(@NotNull ItemStack stack) {
        // copyTag gives a working copy. getCompound returns an empty compound for a missing key,
        // so a stack without data ends at encoded == null.
        CompoundTag blockEntityData = stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag();
        CompoundTag root = blockEntityData.getCompound("synaxis_state");
        CompoundTag fields = root.getCompound(FIELDS_TAG);
        Tag encoded = fields.get(ScopeBlockEntity.PROVIDER.id().toString());
        if (encoded == null) {
            return Optional.empty();
        }
        // Decode errors give an empty Optional, which is treated the same as an unbound item.
        return ScopeProviderBinding.CODEC.parse(NbtOps.INSTANCE, encoded).result();
    }

    private static boolean writeBinding(@NotNull ItemStack stack, @NotNull ScopeProviderBinding binding) {
        DynamicOps<Tag> ops = NbtOps.INSTANCE;
        Tag encoded = ScopeProviderBinding.CODEC.encodeStart(ops, binding).result().orElse(null);
        if (encoded == null) {
            return false;
        }
        // Each nested compound is written back explicitly, because getCompound on a missing key
        // returns a detached empty compound.
        CompoundTag blockEntityData = stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag();
        CompoundTag root = blockEntityData.getCompound("synaxis_state");
        CompoundTag fields = root.getCompound(FIELDS_TAG);
        fields.put(ScopeBlockEntity.PROVIDER.id().toString(), encoded);
        root.putInt(VERSION_TAG, 1);
        root.put(FIELDS_TAG, fields);
        blockEntityData.put("synaxis_state", root);
        // Writes the scope block entity type into the data, so the stored tag names the type it
        // belongs to.
        BlockEntity.addEntityType(blockEntityData, TaovWeaponBlockEntities.SCOPE.get());
        // Replaces the whole component with the updated copy; earlier values in other fields are
        // kept.
        stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(blockEntityData));
        return true;
    }
}
