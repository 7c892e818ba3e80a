// Stand-in for Cimulink's LuacuitDefinitionCompiler: checks a Lua program and reads the ports it declares.
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaError;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Varargs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A program is a chunk returning { inputs = { name = "real" | "boolean" | "vec3", ... },
 * outputs = { ... }, tick = function(inputs) return { output = value, ... } end }.
 */
public final class LuacuitDefinitionCompiler {
    public LuacuitPreparedProgram compile(LuacuitProgram program, LuacuitBudget budget) {
        try {
            LuaValue definition = LuacuitWarmVmState.define(LuacuitWarmVmState.sandbox(), program);
            return new LuacuitPreparedProgram(program, ComponentSchema.of(
                ports(definition.get("inputs"), true), ports(definition.get("outputs"), false)), budget);
        } catch (LuaError error) {
            throw new IllegalArgumentException("Luacuit program does not compile: " + error.getMessage(), error);
        }
    }

    private static List<PortDef> ports(LuaValue declared, boolean input) {
        List<PortDef> ports = new ArrayList<>();
        if (!declared.istable()) {
            return ports;
        }
        LuaValue key = LuaValue.NIL;
        while (true) {
            Varargs next = declared.next(key);
            key = next.arg1();
            if (key.isnil()) {
                break;
            }
            SignalType type = SignalType.valueOf(next.arg(2).checkjstring().toUpperCase(Locale.ROOT));
            ports.add(new PortDef(key.checkjstring(), type, input));
        }
        ports.sort(Comparator.comparing(PortDef::name));
        return ports;
    }
}
