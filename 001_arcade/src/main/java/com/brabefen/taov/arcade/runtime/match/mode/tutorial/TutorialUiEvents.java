/*
 * Declares the client UI event type that carries a TutorialNotice, with a JSON codec that stores
 * the kind by its enum name along with the message text; registerAll adds this type to a given
 * registry.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventCodec;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventType;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventTypeRegistry;

public final class TutorialUiEvents {
    public static final ClientUiEventType<TutorialNotice> NOTICE = new ClientUiEventType<>(
            TaovArcade.id("ui_event/tutorial/notice"),
            TutorialNotice.class,
            new ClientUiEventCodec<>() {
                @Override
                public JsonObject encode(TutorialNotice value) {
                    JsonObject data = new JsonObject();
                    data.addProperty("kind", value.kind().name());
                    data.addProperty("message", value.message());
                    return data;
                }

                @Override
                public TutorialNotice decode(JsonObject data) {
                    // The kind property is required, and valueOf throws for a name the enum lacks;
                    // a missing message decodes as an empty string.
                    return new TutorialNotice(
                            TutorialNotice.Kind.valueOf(data.get("kind").getAsString()),
                            data.has("message") ? data.get("message").getAsString() : ""
                    );
                }
            }
    );

    private TutorialUiEvents() {
    }

    public static void registerAll(ClientUiEventTypeRegistry registry) {
        registry.register(NOTICE);
    }
}
