/*
 * Defines the view data type that carries an ActorAcousticDefinition into views, with a JSON codec
 * for it, and registers that type. Encoding writes each record field as a JSON property, resource
 * locations in their string form. Decoding reads them back and rebuilds the record, so the
 * record's own checks run on every decoded value.
 */
package com.brabefen.taov.arcade.acoustic.definition;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.view.ViewCodec;
import com.brabefen.taov.arcade.runtime.view.ViewDataType;
import com.brabefen.taov.arcade.runtime.view.ViewDataTypeRegistry;

import net.minecraft.resources.ResourceLocation;

public final class AcousticViewTypes {
    public static final ViewDataType<ActorAcousticDefinition> DEFINITION = new ViewDataType<>(
            TaovArcade.id("view/acoustic_definition"),
            ActorAcousticDefinition.class,
            new ViewCodec<>() {
                @Override
                public JsonObject encode(ActorAcousticDefinition value) {
                    JsonObject data = new JsonObject();
                    data.addProperty("schemaVersion", value.schemaVersion());
                    data.addProperty("actorId", value.actorId().value());
                    data.addProperty("levelId", value.levelId());
                    data.addProperty("handlerType", value.handlerType().toString());
                    data.addProperty("profileId", value.profileId().toString());
                    data.add("payload", value.payload());
                    return data;
                }

                // A missing field makes Gson's get return null, so the call on it throws; handler
                // or profile strings that do not parse as resource locations throw
                // IllegalArgumentException from requireId.
                @Override
                public ActorAcousticDefinition decode(JsonObject data) {
                    return new ActorAcousticDefinition(
                            data.get("schemaVersion").getAsInt(),
                            ActorId.of(data.get("actorId").getAsString()),
                            data.get("levelId").getAsString(),
                            requireId(data, "handlerType"),
                            requireId(data, "profileId"),
                            data.getAsJsonObject("payload")
                    );
                }
            }
    );

    private AcousticViewTypes() {
    }

    public static void registerAll(ViewDataTypeRegistry registry) {
        registry.register(DEFINITION);
    }

    /**
     * tryParse returns null instead of throwing on a malformed string, and that null is turned
     * into an error naming the field.
     */
    private static ResourceLocation requireId(JsonObject data, String field) {
        ResourceLocation id = ResourceLocation.tryParse(data.get(field).getAsString());
        if (id == null) {
            throw new IllegalArgumentException("invalid resource location in " + field);
        }
        return id;
    }
}
