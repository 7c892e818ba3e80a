/*
 * Declares the JSON codecs for the two TDM view data types, client stage and boundary status, and
 * registerAll adds both to a ViewDataTypeRegistry. Keys here are camelCase, unlike the snake_case
 * UI event payloads.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.view.ViewCodec;
import com.brabefen.taov.arcade.runtime.view.ViewDataType;
import com.brabefen.taov.arcade.runtime.view.ViewDataTypeRegistry;

public final class TdmViewTypes {
    public static final ViewDataType<TdmClientStateView> CLIENT_STATE = new ViewDataType<>(
            TaovArcade.id("view/tdm/client_state"),
            TdmClientStateView.class,
            new ViewCodec<>() {
                @Override
                public JsonObject encode(TdmClientStateView value) {
                    JsonObject data = new JsonObject();
                    data.addProperty("stage", value.stage().name());
                    return data;
                }

                @Override
                public TdmClientStateView decode(JsonObject data) {
                    // stage travels as the TdmClientStage constant name, and an unknown name
                    // throws IllegalArgumentException from valueOf.
                    return new TdmClientStateView(TdmClientStage.valueOf(data.get("stage").getAsString()));
                }
            }
    );

    public static final ViewDataType<TdmBoundaryStatusView> BOUNDARY_STATUS = new ViewDataType<>(
            TaovArcade.id("view/tdm/boundary_status"),
            TdmBoundaryStatusView.class,
            new ViewCodec<>() {
                @Override
                public JsonObject encode(TdmBoundaryStatusView value) {
                    JsonObject data = new JsonObject();
                    data.addProperty("remainingGraceTicks", value.remainingGraceTicks());
                    data.addProperty("maxGraceTicks", value.maxGraceTicks());
                    data.addProperty("outside", value.outside());
                    return data;
                }

                @Override
                public TdmBoundaryStatusView decode(JsonObject data) {
                    // Every key is optional on decode. maxGraceTicks falls back to 200,
                    // remainingGraceTicks to whatever max was chosen, and outside to false. For
                    // example {} yields (200, 200, false) and {"maxGraceTicks":100} yields (100,
                    // 100, false).
                    int maxGraceTicks = data.has("maxGraceTicks") ? data.get("maxGraceTicks").getAsInt() : 200;
                    int remainingGraceTicks = data.has("remainingGraceTicks")
                            ? data.get("remainingGraceTicks").getAsInt()
                            : maxGraceTicks;
                    // With short-circuit evaluation, a missing outside key never reaches get(...),
                    // so there is no null dereference.
                    boolean outside = data.has("outside") && data.get("outside").getAsBoolean();
                    return new TdmBoundaryStatusView(remainingGraceTicks, maxGraceTicks, outside);
                }
            }
    );

    private TdmViewTypes() {
    }

    /**
     * Registers both view types with the given registry.
     */
    public static void registerAll(ViewDataTypeRegistry registry) {
        registry.register(CLIENT_STATE);
        registry.register(BOUNDARY_STATUS);
    }
}
