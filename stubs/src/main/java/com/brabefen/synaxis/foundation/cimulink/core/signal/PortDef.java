// Stand-in for Cimulink's PortDef: one named, typed input or output of a component.
package com.brabefen.synaxis.foundation.cimulink.core.signal;

public record PortDef(String name, SignalType type, boolean input) {
    public static PortDef input(String name, SignalType type) {
        return new PortDef(name, type, true);
    }

    public static PortDef output(String name, SignalType type) {
        return new PortDef(name, type, false);
    }
}
