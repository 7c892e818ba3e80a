// Stand-in for FML's ConfigTracker: loads configs from their TOML files in one folder (writing a missing file with the defaults; a value missing or of another type is its default, one out of its range its nearest bound) and reads a file again when it changed.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ConfigTracker {
    private final Path folder;
    /** Each loaded config with the modification time of its file when it was read. */
    private final Map<ModConfig, FileTime> loaded = new LinkedHashMap<>();

    public ConfigTracker(Path folder) {
        this.folder = folder;
    }

    /** Writes the defaults if the config's file is missing, then sets each value from the file. */
    public void load(ModConfig config) {
        Path file = folder.resolve(config.getFileName());
        if (!Files.exists(file)) {
            writeDefaults(config, file);
        }
        read(config, file);
    }

    /** The loaded configs whose file changed since it was read, each read again. */
    public List<ModConfig> reloadChanged() {
        List<ModConfig> changed = new ArrayList<>();
        for (Map.Entry<ModConfig, FileTime> entry : List.copyOf(loaded.entrySet())) {
            Path file = folder.resolve(entry.getKey().getFileName());
            if (!modified(file).equals(entry.getValue())) {
                read(entry.getKey(), file);
                changed.add(entry.getKey());
            }
        }
        return changed;
    }

    private static void writeDefaults(ModConfig config, Path file) {
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try (CommentedFileConfig toml = open(file)) {
            config.getSpec().getValues().forEach((path, value) ->
                    toml.set(path, value.getDefault() instanceof Enum<?> constant ? constant.name() : value.getDefault()));
            toml.save();
        }
    }

    /** A value missing from the file or not of the value's type gets its default; one outside its range, its nearest bound. */
    private void read(ModConfig config, Path file) {
        loaded.put(config, modified(file));
        try (CommentedFileConfig toml = open(file)) {
            toml.load();
            config.getSpec().getValues().forEach((path, value) -> set(value, toml.get(path)));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void set(ModConfigSpec.ConfigValue<?> value, Object raw) {
        Object fallback = value.getDefault();
        Object read = switch (fallback) {
            case Boolean ignored when raw instanceof Boolean flag -> flag;
            case Double ignored when raw instanceof Number number -> number.doubleValue();
            case Integer ignored when raw instanceof Number number -> number.intValue();
            case Enum<?> constant when raw instanceof String name -> Arrays.stream(constant.getDeclaringClass().getEnumConstants())
                    .filter(candidate -> candidate.name().equals(name)).findFirst().orElse(null);
            default -> null;
        };
        ((ModConfigSpec.ConfigValue) value).set(read != null ? ((ModConfigSpec.ConfigValue) value).correct(read) : fallback);
    }

    private static CommentedFileConfig open(Path file) {
        return CommentedFileConfig.builder(file, TomlFormat.instance()).sync().build();
    }

    private static FileTime modified(Path file) {
        try {
            return Files.getLastModifiedTime(file);
        } catch (IOException e) {
            return FileTime.fromMillis(0);
        }
    }
}
