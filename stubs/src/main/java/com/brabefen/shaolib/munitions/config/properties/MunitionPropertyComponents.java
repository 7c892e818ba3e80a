// Stand-in for Shaolib Munitions' MunitionPropertyComponents: the sections munition properties are built from, with JSON and buffer codecs.
package com.brabefen.shaolib.munitions.config.properties;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.RecordComponent;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * Every section is a record. JSON keys are the snake_case component names (a few rocket keys keep
 * their config names); a key left out keeps the fallback's value, and nested records are nested
 * objects. Buffers carry the components in declaration order.
 */
public final class MunitionPropertyComponents {
    private static final Map<String, String> JSON_KEYS = Map.of(
            "terminalSpeed", "steady_state_vel",
            "thrustTicks", "thrust_time",
            "explosionCooldownTicks", "explosion_cooldown"
    );

    private MunitionPropertyComponents() {
    }

    public enum ExplosionKind {
        CBC_SHELL
    }

    public record BallisticsProperties(double gravity, double drag, boolean quadraticDrag, double durabilityMass,
                                       double penetration, double toughness, double deflection) {
        public static BallisticsProperties fromJson(JsonObject json, BallisticsProperties fallback) {
            return MunitionPropertyComponents.fromJson(json, fallback);
        }
    }

    public record RuntimeProperties(double maxDistance, int terminalTtlTicks, int detonationTtlTicks) {
        public static RuntimeProperties fromJson(JsonObject json, RuntimeProperties fallback) {
            return MunitionPropertyComponents.fromJson(json, fallback);
        }
    }

    public record ImpactProperties(double penetrationSpeedLoss, int maxPenetrations, int maxRicochets, boolean canRicochet,
                                   boolean destroysBlocks, double minimumImpactSpeed, double maxBlockHardness,
                                   double ricochetSpeedRetention, double spallChance, double spallSpeed,
                                   double fragmentChance, double blockDamageRadius, double hitboxRadius) {
        public static ImpactProperties fromJson(JsonObject json, ImpactProperties fallback) {
            return MunitionPropertyComponents.fromJson(json, fallback);
        }
    }

    public record ExplosionProperties(ExplosionKind kind, float power, boolean fire, boolean noBlockDamage) {
    }

    public record EffectProperties(boolean trailSmoke, boolean impactParticles, boolean detonationParticles,
                                   ResourceLocation effectId, ExplosionProperties explosion) {
        public static EffectProperties fromJson(JsonObject json, EffectProperties fallback) {
            return MunitionPropertyComponents.fromJson(json, fallback);
        }
    }

    public record EntityDamageProperties(float entityDamage, boolean rendersInvulnerable, boolean ignoresInvulnerability,
                                         boolean ignoresEntityArmor, float knockback) {
        public static EntityDamageProperties fromJson(JsonObject json, EntityDamageProperties fallback) {
            return MunitionPropertyComponents.fromJson(json, fallback);
        }
    }

    /** terminalSpeed in blocks per tick; the motor accelerates by thrustAcceleration while age < thrustTicks. */
    public record RocketMotionProperties(double terminalSpeed, int thrustTicks, double initialSpeedFactor,
                                         double thrustAcceleration, double angularDamping, double inaccuracy,
                                         double thrustScale, int explosionCooldownTicks) {
        public static RocketMotionProperties fromJson(JsonObject json, RocketMotionProperties fallback) {
            return MunitionPropertyComponents.fromJson(json, fallback);
        }
    }

    /** speed in blocks per tick, turnRate as the fraction of the course error corrected per tick at full strength. */
    public record CommandGuidedProperties(int thrustTicks, double length, double speed, double turnRate, int armingTicks) {
    }

    public record DualCannonLaunchProperties(double addedChargePower, double minimumChargePower, boolean canSquib,
                                             double addedRecoil, double initialVelocity, double projectileSpread,
                                             double minimumSpread, double reloadTimeCoefficient, double cooldownReductionRate) {
    }

    public record DualCannonImpactProperties(double smashToughness, double maximumMomentum, double spallExplosionPower) {
    }

    /** The object under key, or an empty one when it is absent or not an object. */
    public static JsonObject optionalObject(JsonObject json, String key) {
        return json != null && json.has(key) && json.get(key).isJsonObject() ? json.getAsJsonObject(key) : new JsonObject();
    }

    public static void writeBallistics(RegistryFriendlyByteBuf buffer, BallisticsProperties value) {
        write(buffer, value);
    }

