/*
 * Keeps a registry of client acoustic handlers keyed by id, along with the pooled source kind and
 * control names they declare. Registration validates and trims names, rejects duplicate ids and
 * refuses everything after freeze. The three built-in handlers are added lazily by
 * registerBuiltins, which freeze and both supports queries call first. All access is synchronized
 * on the class.
 */
package com.brabefen.taov.arcade.acoustic.client;

import com.brabefen.taov.arcade.acoustic.server.AcousticDefinitionParsers;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Client sampling implementations keyed by handler id.
 */
public final class AcousticClientHandlers {

    private static final Map<ResourceLocation, AcousticClientHandler> HANDLERS = new LinkedHashMap<>();
    /**
     * Names from every handler are pooled here without recording which handler declared them, so
     * the supports queries only answer whether any handler uses a name.
     */
    private static final Set<String> SOURCE_KINDS = new LinkedHashSet<>();
    private static final Set<String> CONTROLS = new LinkedHashSet<>();
    private static boolean builtinsRegistered;
    private static boolean frozen;

    private AcousticClientHandlers() {
    }

    public static synchronized void register(ResourceLocation id, AcousticClientHandler handler) {
        register(id, handler, Set.of(), Set.of());
    }

    public static synchronized void register(
            ResourceLocation id,
            AcousticClientHandler handler,
            Set<String> sourceKinds,
            Set<String> controls
    ) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(handler, "handler");
        if (frozen) throw new IllegalStateException("acoustic client handler registry is frozen");
        // Both sets are checked before the map is touched, so a blank or null name fails the whole
        // call without claiming the id.
        Set<String> normalizedKinds = normalizeNames(sourceKinds, "sourceKind");
        Set<String> normalizedControls = normalizeNames(controls, "control");
        // putIfAbsent keeps the first handler, and on a duplicate id the new names are not added
        // either.
        if (HANDLERS.putIfAbsent(id, handler) != null) {
            throw new IllegalArgumentException("duplicate acoustic client handler " + id);
        }
        SOURCE_KINDS.addAll(normalizedKinds);
        CONTROLS.addAll(normalizedControls);
    }

    public static synchronized void registerBuiltins() {
        if (builtinsRegistered) return;
        // The flag is set before the calls, so if one built-in registration throws, for example
        // because its id was taken, the rest are never retried.
        builtinsRegistered = true;
        register(
                AcousticDefinitionParsers.HELICOPTER,
                AcousticClientRuntime::sampleHelicopter,
                Set.of("rotor", "dynamic_motor", "body_wind"),
                Set.of("body_speed", "rotor_rpm", "rotor_tip_speed", "motor_rpm")
        );
        register(
                AcousticDefinitionParsers.JET_AIRCRAFT,
                AcousticClientRuntime::sampleJets,
                Set.of("jet", "body_wind"),
                Set.of("jet_thrust", "body_speed")
        );
        register(
                AcousticDefinitionParsers.CREATE_MOTOR_VEHICLE,
                AcousticClientRuntime::sampleCreateMotors,
                Set.of("create_motor"),
                Set.of("motor_rpm", "body_speed")
        );
    }

    public static synchronized void freeze() {
        registerBuiltins();
        frozen = true;
    }

    public static synchronized Optional<AcousticClientHandler> find(ResourceLocation id) {
        // Unlike the supports queries, this does not call registerBuiltins, so a built-in id
        // looked up before any such call returns empty.
        return Optional.ofNullable(HANDLERS.get(Objects.requireNonNull(id, "id")));
    }

    public static synchronized boolean supportsSourceKind(String sourceKind) {
        registerBuiltins();
        // The lookup is exact and untrimmed, so " rotor" is false even though "rotor" is
        // registered.
        return SOURCE_KINDS.contains(sourceKind);
    }

    public static synchronized boolean supportsControl(String control) {
        registerBuiltins();
        return CONTROLS.contains(control);
    }

    private static Set<String> normalizeNames(Set<String> values, String field) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (values == null) return result;
        for (String value : values) {
            // For example, " jet " is stored as "jet", a null element throws with the field name
            // as its message, and a whitespace-only one throws once trimmed.
            value = Objects.requireNonNull(value, field).trim();
            if (value.isEmpty()) throw new IllegalArgumentException(field + " cannot be blank");
            result.add(value);
        }
        return result;
    }

}
