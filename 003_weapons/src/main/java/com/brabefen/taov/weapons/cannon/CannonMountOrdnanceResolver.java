/*
 * Builds a read-only snapshot of what a mounted cannon contraption holds and where it is in its
 * firing or reload cycle, for autocannon, big-cannon and dual-cannon contraptions. resolve picks a
 * path by contraption type. The autocannon path reads the breech's input buffer and magazine. The
 * big and dual paths walk barrel blocks from the start position along the initial orientation,
 * collecting assembled projectile blocks. Each path pairs the loaded slots and an optional next
 * shot with a CannonCycleView of remaining ticks, total ticks and the current game tick. Only the
 * dual path uses the caller's remembered cycle total, because its breech exposes just the
 * remaining cooldown.
 */
package com.brabefen.taov.weapons.cannon;

import com.cainiao1053.cbcmoreshells.cannon_control.contraption.MountedDualCannonContraption;
import com.cainiao1053.cbcmoreshells.cannons.dual_cannon.IDualCannonBlockEntity;
import com.cainiao1053.cbcmoreshells.cannons.dual_cannon.breeches.quick_firing_breech.DualCannonQuickfiringBreechBlockEntity;
import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.DualCannonProjectileBlock;
import com.brabefen.taov.core.cannon.mount.CannonAmmoSlot;
import com.brabefen.taov.core.cannon.mount.CannonCycleKind;
import com.brabefen.taov.core.cannon.mount.CannonCycleView;
import com.brabefen.taov.core.cannon.mount.CannonMountOrdnanceView;
import com.brabefen.taov.weapons.mixin.AbstractAutocannonBreechBlockEntityAccessor;
import com.brabefen.taov.weapons.mixin.QuickfiringBreechBlockEntityAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.NotNull;

import rbasamoyai.createbigcannons.cannon_control.contraption.MountedAutocannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.autocannon.breech.AbstractAutocannonBreechBlockEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.IBigCannonBlockEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.breeches.quickfiring_breech.QuickfiringBreechBlockEntity;
import rbasamoyai.createbigcannons.config.CBCConfigs;
import rbasamoyai.createbigcannons.index.CBCDataComponents;
import rbasamoyai.createbigcannons.munitions.autocannon.ammo_container.AutocannonAmmoContainerItem;
import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock;

public final class CannonMountOrdnanceResolver {
    private CannonMountOrdnanceResolver() {
    }

    /**
     * A null level, entity or contraption, or an unrecognised contraption type, yields an empty
     * view stamped with the tick. rememberedCycleTotal is passed on only for dual cannons.
     */
    public static @NotNull CannonMountOrdnanceView resolve(
            final Level level,
            final PitchOrientedContraptionEntity contraptionEntity,
            final int rememberedCycleTotal
    ) {
        // The tick is read before the null checks so an empty view still carries the game time;
        // with no level it falls back to 0.
        final long tick = level == null ? 0L : level.getGameTime();
        if (level == null || contraptionEntity == null || contraptionEntity.getContraption() == null)
            return CannonMountOrdnanceView.empty(tick);

        if (contraptionEntity.getContraption() instanceof MountedAutocannonContraption cannon)
            return autocannon(level, cannon, tick);

        if (contraptionEntity.getContraption() instanceof MountedBigCannonContraption cannon)
            return bigCannon(level, cannon, tick);

        if (contraptionEntity.getContraption() instanceof MountedDualCannonContraption cannon)
            return dualCannon(level, cannon, tick, rememberedCycleTotal);

        return CannonMountOrdnanceView.empty(tick);
    }

    private static @NotNull CannonMountOrdnanceView autocannon(
            final Level level,
            final MountedAutocannonContraption cannon,
            final long tick
    ) {
        // The autocannon breech must sit at the contraption's start position; any other block
        // entity there gives an empty view rather than a guess.
        if (!(cannon.presentBlockEntities.get(cannon.getStartPos()) instanceof AbstractAutocannonBreechBlockEntity breech))
            return CannonMountOrdnanceView.empty(tick);

        // The front of the input buffer is what fires next; only when it is absent or empty is the
        // magazine consulted, through peekMagazine.
        ItemStack next = breech.getInputBuffer().peek();
        if (next == null || next.isEmpty())
            next = peekMagazine(breech.getMagazine());

        // The count sums rounds queued in the input buffer and all rounds in the magazine, so it
        // reports the whole supply rather than the next stack's own size.
        final int ammoCount = breech.getInputBuffer().size()
                + AutocannonAmmoContainerItem.getTotalAmmoCount(breech.getMagazine());
        final int remaining = ((AbstractAutocannonBreechBlockEntityAccessor) breech).taov$getFiringCooldown();
        final int actualRate = breech.getActualFireRate();
        // Converts the fire rate into ticks per shot by integer division, with a floor of 1. For
        // example, 600 gives 2, 500 gives 2 (2.4 truncated), and 2000 gives 0, which is raised to
        // 1. A rate of zero or less gives a total of 0.
        final int total = actualRate <= 0 ? 0 : Math.max(1, 1_200 / actualRate);
        // The autocannon path only ever reports FIRE_COOLDOWN or READY, even when total is 0.
        final CannonCycleKind kind = remaining > 0
                ? CannonCycleKind.FIRE_COOLDOWN
                : CannonCycleKind.READY;
        // The next-shot slot carries the combined ammo count from above, not the stack's own
        // count.
        final java.util.Optional<CannonAmmoSlot> nextShot = next != null && !next.isEmpty()
                ? java.util.Optional.of(new CannonAmmoSlot(next, ammoCount))
                : java.util.Optional.empty();

        // loaded holds at most the single next shot, and is empty when nothing is queued.
        final List<CannonAmmoSlot> loaded = nextShot.map(java.util.List::of).orElseGet(List::of);
        return new CannonMountOrdnanceView(
                loaded,
                nextShot,
                new CannonCycleView(kind, remaining, total, tick)
        );
    }

