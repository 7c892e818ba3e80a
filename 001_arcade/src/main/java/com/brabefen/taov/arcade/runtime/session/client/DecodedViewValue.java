/*
 * Pairs a decoded value with its view data type; the constructor replaces the value with
 * dataType.requireValue(value), so every instance holds what requireValue returned.
 */
package com.brabefen.taov.arcade.runtime.session.client;

import com.brabefen.taov.arcade.runtime.view.ViewDataType;

import java.util.Objects;

public record DecodedViewValue<T>(ViewDataType<T> dataType, T value) {
    public DecodedViewValue {
        Objects.requireNonNull(dataType, "dataType");
        value = dataType.requireValue(value);
    }
}
