/*
 * Converts a fuze item stack into a shaolib munition fuze stack wrapped in MappedFuze. map works
 * by item type. A shaolib fuze is copied unchanged. Create Big Cannons timed fuzes become shaolib
 * timed fuzes. Delayed impact and delayed inertia fuzes become impact-delay fuzes that keep their
 * timer. Plain impact and inertia fuzes become zero-delay impact-delay fuzes. Proximity fuzes
 * become body-only proximity fuzes. Empty or unrecognised stacks give MappedFuze.EMPTY. Every
 * MappedFuze built here has initiallyTriggered false, so applyInitialState leaves the state
 * untouched for all of them.
 */
package com.brabefen.taov.weapons.air.shaolib;

import com.brabefen.shaolib.munitions.fuze.BodyOnlyProximityFuzeItem;
import com.brabefen.shaolib.munitions.fuze.FuzedMunitionState;
import com.brabefen.shaolib.munitions.fuze.ImpactDelayFuzeItem;
import com.brabefen.shaolib.munitions.fuze.MunitionFuzeItem;
import com.brabefen.shaolib.munitions.registry.MunitionsItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.NotNull;

import rbasamoyai.createbigcannons.index.CBCDataComponents;
import rbasamoyai.createbigcannons.munitions.fuzes.DelayedImpactFuzeItem;
import rbasamoyai.createbigcannons.munitions.fuzes.DelayedInertiaFuzeItem;
import rbasamoyai.createbigcannons.munitions.fuzes.ImpactFuzeItem;
import rbasamoyai.createbigcannons.munitions.fuzes.InertiaFuzeItem;
import rbasamoyai.createbigcannons.munitions.fuzes.ProximityFuzeItem;
import rbasamoyai.createbigcannons.munitions.fuzes.TimedFuzeItem;

public final class TaovShaolibFuzeMapper {
    /**
     * Used when a Create Big Cannons fuze stack has no FUZE_TIMER component. At Minecraft's usual
     * 20 ticks per second this is one second.
     */
    private static final int DEFAULT_DELAY_TICKS = 20;
    /**
     * Used when a proximity fuze has no DETONATION_DISTANCE component. 1 is also the lowest radius
     * allowed after clamping.
     */
    private static final int DEFAULT_PROXIMITY_DISTANCE = 1;

    private TaovShaolibFuzeMapper() {
    }

    public static @NotNull MappedFuze map(@NotNull ItemStack source) {
        if (source.isEmpty()) {
            return MappedFuze.EMPTY;
        }
        // This check comes before the Create Big Cannons types, so a shaolib fuze keeps its own
        // settings and is never rebuilt.
        if (source.getItem() instanceof MunitionFuzeItem) {
            return new MappedFuze(source.copy(), false, -1);
        }

        Item item = source.getItem();
        if (item instanceof TimedFuzeItem) {
            int time = source.getOrDefault(CBCDataComponents.FUZE_TIMER, DEFAULT_DELAY_TICKS);
            return timedFuze(time);
        }
        // The delayed inertia fuze maps to the same impact-delay fuze as the delayed impact fuze.
        // Only its timer value carries over.
        if (item instanceof DelayedImpactFuzeItem || item instanceof DelayedInertiaFuzeItem) {
            return new MappedFuze(impactDelay(source.getOrDefault(CBCDataComponents.FUZE_TIMER, DEFAULT_DELAY_TICKS)), false, -1);
        }
        if (item instanceof ImpactFuzeItem || item instanceof InertiaFuzeItem) {
            return new MappedFuze(impactDelay(0), false, -1);
        }

        if (item instanceof ProximityFuzeItem) {
            int distance = source.getOrDefault(CBCDataComponents.DETONATION_DISTANCE, DEFAULT_PROXIMITY_DISTANCE);
            // The int distance is widened to a double and raised to at least 1. For example, a
            // distance of 0 gives a radius of 1.0.
            return bodyOnlyProximityFuze(Math.max(1.0D, distance));
        }

        return MappedFuze.EMPTY;
    }

    public static @NotNull MappedFuze impactDelayFuze(int delayTicks) {
        return new MappedFuze(impactDelay(delayTicks), false, -1);
    }

    /**
     * This delegates straight to timedFuze, so the result is a plain timed fuze stack, not an
     * impact-delay one.
     */
    public static @NotNull MappedFuze timedImpactDelayFuze(int delayTicks) {
        return timedFuze(delayTicks);
    }

    public static @NotNull MappedFuze timedFuze(int timeTicks) {
        return new MappedFuze(timed(timeTicks), false, -1);
    }

    public static @NotNull MappedFuze bodyOnlyProximityFuze(double radius) {
        ItemStack mapped = new ItemStack((ItemLike) MunitionsItems.BODY_ONLY_PROXIMITY_FUZE.get());
        // The radius is clamped to at least 1.0, so 0.3 becomes 1.0. The arming distance is always
        // set to 0.
        BodyOnlyProximityFuzeItem.setRadius(mapped, Math.max(1.0D, radius));
        BodyOnlyProximityFuzeItem.setArmingDistance(mapped, 0.0D);
        return new MappedFuze(mapped, false, -1);
    }

    private static @NotNull ItemStack impactDelay(int delayTicks) {
        ItemStack mapped = new ItemStack((ItemLike) MunitionsItems.IMPACT_DELAY_FUZE.get());
        // Negative delays are clamped to 0, so -5 becomes a zero-tick delay.
        ImpactDelayFuzeItem.setDelayTicks(mapped, Math.max(0, delayTicks));
        return mapped;
    }

    private static @NotNull ItemStack timed(int timeTicks) {
        ItemStack mapped = new ItemStack((ItemLike) MunitionsItems.TIMED_FUZE.get());
        com.brabefen.shaolib.munitions.fuze.TimedFuzeItem.setTimeTicks(mapped, Math.max(0, timeTicks));
        return mapped;
    }

    /**
     * EMPTY and every mapper result use false and -1 for the trigger fields. Those fields only
     * matter for records built directly with initiallyTriggered true.
     */
    public record MappedFuze(ItemStack stack, boolean initiallyTriggered, int countdownTicks) {
        public static final MappedFuze EMPTY = new MappedFuze(ItemStack.EMPTY, false, -1);

        public MappedFuze {
            // Null becomes ItemStack.EMPTY, and any other stack is copied, so later changes to the
            // caller's stack do not reach the record. The accessor returns this internal copy
            // itself.
            stack = stack == null ? ItemStack.EMPTY : stack.copy();
        }

        public void applyInitialState(@NotNull FuzedMunitionState state) {
            if (!initiallyTriggered) {
                return;
            }
            state.setFuzeTriggered(true);
            // A negative countdown is stored as 0. For example, -1 makes the triggered fuze count
            // down from 0.
            state.setFuzeCountdownTicks(Math.max(0, countdownTicks));
        }
    }
}
