// Stand-in for Cimulink's AsyncLuacuitExecutionService: runs Lua programs on one worker thread with LuaJ.
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.LuacuitApiInstaller;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime.LuacuitRuntimeSession;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkExecutionOwner;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaError;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaTable;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Each run calls the definition's tick with the schema's inputs (missing ones get their type's
 * default) and keeps the returned values of the schema's outputs. A run over budget ends
 * TIMED_OUT; a Lua error ends FAILED with its message.
 */
public final class AsyncLuacuitExecutionService implements AutoCloseable {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "luacuit-executor");
        thread.setDaemon(true);
        return thread;
    });

    public CompletableFuture<LuacuitExecutionResult> submit(
        LuacuitInstanceId instanceId,
        LuacuitPreparedProgram program,
        ComponentSchema schema,
        LuacuitInputFrame frame,
        LuacuitBudget budget,
        LuacuitWarmVmState warmVmState
    ) {
        return CompletableFuture.supplyAsync(() -> run(instanceId, program, schema, frame, warmVmState), executor)
            .completeOnTimeout(new LuacuitExecutionResult(LuacuitExecutionStatus.TIMED_OUT, null,
                List.of("over budget of " + budget.timeoutMillis() + " ms")), budget.timeoutMillis(), TimeUnit.MILLISECONDS);
    }

    private static LuacuitExecutionResult run(
        LuacuitInstanceId instanceId,
        LuacuitPreparedProgram program,
        ComponentSchema schema,
        LuacuitInputFrame frame,
        LuacuitWarmVmState warmVmState
    ) {
        try {
            LuacuitWarmVmState.Vm vm = warmVmState.vm(instanceId, program.program());
            LuacuitRuntimeSession session = new LuacuitRuntimeSession(new CimulinkExecutionOwner(null), frame);
            LuacuitApiInstaller.installRuntimeApis(vm.globals(), session);
            LuaTable inputs = new LuaTable();
            for (PortDef input : schema.inputs()) {
                inputs.set(input.name(), LuacuitRuntimeSession.toLua(
                    frame.inputs().getOrDefault(input.name(), input.type().defaultValue())));
            }
            LuaValue returned = vm.definition().get("tick").call(inputs);
            Map<String, SignalValue> outputs = new LinkedHashMap<>();
            for (PortDef output : schema.outputs()) {
                SignalValue value = returned.istable() ? LuacuitRuntimeSession.fromLua(returned.get(output.name())) : null;
                if (value != null) {
                    outputs.put(output.name(), value);
                }
            }
            return new LuacuitExecutionResult(LuacuitExecutionStatus.COMPLETED, session.outputFrame(outputs), List.of());
        } catch (LuaError | IllegalArgumentException error) {
            return new LuacuitExecutionResult(LuacuitExecutionStatus.FAILED, null, List.of(String.valueOf(error.getMessage())));
        }
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }
}
