// Stand-in for Cimulink's LuacuitRuntimeSession: one Lua run's access to bus, state and physics, recording what it read and wrote.
package com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitBusSnapshot;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitInputFrame;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitOutputFrame;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitStatePatch;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkExecutionOwner;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaTable;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/** Signals map to Lua as numbers, booleans and {x=, y=, z=} tables. */
public final class LuacuitRuntimeSession {
    private final CimulinkExecutionOwner owner;
    private final LuacuitInputFrame frame;
    private final Map<String, SignalValue> upserts = new LinkedHashMap<>();
    private final Set<String> cleared = new LinkedHashSet<>();
    private final List<LuacuitOutputFrame.BusAccess> busReads = new ArrayList<>();
    private final List<LuacuitOutputFrame.BusAccess> busWrites = new ArrayList<>();

    public LuacuitRuntimeSession(CimulinkExecutionOwner owner, LuacuitInputFrame frame) {
        this.owner = owner;
        this.frame = frame;
    }

    public CimulinkExecutionOwner owner() {
        return owner;
    }

    public LuacuitInputFrame frame() {
        return frame;
    }

    public LuaValue readBus(String deviceName, String portName, LuaValue fallback) {
        SignalValue value = frame.bus().values().get(LuacuitBusSnapshot.key(deviceName, portName));
        busReads.add(new LuacuitOutputFrame.BusAccess(deviceName, portName, value));
        return value == null ? fallback : toLua(value);
    }

    public void writeBus(String deviceName, String portName, LuaValue value) {
        busWrites.add(new LuacuitOutputFrame.BusAccess(deviceName, portName, fromLua(value)));
    }

    /** This run's own writes first, then the snapshot. */
    public LuaValue readState(String name) {
        if (cleared.contains(name)) {
            return LuaValue.NIL;
        }
        SignalValue value = upserts.containsKey(name) ? upserts.get(name) : frame.state().values().get(name);
        return value == null ? LuaValue.NIL : toLua(value);
    }

    public void writeState(String name, LuaValue value) {
        SignalValue signal = fromLua(value);
        if (signal == null) {
            upserts.remove(name);
            cleared.add(name);
        } else {
            cleared.remove(name);
            upserts.put(name, signal);
        }
    }

    public LuacuitOutputFrame outputFrame(Map<String, SignalValue> outputs) {
        return new LuacuitOutputFrame(
            Map.copyOf(outputs),
            new LuacuitStatePatch(Map.copyOf(upserts), Set.copyOf(cleared)),
            List.copyOf(busWrites),
            List.copyOf(busReads),
            List.of()
        );
    }

    public static LuaValue toLua(SignalValue value) {
        return switch (value) {
            case SignalValue.Bool bool -> LuaValue.valueOf(bool.value());
            case SignalValue.Real real -> LuaValue.valueOf(real.value());
            case SignalValue.Vec3 vec -> {
                LuaTable table = new LuaTable();
                table.set("x", vec.x());
                table.set("y", vec.y());
                table.set("z", vec.z());
                yield table;
            }
        };
    }

    /** Null for nil and for values no signal can hold. */
    public static @Nullable SignalValue fromLua(LuaValue value) {
        if (value.isboolean()) {
            return new SignalValue.Bool(value.toboolean());
        }
        if (value.isnumber()) {
            return new SignalValue.Real(value.todouble());
        }
        if (value.istable() && value.get("x").isnumber() && value.get("y").isnumber() && value.get("z").isnumber()) {
            return new SignalValue.Vec3(value.get("x").todouble(), value.get("y").todouble(), value.get("z").todouble());
        }
        return null;
    }
}
