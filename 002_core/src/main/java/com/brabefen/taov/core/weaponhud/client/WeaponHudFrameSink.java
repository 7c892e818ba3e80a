/*
 * Per-frame collector for the heat rings and weapon cards that executors contribute. The runtime
 * creates one per render pass and draws its lists after all contributions are in. Inputs are
 * normalised as they are added. Readers get lists ordered by descending priority, with ties broken
 * by the stable id string, so the output order doesn't depend on which executor contributed first.
 */
package com.brabefen.taov.core.weaponhud.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public final class WeaponHudFrameSink {

    private final ArrayList<HeatRing> heatRings = new ArrayList<>();
    private final ArrayList<WeaponCard> cards = new ArrayList<>();

    public void heat(@NotNull ResourceLocation stableId, int priority, float progress, float pulse) {
        // Non-finite or near-zero progress adds no ring. For example, 0.0005 is dropped, while 1.7
        // is clamped to 1.
        if (!Float.isFinite(progress) || progress <= 0.001F) return;
        heatRings.add(new HeatRing(
                stableId,
                priority,
                Math.clamp(progress, 0F, 1F),
                Math.clamp(pulse, 0F, 1F)
        ));
    }

    public void card(
            @NotNull ResourceLocation stableId,
            int priority,
            @NotNull ItemStack icon,
            int count,
            float cooldownRemaining
    ) {
        // The icon is copied, so later changes to the caller's stack don't alter the drawn card. A
        // negative count becomes 0.
        cards.add(new WeaponCard(
                stableId,
                priority,
                icon.copy(),
                Math.max(0, count),
                Math.clamp(cooldownRemaining, 0F, 1F)
        ));
    }

    public @NotNull List<HeatRing> heatRings() {
        return sorted(heatRings);
    }

    public @NotNull List<WeaponCard> cards() {
        return sorted(cards);
    }

    /**
     * Returns a new unmodifiable list and leaves the insertion-ordered backing list untouched.
     */
    private static <T extends Contribution> List<T> sorted(List<T> values) {
        return values.stream()
                .sorted(Comparator
                        .comparingInt(Contribution::priority).reversed()
                        .thenComparing(value -> value.stableId().toString()))
                .toList();
    }

    public interface Contribution {

        ResourceLocation stableId();

        int priority();
    }

    public record HeatRing(
            ResourceLocation stableId,
            int priority,
            float progress,
            float pulse
    ) implements Contribution {
    }

    public record WeaponCard(
            ResourceLocation stableId,
            int priority,
            ItemStack icon,
            int count,
            float cooldownRemaining
    ) implements Contribution {
    }
}
