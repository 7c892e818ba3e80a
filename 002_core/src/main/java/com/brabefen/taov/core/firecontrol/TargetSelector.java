/*
 * Composable predicates over a TargetSelectionContext. All, Any and Not combine other selectors,
 * while Label, Relation and Distance each test one field of the context. A tree is built by hand
 * or by parsing, and matches evaluates it recursively down to the leaves.
 */
package com.brabefen.taov.core.firecontrol;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public sealed interface TargetSelector permits
    TargetSelector.All,
    TargetSelector.Any,
    TargetSelector.Not,
    TargetSelector.Label,
    TargetSelector.Relation,
    TargetSelector.Distance
{
    boolean matches(@NotNull TargetSelectionContext context);

    /**
     * An All with no terms matches every context, because allMatch on an empty stream is true.
     */
    record All(@NotNull List<TargetSelector> terms) implements TargetSelector {
        public All {
            terms = sanitize(terms);
        }

        @Override
        public boolean matches(@NotNull TargetSelectionContext context) {
            return terms.stream().allMatch(term -> term.matches(context));
        }
    }

    /**
     * An Any with no terms matches nothing. With terms, anyMatch stops at the first term that
     * matches.
     */
    record Any(@NotNull List<TargetSelector> terms) implements TargetSelector {
        public Any {
            terms = sanitize(terms);
        }

        @Override
        public boolean matches(@NotNull TargetSelectionContext context) {
            return terms.stream().anyMatch(term -> term.matches(context));
        }
    }

    record Not(@NotNull TargetSelector term) implements TargetSelector {
        public Not {
            term = Objects.requireNonNull(term, "term");
        }

        @Override
        public boolean matches(@NotNull TargetSelectionContext context) {
            return !term.matches(context);
        }
    }

    record Label(@NotNull TargetLabel label) implements TargetSelector {
        public Label {
            label = Objects.requireNonNull(label, "label");
        }

        public Label(@NotNull ResourceLocation id) {
            this(new TargetLabel(id));
        }

        @Override
        public boolean matches(@NotNull TargetSelectionContext context) {
            return context.labels().contains(label);
        }
    }

    record Relation(@NotNull TargetRelation expected) implements TargetSelector {
        public Relation {
            expected = Objects.requireNonNull(expected, "expected");
        }

        @Override
        public boolean matches(@NotNull TargetSelectionContext context) {
            return context.relation() == expected;
        }
    }

    /**
     * Bounds are clamped so that min is at least 0 and max is at least min. For example,
     * Distance(5, 2) becomes 5..5 and Distance(-3, 10) becomes 0..10.
     */
    record Distance(double minInclusive, double maxInclusive) implements TargetSelector {
        public Distance {
            minInclusive = Math.max(0.0, minInclusive);
            maxInclusive = Math.max(minInclusive, maxInclusive);
        }

        @Override
        public boolean matches(@NotNull TargetSelectionContext context) {
            // Both ends are inclusive. An infinite context distance passes only when maxInclusive
            // is itself infinite.
            return context.distance() >= minInclusive && context.distance() <= maxInclusive;
        }
    }

    /**
     * A null list becomes empty and null terms are dropped, so every composite holds an
     * unmodifiable list with no null entries.
     */
    private static @NotNull List<TargetSelector> sanitize(List<TargetSelector> terms) {
        return terms == null
            ? List.of()
            : terms.stream().filter(Objects::nonNull).toList();
    }
}
