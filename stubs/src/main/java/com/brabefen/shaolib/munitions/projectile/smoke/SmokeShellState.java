// Stand-in for Shaolib Munitions' SmokeShellState: a smoke shell in flight and the emitter its payload goes through.
package com.brabefen.shaolib.munitions.projectile.smoke;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

import org.jetbrains.annotations.Nullable;

public class SmokeShellState extends FuzedShellState {
    private @Nullable SmokePayloadEmitter smokePayloadEmitter;

    public void setSmokePayloadEmitter(SmokePayloadEmitter emitter) {
        this.smokePayloadEmitter = emitter;
    }

    public @Nullable SmokePayloadEmitter smokePayloadEmitter() {
        return smokePayloadEmitter;
    }
}
