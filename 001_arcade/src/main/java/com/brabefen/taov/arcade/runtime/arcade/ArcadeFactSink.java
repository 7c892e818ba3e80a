/*
 * Single-method callback that receives published match facts, usable as a lambda.
 */
package com.brabefen.taov.arcade.runtime.arcade;

import com.brabefen.taov.arcade.runtime.fact.MatchFact;

@FunctionalInterface
public interface ArcadeFactSink {
    void publish(MatchFact fact);
}
