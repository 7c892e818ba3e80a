/*
 * Builds language files during data generation from hand-written JSON sources kept in a mod's
 * lang_source resource folder. One path merges the en_us source into a NeoForge LanguageProvider
 * as fallbacks, adding only keys the provider has not already generated. The other registers a
 * provider that copies a locale's source file unchanged into the generated lang folder. Both find
 * the source by searching upward from the working directory, and both parse it with one reader
 * that requires a top-level JSON object.
 */
package com.brabefen.taov.core.foundation.lang;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.neoforged.neoforge.common.data.LanguageProvider;
import net.neoforged.neoforge.data.event.GatherDataEvent;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public final class TaovLangData {
    public static final String EN_US = "en_us";

    private static final Logger LOGGER = LogUtils.getLogger();

    private TaovLangData() {
    }

    /**
     * Call this after the provider's own add calls, because the skip check only sees keys already
     * in its map. Generated values therefore win, and add is never given a key the map already
     * holds. Values that are not JSON strings, such as numbers or nested objects, are logged and
     * skipped. A missing source file only produces a warning.
     */
    public static void addManualEnUsFallbacks(@NotNull LanguageProvider provider, @NotNull String modId) {
        Objects.requireNonNull(provider, "provider");
        Objects.requireNonNull(modId, "modId");

        Path path = resolveSourceLangPath(modId, EN_US);
        if (!Files.isRegularFile(path)) {
            LOGGER.warn(
                    "Manual {} lang source for {} not found at {}; generated lang will contain generated keys only.",
                    EN_US,
                    modId,
                    path
            );
            return;
        }

        Map<String, String> generated = generatedTranslations(provider);
        JsonObject manual = readLang(path);
        int added = 0;
        for (Map.Entry<String, JsonElement> entry : manual.entrySet()) {
            if (generated.containsKey(entry.getKey())) {
                continue;
            }
            JsonElement value = entry.getValue();
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                LOGGER.warn("Skipping non-string {} lang value for key {}", EN_US, entry.getKey());
                continue;
            }
            provider.add(entry.getKey(), value.getAsString());
            added++;
        }
        LOGGER.info("Merged {} manual {} fallback translations for {}.", added, EN_US, modId);
    }

    public static void addClientLocaleProvider(@NotNull GatherDataEvent event, @NotNull String modId, @NotNull String locale) {
        Objects.requireNonNull(event, "event");
        // Registers the provider only when client assets are being generated; otherwise the locale
        // is skipped without a message.
        if (event.includeClient()) {
            event.addProvider(new ResourceLangProvider(event.getGenerator().getPackOutput(), modId, locale));
        }
    }

    /**
     * Tries src/main/resources/assets/<modId>/lang_source/<locale>.json under the working
     * directory, then under each ancestor up to the filesystem root, and returns the first regular
     * file found. This lets a run started from a subfolder still reach the project's source. If
     * nothing matches, it returns the path under the working directory, which callers then report
     * as missing.
     */
    private static Path resolveSourceLangPath(@NotNull String modId, @NotNull String locale) {
        Path relative = Path.of("src", "main", "resources", "assets", modId, "lang_source", locale + ".json");
        for (Path current = Path.of("").toAbsolutePath(); current != null; current = current.getParent()) {
            Path candidate = current.resolve(relative);
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        return Path.of("").toAbsolutePath().resolve(relative);
    }

    /**
     * Throws IllegalStateException both when the file cannot be read and when its root is an array
     * or primitive rather than an object.
     */
    private static JsonObject readLang(@NotNull Path path) {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonObject()) {
                throw new IllegalStateException("Lang source must be a JSON object: " + path);
            }
            return root.getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read lang source: " + path, e);
        }
    }

    /**
     * Reads LanguageProvider's private data field by reflection and returns that map object
     * itself. A renamed field or refused access becomes an IllegalStateException.
     */
    private static Map<String, String> generatedTranslations(@NotNull LanguageProvider provider) {
        try {
            Field field = LanguageProvider.class.getDeclaredField("data");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, String> data = (Map<String, String>) field.get(provider);
            return data;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to inspect generated language translations.", e);
        }
    }

    /**
     * Writes the parsed source, including any non-string values, to
     * assets/<modId>/lang/<locale>.json under the pack output. A missing source completes at once
     * and writes nothing.
     */
    private static final class ResourceLangProvider implements DataProvider {
        private final PackOutput output;
        private final String modId;
        private final String locale;

        private ResourceLangProvider(@NotNull PackOutput output, @NotNull String modId, @NotNull String locale) {
            this.output = Objects.requireNonNull(output, "output");
            this.modId = Objects.requireNonNull(modId, "modId");
            this.locale = Objects.requireNonNull(locale, "locale");
        }

        @Override
        public CompletableFuture<?> run(@NotNull CachedOutput cachedOutput) {
            Path source = resolveSourceLangPath(modId, locale);
            if (!Files.isRegularFile(source)) {
                LOGGER.warn("Manual {} lang source for {} not found at {}.", locale, modId, source);
                return CompletableFuture.completedFuture(null);
            }

            JsonObject root = readLang(source);
            Path target = output.getOutputFolder()
                    .resolve("assets")
                    .resolve(modId)
                    .resolve("lang")
                    .resolve(locale + ".json");
            return DataProvider.saveStable(cachedOutput, root, target);
        }

        @Override
        public String getName() {
            return "Taov " + modId + " " + locale + " Language";
        }
    }
}
