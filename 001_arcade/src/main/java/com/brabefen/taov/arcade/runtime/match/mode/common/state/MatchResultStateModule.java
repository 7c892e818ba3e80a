/*
 * Holds the single match conclusion: it starts unset, can be set exactly once, and concluded()
 * reports whether it has been set.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.state;

import com.brabefen.taov.arcade.runtime.match.mode.common.MatchConclusion;
import com.brabefen.taov.arcade.runtime.match.state.MatchStateModule;

import java.util.Optional;

public final class MatchResultStateModule implements MatchStateModule {

    private MatchConclusion conclusion;

    public Optional<MatchConclusion> conclusion() {
        return Optional.ofNullable(conclusion);
    }

    public boolean concluded() {
        return conclusion != null;
    }

    /**
     * Null is rejected with IllegalArgumentException and a second call with IllegalStateException,
     * so the first conclusion is never overwritten.
     */
    public void conclude(MatchConclusion conclusion) {
        if(conclusion == null){
            throw new IllegalArgumentException("conclusion must not be null");
        }
        if(this.conclusion != null){
            throw new IllegalStateException("match conclusion is already set");
        }
        this.conclusion = conclusion;
    }
}
