/*
 * Loads every .json file from the save's tutorials directory, compiles each with the given
 * compiler and gathers the results into a LoadResult. Files are handled in file-name order. A
 * failure in one file becomes a diagnostic without stopping the others. LoadResult.installInto
 * then hands the whole set and its diagnostics to a TutorialCatalog in one replace call.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.brabefen.taov.arcade.runtime.config.ArcadeConfigPaths;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** 从存档的教程目录加载并编译教程定义。 */
public final class TutorialDefinitionStore {
    private final TutorialDefinitionCompiler compiler;

    public TutorialDefinitionStore(TutorialDefinitionCompiler compiler) {
        this.compiler = Objects.requireNonNull(compiler, "compiler");
    }

    public LoadResult load(Path saveRoot) throws IOException {
        Path directory = new ArcadeConfigPaths(Objects.requireNonNull(saveRoot, "saveRoot")).tutorials();
        // A missing directory is not an error: the result is empty and has no diagnostics.
        if (!Files.isDirectory(directory)) return new LoadResult(Map.of(), List.of());
        List<Path> files;
        try (Stream<Path> stream = Files.list(directory)) {
            files = stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .collect(Collectors.toCollection(ArrayList::new));
        }
        var definitions = new LinkedHashMap<TutorialId, TutorialDefinition>();
        var diagnostics = new ArrayList<TutorialCatalog.TutorialDiagnostic>();
        for (Path file : files) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonElement element = JsonParser.parseReader(reader);
                if (!element.isJsonObject()) throw new TutorialDefinitionException("$", "tutorial root must be an object");
                TutorialDefinition definition = compiler.compile(element.getAsJsonObject());
                // The first file to claim an id keeps it. Later files with that id are reported by
                // path and dropped.
                TutorialDefinition previous = definitions.putIfAbsent(definition.id(), definition);
                if (previous != null) diagnostics.add(new TutorialCatalog.TutorialDiagnostic(file.toString(), "duplicate tutorial id " + definition.id().value()));
            } catch (RuntimeException | IOException exception) {
                diagnostics.add(new TutorialCatalog.TutorialDiagnostic(file.toString(), exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage()));
            }
        }
        return new LoadResult(definitions, diagnostics);
    }

    public record LoadResult(
            Map<TutorialId, TutorialDefinition> definitions,
            List<TutorialCatalog.TutorialDiagnostic> diagnostics
    ) {
        public LoadResult {
            // Map.copyOf does not keep the file order the definitions were loaded in.
            definitions = definitions == null ? Map.of() : Map.copyOf(definitions);
            diagnostics = diagnostics == null ? List.of() : List.copyOf(diagnostics);
        }

        public void installInto(TutorialCatalog catalog) {
            Objects.requireNonNull(catalog, "catalog").replace(definitions, diagnostics);
        }
    }
}
