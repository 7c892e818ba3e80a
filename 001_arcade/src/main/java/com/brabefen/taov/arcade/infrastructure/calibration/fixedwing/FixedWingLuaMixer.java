/*
 * Turns pitch, yaw and roll commands into per-flap angles by running a compiled Lua program. The
 * constructor compiles the source, checks that its declared ports are exactly the three real
 * inputs and one real output per flap name, then probes it to confirm repeated identical inputs
 * give identical results. mix submits one frame with empty state, bus and physics snapshots,
 * blocks for the result and checks that the output frame wrote nothing but finite real outputs for
 * the expected flaps. close releases the execution service.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.lua.AsyncLuacuitExecutionService;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitApiProfile;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitBudget;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitBusSnapshot;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitDefinitionCompiler;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitExecutionResult;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitExecutionStatus;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitInputFrame;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitInstanceId;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitOutputFrame;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitPhysSnapshot;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitPreparedProgram;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitProgram;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitStateSnapshot;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitWarmVmState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stateless adapter from pitch/yaw/roll commands to named physical flap angles, evaluated by a
 * Lua program.
 *
 * <p>The program must declare exactly the pitch/yaw/roll inputs and one real output per flap, and
 * must not write state or use bus or wireless APIs.</p>
 */
public final class FixedWingLuaMixer implements FixedWingMixer, AutoCloseable {

    /**
     * The only input names a program may declare.
     */
    private static final Set<String> INPUTS = Set.of("pitch", "yaw", "roll");

    private final Set<String> flapNames;
    private final String description;
    private final LuacuitPreparedProgram program;
    private final AsyncLuacuitExecutionService executionService;
    /**
     * The same instance id and warm VM state are passed to every execution, so all mix calls share
     * them.
     */
    private final LuacuitInstanceId instanceId = LuacuitInstanceId.random();
    private final LuacuitWarmVmState warmVmState = new LuacuitWarmVmState();

    public FixedWingLuaMixer(
            final String source,
            final Set<String> flapNames,
            final String description
    ) {
        // Keeps an unmodifiable copy of the flap names, which every schema and output check
        // compares against.
        this.flapNames = Set.copyOf(flapNames);
        this.description = description;
        this.program = new LuacuitDefinitionCompiler().compile(
                new LuacuitProgram(source),
                LuacuitBudget.DEFAULT
        );
        // The schema is checked before the execution service exists, so a schema failure leaves
        // nothing to close.
        validateSchema();
        // The service must be assigned before the probe, because verifyStatelessDeterminism runs
        // mix; if the probe fails the service is closed before the exception propagates.
        this.executionService = new AsyncLuacuitExecutionService();
        try {
            verifyStatelessDeterminism();
        } catch (final RuntimeException e) {
            executionService.close();
            throw e;
        }
    }

    /**
     * Synchronized so only one frame at a time runs against the shared instance id and warm VM
     * state.
     */
    @Override
    public synchronized Map<String, Double> mix(final FixedWingControl control) {
        final Map<String, SignalValue> inputs = Map.of(
                "pitch", new SignalValue.Real(control.pitchDegrees()),
                "yaw", new SignalValue.Real(control.yawDegrees()),
                "roll", new SignalValue.Real(control.rollDegrees())
        );
        final LuacuitInputFrame frame = new LuacuitInputFrame(
                EvalContext.GAME_TICK,
                inputs,
                LuacuitStateSnapshot.EMPTY,
                LuacuitBusSnapshot.EMPTY,
                LuacuitPhysSnapshot.EMPTY,
                LuacuitApiProfile.CIRCUIT_EMBEDDED
        );
        // join blocks the calling thread until the asynchronous run finishes.
        final LuacuitExecutionResult result = executionService.submit(
                instanceId,
                program,
                program.schema(),
                frame,
                LuacuitBudget.DEFAULT,
                warmVmState
        ).join();
        // Any status other than COMPLETED, or a missing output frame, is raised as
        // IllegalStateException with the status and diagnostics.
        if (result.status() != LuacuitExecutionStatus.COMPLETED || result.outputFrame() == null) {
            throw new IllegalStateException("fixed-wing Lua mixer failed: "
                    + result.status() + ", diagnostics=" + result.diagnostics());
        }
        return validateOutputFrame(result.outputFrame());
    }

