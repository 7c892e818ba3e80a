// Stand-in for Cimulink's SignalType: the kinds of value a circuit port carries.
package com.brabefen.synaxis.foundation.cimulink.core.signal;

public enum SignalType {
    BOOLEAN,
    REAL,
    VEC3;

    public SignalValue defaultValue() {
        return switch (this) {
            case BOOLEAN -> new SignalValue.Bool(false);
            case REAL -> new SignalValue.Real(0.0);
            case VEC3 -> new SignalValue.Vec3(0.0, 0.0, 0.0);
        };
    }

    public boolean accepts(SignalValue value) {
        return value != null && value.type() == this;
    }
}
