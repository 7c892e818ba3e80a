// Stand-in for Cimulink's LuacuitWarmVmState: the Lua VMs kept alive between runs, one per program instance.
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LoadState;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaTable;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.compiler.LuaC;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.BaseLib;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.PackageLib;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.StringLib;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.TableLib;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.jse.JseMathLib;

import java.util.HashMap;
import java.util.Map;

/** A VM keeps its globals (and so any values a program leaves in them) until its program changes. */
public final class LuacuitWarmVmState {
    private final Map<LuacuitInstanceId, Vm> vms = new HashMap<>();

    synchronized Vm vm(LuacuitInstanceId instanceId, LuacuitProgram program) {
        Vm vm = vms.get(instanceId);
        if (vm == null || !vm.program().equals(program)) {
            Globals globals = sandbox();
            vm = new Vm(program, globals, define(globals, program));
            vms.put(instanceId, vm);
        }
        return vm;
    }

    public synchronized void clear() {
        vms.clear();
    }

    /** Base, package (needed by the others), string, table and math libraries; no io or os. */
    static Globals sandbox() {
        Globals globals = new Globals();
        globals.load(new BaseLib());
        globals.load(new PackageLib());
        globals.load(new TableLib());
        globals.load(new StringLib());
        globals.load(new JseMathLib());
        LoadState.install(globals);
        LuaC.install(globals);
        return globals;
    }

    /** Runs the chunk; it must return its definition table with a tick function. */
    static LuaTable define(Globals globals, LuacuitProgram program) {
        LuaValue definition = globals.load(program.source(), "luacuit").call();
        if (!definition.istable() || !definition.get("tick").isfunction()) {
            throw new IllegalArgumentException("Luacuit program must return a table with a tick function");
        }
        return definition.checktable();
    }

    record Vm(LuacuitProgram program, Globals globals, LuaTable definition) {
    }
}
