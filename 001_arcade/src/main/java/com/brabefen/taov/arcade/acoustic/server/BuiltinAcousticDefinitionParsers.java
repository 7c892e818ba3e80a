/*
 * Implements the three built-in acoustic parsers, which turn block leases found on an actor's
 * non-deleted bodies into JSON payloads of body ids and block positions. The jet and motor-vehicle
 * parsers list every lease of one type through collect; the helicopter parser also pairs
 * flap-carrying bodies with the motors that control them. Each parser returns empty when it finds
 * nothing to describe, and the block lists are sorted so the same leases give the same payload.
 */
package com.brabefen.taov.arcade.acoustic.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.BodyState;
import com.brabefen.taov.core.foundation.runtime.body.BodyBlockNetworkService;
import com.brabefen.taov.core.foundation.runtime.body.BodyBlockSourceLeases;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

final class BuiltinAcousticDefinitionParsers {
    /**
     * Orders refs by body id string, then by the block position packed into a long.
     */
    private static final Comparator<BlockRef> REF_ORDER = Comparator
            .comparing((BlockRef ref) -> ref.bodyId().toString())
            .thenComparingLong(ref -> ref.pos().asLong());

    private BuiltinAcousticDefinitionParsers() {
    }

    static Optional<JsonObject> helicopter(ServerLevel level, ActorState actor) {
        Set<UUID> activeBodies = activeBodyIds(actor);
        Set<UUID> flapBodies = new LinkedHashSet<>();
        ArrayList<BlockRef> allMotors = new ArrayList<>();
        // Only motors whose controlled body is itself one of the actor's active bodies are grouped
        // here; every motor still goes into allMotors.
        Map<UUID, ArrayList<BlockRef>> motorsByControlledBody = new LinkedHashMap<>();
        for (UUID bodyId : activeBodies) {
            BodyId body = new BodyId(level.dimension(), bodyId);
            if (!BodyBlockNetworkService.activeObjects(
                    level, body, BodyBlockSourceLeases.CompactFlap.class).isEmpty()) {
                flapBodies.add(bodyId);
            }
            for (BodyBlockSourceLeases.DynamicMotor motor : BodyBlockNetworkService.activeObjects(
                    level, body, BodyBlockSourceLeases.DynamicMotor.class)) {
                BlockRef ref = new BlockRef(bodyId, motor.pos());
                allMotors.add(ref);
                if (activeBodies.contains(motor.controlledBodyId())) {
                    motorsByControlledBody.computeIfAbsent(
                            motor.controlledBodyId(), ignored -> new ArrayList<>()).add(ref);
                }
            }
        }
        // Example: a motor on body A controls body B, and B carries a flap, so B is a rotor with
        // A's motor listed under it. A body with flaps but no controlling motor is not a rotor.
        List<UUID> rotors = rotorCandidates(
                activeBodies, flapBodies, motorsByControlledBody.keySet());
        if (rotors.isEmpty()) {
            return Optional.empty();
        }
        JsonObject payload = new JsonObject();
        JsonArray encodedRotors = new JsonArray();
        for (UUID rotorBodyId : rotors) {
            JsonObject rotor = new JsonObject();
            rotor.addProperty("bodyId", rotorBodyId.toString());
            // Never null, because rotorCandidates only returns ids from this map's key set.
            ArrayList<BlockRef> motors = motorsByControlledBody.get(rotorBodyId);
            motors.sort(REF_ORDER);
            rotor.add("motors", encodeRefs(motors));
            encodedRotors.add(rotor);
        }
        allMotors.sort(REF_ORDER);
        payload.add("rotors", encodedRotors);
        payload.add("motors", encodeRefs(allMotors));
        return Optional.of(payload);
    }

    /**
     * Keeps bodies that carry a flap and are controlled by a motor, sorted by UUID string into an
     * unmodifiable list.
     */
    static List<UUID> rotorCandidates(
            Set<UUID> activeBodies,
            Set<UUID> flapBodies,
            Set<UUID> controlledBodies
    ) {
        ArrayList<UUID> result = new ArrayList<>();
        for (UUID bodyId : flapBodies) {
            if (activeBodies.contains(bodyId) && controlledBodies.contains(bodyId)) {
                result.add(bodyId);
            }
        }
        result.sort(Comparator.comparing(UUID::toString));
        return List.copyOf(result);
    }

    static Optional<JsonObject> jetAircraft(ServerLevel level, ActorState actor) {
        ArrayList<BlockRef> jets = collect(level, actor, BodyBlockSourceLeases.Jet.class, lease -> lease.pos());
        // No jet leases means no payload, which the service records as unresolved.
        if (jets.isEmpty()) {
            return Optional.empty();
        }
        JsonObject payload = new JsonObject();
        payload.add("jets", encodeRefs(jets));
        return Optional.of(payload);
    }

    static Optional<JsonObject> createMotorVehicle(ServerLevel level, ActorState actor) {
        ArrayList<BlockRef> motors = collect(
                level, actor, BodyBlockSourceLeases.CreativeMotor.class, lease -> lease.pos());
        if (motors.isEmpty()) {
            return Optional.empty();
        }
        JsonObject payload = new JsonObject();
        payload.add("motors", encodeRefs(motors));
        return Optional.of(payload);
    }

    /**
     * Takes every active lease of the given type on each active body, maps it to a position with
     * the given function and returns the refs sorted.
     */
    private static <T> ArrayList<BlockRef> collect(
            ServerLevel level,
            ActorState actor,
            Class<T> type,
            Function<T, BlockPos> position
    ) {
        ArrayList<BlockRef> refs = new ArrayList<>();
        for (UUID bodyId : activeBodyIds(actor)) {
            BodyId body = new BodyId(level.dimension(), bodyId);
            for (T lease : BodyBlockNetworkService.activeObjects(level, body, type)) {
                refs.add(new BlockRef(bodyId, position.apply(lease)));
            }
        }
        refs.sort(REF_ORDER);
        return refs;
    }

    /**
     * Bodies whose lifecycle is DELETED are left out; insertion order follows actor.bodies().
     */
    private static Set<UUID> activeBodyIds(ActorState actor) {
        LinkedHashSet<UUID> result = new LinkedHashSet<>();
        for (BodyState body : actor.bodies()) {
            if (body.lifecycle() != BodyLifecycle.DELETED) {
                result.add(body.bodyId());
            }
        }
        return result;
    }

    /**
     * Each ref becomes an object with bodyId and integer x, y and z.
     */
    private static JsonArray encodeRefs(List<BlockRef> refs) {
        JsonArray encoded = new JsonArray();
        for (BlockRef ref : refs) {
            JsonObject value = new JsonObject();
            value.addProperty("bodyId", ref.bodyId().toString());
            value.addProperty("x", ref.pos().getX());
            value.addProperty("y", ref.pos().getY());
            value.addProperty("z", ref.pos().getZ());
            encoded.add(value);
        }
        return encoded;
    }

    private record BlockRef(UUID bodyId, BlockPos pos) {
        private BlockRef {
            // immutable() stores a fixed copy when given a mutable position, so later changes to
            // that position do not alter the ref.
            pos = pos.immutable();
        }
    }
}