    public static BallisticsProperties readBallistics(RegistryFriendlyByteBuf buffer) {
        return read(buffer, BallisticsProperties.class);
    }

    public static void writeRuntime(RegistryFriendlyByteBuf buffer, RuntimeProperties value) {
        write(buffer, value);
    }

    public static RuntimeProperties readRuntime(RegistryFriendlyByteBuf buffer) {
        return read(buffer, RuntimeProperties.class);
    }

    public static void writeImpact(RegistryFriendlyByteBuf buffer, ImpactProperties value) {
        write(buffer, value);
    }

    public static ImpactProperties readImpact(RegistryFriendlyByteBuf buffer) {
        return read(buffer, ImpactProperties.class);
    }

    public static void writeEffects(RegistryFriendlyByteBuf buffer, EffectProperties value) {
        write(buffer, value);
    }

    public static EffectProperties readEffects(RegistryFriendlyByteBuf buffer) {
        return read(buffer, EffectProperties.class);
    }

    public static void writeEntityDamage(RegistryFriendlyByteBuf buffer, EntityDamageProperties value) {
        write(buffer, value);
    }

    public static EntityDamageProperties readEntityDamage(RegistryFriendlyByteBuf buffer) {
        return read(buffer, EntityDamageProperties.class);
    }

    public static void writeRocketMotion(RegistryFriendlyByteBuf buffer, RocketMotionProperties value) {
        write(buffer, value);
    }

    public static RocketMotionProperties readRocketMotion(RegistryFriendlyByteBuf buffer) {
        return read(buffer, RocketMotionProperties.class);
    }

    static <R extends Record> R fromJson(JsonObject json, R fallback) {
        RecordComponent[] components = fallback.getClass().getRecordComponents();
        Object[] values = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            Object current = value(components[i], fallback);
            String key = JSON_KEYS.getOrDefault(components[i].getName(), snakeCase(components[i].getName()));
            values[i] = json != null && json.has(key) ? parse(json.get(key), components[i].getType(), current) : current;
        }
        return construct(fallback.getClass(), components, values);
    }

    static void write(RegistryFriendlyByteBuf buffer, Record record) {
        for (RecordComponent component : record.getClass().getRecordComponents()) {
            Object value = value(component, record);
            switch (value) {
                case Double d -> buffer.writeDouble(d);
                case Float f -> buffer.writeFloat(f);
                case Integer n -> buffer.writeVarInt(n);
                case Boolean b -> buffer.writeBoolean(b);
                case ResourceLocation id -> buffer.writeResourceLocation(id);
                case Enum<?> e -> buffer.writeEnum(e);
                case Record nested -> write(buffer, nested);
                default -> throw new IllegalArgumentException("Unsupported component " + component);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <R extends Record> R read(RegistryFriendlyByteBuf buffer, Class<R> type) {
        RecordComponent[] components = type.getRecordComponents();
        Object[] values = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            Class<?> kind = components[i].getType();
            if (kind == double.class) {
                values[i] = buffer.readDouble();
            } else if (kind == float.class) {
                values[i] = buffer.readFloat();
            } else if (kind == int.class) {
                values[i] = buffer.readVarInt();
            } else if (kind == boolean.class) {
                values[i] = buffer.readBoolean();
            } else if (kind == ResourceLocation.class) {
                values[i] = buffer.readResourceLocation();
            } else if (kind.isEnum()) {
                values[i] = buffer.readEnum((Class) kind);
            } else {
                values[i] = read(buffer, (Class<? extends Record>) kind);
            }
        }
        return construct(type, components, values);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object parse(JsonElement element, Class<?> kind, Object current) {
        if (kind == double.class) {
            return element.getAsDouble();
        }
        if (kind == float.class) {
            return element.getAsFloat();
        }
        if (kind == int.class) {
            return element.getAsInt();
        }
        if (kind == boolean.class) {
            return element.getAsBoolean();
        }
        if (kind == ResourceLocation.class) {
            return ResourceLocation.parse(element.getAsString());
        }
        if (kind.isEnum()) {
            return Enum.valueOf((Class) kind, element.getAsString().toUpperCase(Locale.ROOT));
        }
        return fromJson(element.getAsJsonObject(), (Record) current);
    }

    private static Object value(RecordComponent component, Record record) {
        try {
            return component.getAccessor().invoke(record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <R extends Record> R construct(Class<?> type, RecordComponent[] components, Object[] values) {
        Class<?>[] types = new Class<?>[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
        }
        try {
            return (R) type.getDeclaredConstructor(types).newInstance(values);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String snakeCase(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }
}
