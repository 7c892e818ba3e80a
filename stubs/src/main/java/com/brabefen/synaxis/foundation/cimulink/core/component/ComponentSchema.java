// Stand-in for Cimulink's ComponentSchema: a component's input and output ports.
package com.brabefen.synaxis.foundation.cimulink.core.component;

import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;

import java.util.List;
import java.util.Optional;

public record ComponentSchema(List<PortDef> inputs, List<PortDef> outputs) {
    public ComponentSchema {
        inputs = List.copyOf(inputs);
        outputs = List.copyOf(outputs);
    }

    public static ComponentSchema of(List<PortDef> inputs, List<PortDef> outputs) {
        return new ComponentSchema(inputs, outputs);
    }

    public Optional<PortDef> input(String name) {
        return inputs.stream().filter(port -> port.name().equals(name)).findFirst();
    }

    public Optional<PortDef> output(String name) {
        return outputs.stream().filter(port -> port.name().equals(name)).findFirst();
    }
}
