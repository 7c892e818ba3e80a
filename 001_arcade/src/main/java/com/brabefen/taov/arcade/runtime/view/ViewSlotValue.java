/*
 * Pairs a value with its view data type; on construction the value is replaced by whatever the
 * data type's requireValue returns.
 */
package com.brabefen.taov.arcade.runtime.view;

import java.util.Objects;

public record ViewSlotValue<T>(
        ViewDataType<T> dataType,
        T value
) {
    public ViewSlotValue {
        Objects.requireNonNull(dataType, "dataType");
        value = dataType.requireValue(value);
    }
}
