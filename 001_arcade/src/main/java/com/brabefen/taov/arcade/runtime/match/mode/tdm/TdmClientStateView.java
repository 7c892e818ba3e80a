/*
 * Wraps one TdmClientStage, throwing NullPointerException on a null stage.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

import java.util.Objects;

public record TdmClientStateView(TdmClientStage stage) {
    public TdmClientStateView {
        Objects.requireNonNull(stage, "stage");
    }
}
