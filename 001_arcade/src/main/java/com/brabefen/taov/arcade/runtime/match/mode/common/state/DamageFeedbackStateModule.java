/*
 * Wraps one DamageFeedbackBuffer created with the module, and buffer() hands that same instance to
 * every caller, so they all share it.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.state;

import com.brabefen.taov.arcade.runtime.match.feedback.DamageFeedbackBuffer;
import com.brabefen.taov.arcade.runtime.match.state.MatchStateModule;

public final class DamageFeedbackStateModule implements MatchStateModule {

    private final DamageFeedbackBuffer buffer = new DamageFeedbackBuffer();

    public DamageFeedbackBuffer buffer() {
        return buffer;
    }
}
