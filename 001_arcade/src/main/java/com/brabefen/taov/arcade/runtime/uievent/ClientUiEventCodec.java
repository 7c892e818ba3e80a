/*
 * Converts a typed UI event payload to and from a Gson JsonObject.
 */
package com.brabefen.taov.arcade.runtime.uievent;

import com.google.gson.JsonObject;

public interface ClientUiEventCodec<T> {
    JsonObject encode(T payload);

    T decode(JsonObject payload);
}
