// Stand-in for Synaxis' LdLibUiBehaviors: ready-made screen behaviours.
package com.brabefen.synaxis.foundation.ui.ldlib;

import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.ui.UiSchema;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class LdLibUiBehaviors {
    private LdLibUiBehaviors() {
    }

    /** Shows the elements with the given ids only while the field's value passes the test. */
    public static <T> UiSchema.Behavior showWhen(StateKey<T> key, Predicate<? super T> visibleWhen, String... elementIds) {
        List<String> ids = List.of(elementIds);
        return (state, visibility) -> state.listen(key, value -> {
            boolean visible = visibleWhen.test(value);
            ids.stream().map(visibility::get).filter(Objects::nonNull)
                .forEach((Consumer<Boolean> show) -> show.accept(visible));
        }, true);
    }
}