    /**
     * Predicts which of the magazine's two stacks, main or tracer, supplies the next round,
     * reading the item's data without changing it.
     */
    private static @NotNull ItemStack peekMagazine(final ItemStack magazine) {
        if (magazine.isEmpty())
            return ItemStack.EMPTY;

        final ItemStack main = AutocannonAmmoContainerItem.getMainAmmoStack(magazine);
        final ItemStack tracer = AutocannonAmmoContainerItem.getTracerAmmoStack(magazine);
        // Rounds left across both stacks; with none left the magazine is treated as empty.
        final int total = main.getCount() + tracer.getCount();
        if (total <= 0)
            return ItemStack.EMPTY;

        final boolean useTracer;
        // Creative containers pick the tracer when CURRENT_INDEX is 0. A missing index defaults to
        // 0 and a negative one is clamped to 0, so both also pick the tracer.
        if (magazine.getItem() instanceof AutocannonAmmoContainerItem item && item.isCreative()) {
            final int current = Math.max(magazine.getOrDefault(CBCDataComponents.CURRENT_INDEX, 0), 0);
            useTracer = current == 0;
        } else {
            // Other containers pick the tracer on every (spacing + 1)th remaining round. With
            // spacing 4 and 10 rounds left, 10 % 5 == 0 picks the tracer; with 9 left it picks
            // main.
            final int spacing = AutocannonAmmoContainerItem.getTracerSpacing(magazine);
            useTracer = total % (spacing + 1) == 0;
        }

        // If the chosen stack is empty, the other one is used, so a magazine holding only one kind
        // still reports that kind.
        ItemStack selected = useTracer && !tracer.isEmpty() ? tracer : main;
        if (selected.isEmpty())
            selected = tracer;
        return selected;
    }

    /**
     * Reports the projectile found in the barrel and, for quickfiring breeches only, the loading
     * cooldown.
     */
    private static @NotNull CannonMountOrdnanceView bigCannon(
            final Level level,
            final MountedBigCannonContraption cannon,
            final long tick
    ) {
        final List<CannonAmmoSlot> loaded = scanBigProjectiles(level, cannon);
        // The breech is one block behind the start position, opposite the initial orientation.
        final BlockPos breechPos = cannon.getStartPos().relative(cannon.initialOrientation().getOpposite());

        // Breeches that are not quickfiring leave both values at 0, which makes the kind UNKNOWN
        // below.
        int remaining = 0;
        int total = 0;
        if (cannon.presentBlockEntities.get(breechPos) instanceof QuickfiringBreechBlockEntity breech) {
            remaining = ((QuickfiringBreechBlockEntityAccessor) breech).taov$getLoadingCooldown();
            // The total comes from the server config's loading cooldown, so it is the same for
            // every quickfiring big cannon.
            total = CBCConfigs.server().cannons.quickfiringBreechLoadingCooldown.get();
        }

        final CannonCycleKind kind = total <= 0
                ? CannonCycleKind.UNKNOWN
                : remaining > 0 ? CannonCycleKind.RELOAD_COOLDOWN : CannonCycleKind.READY;
        // scanBigProjectiles returns at most one slot, so the next shot is that slot or empty.
        final java.util.Optional<CannonAmmoSlot> next = loaded.stream().findFirst();

        return new CannonMountOrdnanceView(
                loaded,
                next,
                new CannonCycleView(
                        kind,
                        remaining,
                        total,
                        tick
                )
        );
    }

