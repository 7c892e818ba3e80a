/*
 * Keeps a process-wide registry of acoustic definition parsers keyed by handler type id, with
 * three built-in handlers. Registration works only until freeze is called; after that register
 * throws, while find keeps working. Every method synchronizes on the class, so the map and both
 * flags are read and written under one lock.
 */
package com.brabefen.taov.arcade.acoustic.server;

import com.brabefen.taov.arcade.TaovArcade;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class AcousticDefinitionParsers {
    public static final ResourceLocation HELICOPTER = TaovArcade.id("helicopter");
    public static final ResourceLocation JET_AIRCRAFT = TaovArcade.id("jet_aircraft");
    public static final ResourceLocation CREATE_MOTOR_VEHICLE = TaovArcade.id("create_motor_vehicle");
    private static final Map<ResourceLocation, AcousticDefinitionParser> PARSERS = new LinkedHashMap<>();
    private static boolean frozen;
    private static boolean builtinsRegistered;

    private AcousticDefinitionParsers() {
    }

    public static synchronized void register(ResourceLocation id, AcousticDefinitionParser parser) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(parser, "parser");
        if (frozen) {
            throw new IllegalStateException("acoustic definition parser registry is frozen");
        }
        // putIfAbsent leaves the first parser in place, so a duplicate id fails without replacing
        // it.
        if (PARSERS.putIfAbsent(id, parser) != null) {
            throw new IllegalArgumentException("duplicate acoustic definition parser " + id);
        }
    }

    public static synchronized void registerBuiltins() {
        // The flag makes repeated calls harmless; without it a second call would hit the duplicate
        // check and throw.
        if (builtinsRegistered) {
            return;
        }
        builtinsRegistered = true;
        register(HELICOPTER, BuiltinAcousticDefinitionParsers::helicopter);
        register(JET_AIRCRAFT, BuiltinAcousticDefinitionParsers::jetAircraft);
        register(CREATE_MOTOR_VEHICLE, BuiltinAcousticDefinitionParsers::createMotorVehicle);
    }

    public static synchronized void freeze() {
        frozen = true;
    }

    public static synchronized Optional<AcousticDefinitionParser> find(ResourceLocation id) {
        return Optional.ofNullable(PARSERS.get(Objects.requireNonNull(id, "id")));
    }
}
