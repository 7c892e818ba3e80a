/*
 * Carries weapon HUD seat bindings through blueprint save and placement. On save, a bindable block
 * entity's tag is copied, marked, and given a list of blueprint block references, one per bound
 * seat that lies in the same dimension and inside the blueprint. After placement, marked tags have
 * each reference remapped to its placed position, and the block entity's binding is replaced by
 * seats in its new level.
 */
package com.brabefen.taov.weapons.infrastructure.sable.weaponhud;

import com.brabefen.taov.core.weaponhud.WeaponHudBinding;
import com.brabefen.taov.core.weaponhud.WeaponHudSeatRef;
import com.brabefen.taov.weapons.weaponhud.WeaponHudBindable;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.compat.BlueprintRefTags;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

final class WeaponHudBindingBlueprintMapper implements SableBlueprintBlockMapper {
    /**
     * Set only by save below; afterLoadBlockEntity ignores tags without it, so unmarked block
     * entities keep whatever binding they loaded.
     */
    private static final String MARKER = "taov_weapons:weapon_hud_binding_mapped";
    /**
     * Single-seat key, read only when the SEAT_REFS list is absent.
     */
    private static final String SEAT_REF = "taov_weapons:weapon_hud_seat_ref";
    private static final String SEAT_REFS = "taov_weapons:weapon_hud_seat_refs";
    private static final String LIST_ENTRY_REF = "ref";

    @Override
    public @Nullable CompoundTag save(final BlueprintBlockSaveContext context, final @Nullable CompoundTag defaultTag) {
        if (defaultTag == null
                || !(context.blockEntity() instanceof WeaponHudBindable source)) {
            // A null tag or a block entity that is not bindable passes through unchanged.
            return defaultTag;
        }

        // Works on a copy so the caller's default tag is not modified.
        final CompoundTag tag = defaultTag.copy();
        tag.putBoolean(MARKER, true);
        final ListTag refs = new ListTag();
        // Seats in another dimension are dropped, and so is any seat whose position has no block
        // reference in the blueprint (an empty Optional).
        source.weaponHudSeats().stream()
                .filter(seat -> context.level().dimension().equals(seat.dimension()))
                .map(seat -> context.blockRef(seat.pos()))
                .flatMap(Optional::stream)
                .map(BlueprintRefTags::write)
                .forEach(refs::add);
        tag.put(SEAT_REFS, refs);
        return tag;
    }

    @Override
    public void afterLoadBlockEntity(final BlueprintBlockPlaceContext context, final BlockEntity blockEntity, final CompoundTag loadedTag) {
        if (!(blockEntity instanceof WeaponHudBindable source)
                || !loadedTag.getBoolean(MARKER)) {
            return;
        }

        // Seat refs are built from the block entity's level, so with no level the binding is
        // cleared instead.
        if (blockEntity.getLevel() == null) {
            source.setWeaponHudBinding(WeaponHudBinding.EMPTY);
            blockEntity.setChanged();
            return;
        }

        final List<WeaponHudSeatRef> seats = new ArrayList<>();
        // A list is preferred; entries that are not compound tags are skipped, as are refs that
        // fail to read.
        if (loadedTag.contains(SEAT_REFS, Tag.TAG_LIST)) {
            final ListTag refs = loadedTag.getList(SEAT_REFS, Tag.TAG_COMPOUND);
            for (Tag value : refs) {
                if (value instanceof CompoundTag refTag) {
                    readRef(refTag)
                            .map(context::mapBlock)
                            .map(mapped -> WeaponHudSeatRef.of(blockEntity.getLevel(), mapped))
                            .ifPresent(seats::add);
                }
            }
        } else {
            BlueprintRefTags.read(loadedTag, SEAT_REF)
                    .map(context::mapBlock)
                    .map(mapped -> WeaponHudSeatRef.of(blockEntity.getLevel(), mapped))
                    .ifPresent(seats::add);
        }
        // Replaces the binding even when no seat survived, leaving a binding of zero seats.
        source.setWeaponHudBinding(WeaponHudBinding.ofSeats(seats));
        blockEntity.setChanged();
    }

    /**
     * BlueprintRefTags.read reads a ref by key from a parent tag, so each list entry is wrapped
     * under LIST_ENTRY_REF in a temporary holder.
     */
    private static Optional<BlueprintBlockRef> readRef(final CompoundTag refTag) {
        final CompoundTag holder = new CompoundTag();
        holder.put(LIST_ENTRY_REF, refTag.copy());
        return BlueprintRefTags.read(holder, LIST_ENTRY_REF);
    }
}