    @Override
    public String description() {
        return description;
    }

    @Override
    public void close() {
        executionService.close();
    }

    /**
     * Port names are compared as sets, so duplicate names collapse before the comparison; the type
     * loops then require every declared port to be REAL.
     */
    private void validateSchema() {
        final Set<String> inputs = names(program.schema().inputs());
        final Set<String> outputs = names(program.schema().outputs());
        // Set equality needs both sets to match, so a missing input and an extra input are both
        // rejected.
        if (!inputs.equals(INPUTS)) {
            throw new IllegalArgumentException(
                    "Lua mixer must declare exactly pitch/yaw/roll inputs; got " + inputs
            );
        }
        if (!outputs.equals(flapNames)) {
            throw new IllegalArgumentException(
                    "Lua mixer outputs must exactly match flap names; expected "
                            + flapNames + ", got " + outputs
            );
        }
        // Names alone are not enough: a port with the right name but a non-real type is rejected
        // here.
        for (final PortDef input : program.schema().inputs()) {
            if (input.type() != SignalType.REAL) {
                throw new IllegalArgumentException("Lua mixer input must be real: " + input.name());
            }
        }
        for (final PortDef output : program.schema().outputs()) {
            if (output.type() != SignalType.REAL) {
                throw new IllegalArgumentException("Lua mixer output must be real: " + output.name());
            }
        }
    }

    /**
     * Checks run in order: state writes, then bus and wireless use, then the output name set, then
     * each value.
     */
    private Map<String, Double> validateOutputFrame(final LuacuitOutputFrame frame) {
        if (!frame.statePatch().upserts().isEmpty()
                || !frame.statePatch().cleared().isEmpty()) {
            throw new IllegalStateException("fixed-wing Lua mixer is stateless and must not write state");
        }
        if (!frame.busWrites().isEmpty()
                || !frame.busReads().isEmpty()
                || !frame.wirelessWrites().isEmpty()) {
            throw new IllegalStateException("fixed-wing Lua mixer must not use bus or wireless APIs");
        }
        // Rechecks the names at run time because the frame's outputs may differ from what the
        // schema declared.
        if (!frame.outputs().keySet().equals(flapNames)) {
            throw new IllegalStateException(
                    "Lua mixer output set changed at runtime: " + frame.outputs().keySet()
            );
        }
        // Each value must be a Real with a finite number; the result is an immutable copy of the
        // name-to-angle map.
        final Map<String, Double> output = new HashMap<>();
        for (final var entry : frame.outputs().entrySet()) {
            if (!(entry.getValue() instanceof SignalValue.Real real)
                    || !Double.isFinite(real.value())) {
                throw new IllegalStateException(
                        "Lua mixer output must be a finite real: " + entry.getKey()
                );
            }
            output.put(entry.getKey(), real.value());
        }
        return Map.copyOf(output);
    }

    /**
     * Runs the probe, then a different input, then the probe again; because Map.equals compares
     * the Double values exactly, any difference between the two probe results, such as one caused
     * by values kept between calls, fails construction.
     */
    private void verifyStatelessDeterminism() {
        final FixedWingControl probe = new FixedWingControl(1.25, -2.5, 3.75);
        final Map<String, Double> first = mix(probe);
        mix(new FixedWingControl(-4.0, 0.5, 2.0));
        final Map<String, Double> second = mix(probe);
        if (!first.equals(second)) {
            throw new IllegalArgumentException(
                    "Lua mixer is not deterministic for identical stateless inputs"
            );
        }
    }

    /**
     * Gathers port names into a mutable set.
     */
    private static Set<String> names(final Iterable<PortDef> ports) {
        final Set<String> names = new HashSet<>();
        for (final PortDef port : ports) {
            names.add(port.name());
        }
        return names;
    }
}