    /**
     * Walks from the start position along the orientation while each block entity is a big-cannon
     * block. Leading blocks with no projectile are skipped, but once projectile parts have been
     * collected, a non-projectile block ends the walk. Parts accumulate until the projectile block
     * reports them complete. The extracted item of the first part is then recorded and the walk
     * stops, so an incomplete projectile at the barrel's end yields nothing.
     */
    private static @NotNull List<CannonAmmoSlot> scanBigProjectiles(
            final Level level,
            final MountedBigCannonContraption cannon
    ) {
        final ArrayList<CannonAmmoSlot> result = new ArrayList<>(1);
        final ArrayList<StructureTemplate.StructureBlockInfo> parts = new ArrayList<>();
        final Direction direction = cannon.initialOrientation();

        for (BlockPos current = cannon.getStartPos();
             cannon.presentBlockEntities.get(current) instanceof IBigCannonBlockEntity cannonBlock;
             current = current.relative(direction)) {
            final StructureTemplate.StructureBlockInfo contained = cannonBlock.cannonBehavior().block();
            if (!(contained.state().getBlock() instanceof ProjectileBlock<?> projectileBlock)) {
                if (!parts.isEmpty())
                    break;
                continue;
            }

            parts.add(contained);
            if (!projectileBlock.isComplete(parts, direction))
                continue;

            // slot drops an empty extracted item, so even a complete projectile can leave the
            // result empty.
            slot(projectileBlock.getExtractedItem(parts.getFirst(), level.registryAccess())).ifPresent(result::add);
            break;
        }

        return List.copyOf(result);
    }

    /**
     * The remaining ticks come from a dual quickfiring breech behind the start position, or stay 0
     * if none is there.
     */
    private static @NotNull CannonMountOrdnanceView dualCannon(
            final Level level,
            final MountedDualCannonContraption cannon,
            final long tick,
            final int rememberedCycleTotal
    ) {
        final List<CannonAmmoSlot> loaded = scanDualProjectiles(level, cannon);
        final BlockPos breechPos = cannon.getStartPos().relative(cannon.initialOrientation().getOpposite());
        int remaining = 0;
        if (cannon.presentBlockEntities.get(breechPos) instanceof DualCannonQuickfiringBreechBlockEntity breech)
            remaining = breech.getBreechCooldown();

        // Taking the larger of remaining and remembered keeps a total once the cooldown has run
        // out. Remaining 0 with remembered 40 gives total 40 and READY. Remaining 15 with
        // remembered 0 gives total 15 and RELOAD_COOLDOWN. Both 0 gives UNKNOWN.
        final int total = Math.max(remaining, rememberedCycleTotal);
        final CannonCycleKind kind = remaining > 0
                ? CannonCycleKind.RELOAD_COOLDOWN
                : total > 0
                        ? CannonCycleKind.READY
                        : CannonCycleKind.UNKNOWN;

        // The next shot is the first loaded projectile, with its count replaced by the number of
        // projectiles found (0 to 2).
        return new CannonMountOrdnanceView(
                loaded,
                loaded.stream().findFirst().map(slot -> new CannonAmmoSlot(slot.stack(), loaded.size())),
                new CannonCycleView(kind, remaining, total, tick)
        );
    }

    /**
     * Walks the barrel like scanBigProjectiles, but clears the collected parts after each complete
     * projectile and keeps going, stopping at two results or where the dual-cannon blocks end. A
     * non-projectile block stops the walk only while parts are pending; gaps before the first
     * projectile or between whole ones are skipped.
     */
    private static @NotNull List<CannonAmmoSlot> scanDualProjectiles(
            final Level level,
            final MountedDualCannonContraption cannon
    ) {
        final ArrayList<CannonAmmoSlot> result = new ArrayList<>(2);
        final ArrayList<StructureTemplate.StructureBlockInfo> parts = new ArrayList<>();
        final Direction direction = cannon.initialOrientation();

        for (BlockPos current = cannon.getStartPos();
             result.size() < 2
                     && cannon.presentBlockEntities.get(current) instanceof IDualCannonBlockEntity cannonBlock;
             current = current.relative(direction)) {
            final StructureTemplate.StructureBlockInfo contained = cannonBlock.cannonBehavior().block();
            if (!(contained.state().getBlock() instanceof DualCannonProjectileBlock<?> projectileBlock)) {
                if (!parts.isEmpty())
                    break;
                continue;
            }

            parts.add(contained);
            if (projectileBlock.isComplete(parts, direction)) {
                slot(projectileBlock.getExtractedItem(parts.getFirst(), level.registryAccess())).ifPresent(result::add);
                parts.clear();
            }
        }

        return List.copyOf(result);
    }

    /**
     * Wraps a non-empty stack in a slot; a null or empty stack gives an empty Optional.
     */
    private static @NotNull java.util.Optional<CannonAmmoSlot> slot(final ItemStack stack) {
        return stack == null || stack.isEmpty()
                ? java.util.Optional.empty()
                : java.util.Optional.of(new CannonAmmoSlot(stack));
    }
}
