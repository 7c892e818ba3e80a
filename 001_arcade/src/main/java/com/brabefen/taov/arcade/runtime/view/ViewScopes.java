/*
 * Holds an immutable set of view scope ids and supports set operations on it. Each operation
 * builds a new instance, and any empty result is the one shared EMPTY instance, because every path
 * goes through of(). Equality and hash code depend only on the contained ids, not on how the set
 * was built.
 */
package com.brabefen.taov.arcade.runtime.view;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class ViewScopes {
    private static final ViewScopes EMPTY = new ViewScopes(Set.of());

    private final Set<ViewScopeId> values;

    private ViewScopes(Set<ViewScopeId> values) {
        // Set.copyOf makes the stored set immutable and rejects nulls, but it drops the insertion
        // order of the LinkedHashSet passed in.
        this.values = Set.copyOf(values);
    }

    public static ViewScopes empty() {
        return EMPTY;
    }

    public static ViewScopes of(ViewScopeId... scopes) {
        // A null or zero-length array yields the shared empty instance rather than a new one.
        if (scopes == null || scopes.length == 0) {
            return empty();
        }
        return of(List.of(scopes));
    }

    public static ViewScopes of(Collection<ViewScopeId> scopes) {
        if (scopes == null || scopes.isEmpty()) {
            return empty();
        }
        LinkedHashSet<ViewScopeId> values = new LinkedHashSet<>();
        // Null entries throw, and duplicate ids collapse to one.
        scopes.forEach(scope -> values.add(Objects.requireNonNull(scope, "scope")));
        return new ViewScopes(values);
    }

    public Set<ViewScopeId> values() {
        // The returned set is immutable, so callers cannot change these scopes through it.
        return values;
    }

    public boolean contains(ViewScopeId scope) {
        return values.contains(Objects.requireNonNull(scope, "scope"));
    }

    /**
     * Adding a scope that is already present yields an equal set.
     */
    public ViewScopes with(ViewScopeId scope) {
        LinkedHashSet<ViewScopeId> values = new LinkedHashSet<>(this.values);
        values.add(Objects.requireNonNull(scope, "scope"));
        return of(values);
    }

    public ViewScopes without(ViewScopeId scope) {
        LinkedHashSet<ViewScopeId> values = new LinkedHashSet<>(this.values);
        values.remove(Objects.requireNonNull(scope, "scope"));
        return of(values);
    }

    /**
     * Keeps only the ids present in both sets; for example, {CORE, ARENA} intersected with {ARENA,
     * ACTORS} gives {ARENA}.
     */
    public ViewScopes intersect(ViewScopes other) {
        Objects.requireNonNull(other, "other");
        LinkedHashSet<ViewScopeId> values = new LinkedHashSet<>(this.values);
        values.retainAll(other.values);
        return of(values);
    }

    /**
     * Combines both sets; for example, {CORE} united with {ARENA} gives {CORE, ARENA}.
     */
    public ViewScopes union(ViewScopes other) {
        Objects.requireNonNull(other, "other");
        LinkedHashSet<ViewScopeId> values = new LinkedHashSet<>(this.values);
        values.addAll(other.values);
        return of(values);
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || other instanceof ViewScopes scopes
                && values.equals(scopes.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
