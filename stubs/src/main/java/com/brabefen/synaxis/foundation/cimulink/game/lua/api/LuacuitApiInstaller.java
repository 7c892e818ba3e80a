// Stand-in for Cimulink's LuacuitApiInstaller: puts the runtime tables (bus, state, phys) into a Lua VM for one run.
package com.brabefen.synaxis.foundation.cimulink.game.lua.api;

import com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime.LuacuitRuntimeSession;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaTable;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Varargs;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.VarArgFunction;

/**
 * bus.read(device, port[, fallback]), bus.write(device, port, value), state.get(name),
 * state.set(name, value) (nil clears), and phys.<name> for each physics reading.
 */
public final class LuacuitApiInstaller {
    private LuacuitApiInstaller() {
    }

    public static void installRuntimeApis(Globals globals, LuacuitRuntimeSession session) {
        LuaTable bus = new LuaTable();
        bus.set("read", function(args -> session.readBus(args.checkjstring(1), args.checkjstring(2), args.arg(3))));
        bus.set("write", function(args -> {
            session.writeBus(args.checkjstring(1), args.checkjstring(2), args.arg(3));
            return LuaValue.NONE;
        }));
        globals.set("bus", bus);

        LuaTable state = new LuaTable();
        state.set("get", function(args -> session.readState(args.checkjstring(1))));
        state.set("set", function(args -> {
            session.writeState(args.checkjstring(1), args.arg(2));
            return LuaValue.NONE;
        }));
        globals.set("state", state);

        LuaTable phys = new LuaTable();
        session.frame().phys().values().forEach((name, value) -> phys.set(name, LuacuitRuntimeSession.toLua(value)));
        globals.set("phys", phys);
    }

    private static VarArgFunction function(java.util.function.Function<Varargs, Varargs> body) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return body.apply(args);
            }
        };
    }
}
