/*
 * Converts a typed view value to and from a Gson JsonObject.
 */
package com.brabefen.taov.arcade.runtime.view;

import com.google.gson.JsonObject;

public interface ViewCodec<T> {
    JsonObject encode(T value);

    T decode(JsonObject data);
}
