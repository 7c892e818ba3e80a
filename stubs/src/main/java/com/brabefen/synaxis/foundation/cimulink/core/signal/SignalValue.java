// Stand-in for Cimulink's SignalValue: a value on a circuit port.
package com.brabefen.synaxis.foundation.cimulink.core.signal;

public sealed interface SignalValue {
    SignalType type();

    record Bool(boolean value) implements SignalValue {
        @Override
        public SignalType type() {
            return SignalType.BOOLEAN;
        }
    }

    record Real(double value) implements SignalValue {
        @Override
        public SignalType type() {
            return SignalType.REAL;
        }
    }

    record Vec3(double x, double y, double z) implements SignalValue {
        @Override
        public SignalType type() {
            return SignalType.VEC3;
        }
    }
}
