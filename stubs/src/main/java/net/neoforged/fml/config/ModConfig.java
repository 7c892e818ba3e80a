// Stand-in for FML's ModConfig: one registered config spec of a mod, with its type.
package net.neoforged.fml.config;

import java.util.Locale;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModConfig {
    public enum Type {
        SERVER
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.container = container;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    /** The file it is kept in: modid-type.toml, e.g. taov_core-server.toml. */
    public String getFileName() {
        return getModId() + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }
}
