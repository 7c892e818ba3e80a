// Stand-in for Minecraft's ResourceManager: finds pack files by id under data/<namespace>/ (or assets/) of some root folders.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** Files under data/<namespace>/<path>/, keyed by namespace:<path>/<rest>, that pass the filter. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    /** The file with exactly this id (namespace:path/to/file.ext), if a root has it. */
    default Optional<Resource> getResource(ResourceLocation id) {
        int slash = id.getPath().lastIndexOf('/');
        return Optional.ofNullable(listResources(slash < 0 ? "" : id.getPath().substring(0, slash), id::equals).get(id));
    }

    /** A server data manager over pack roots, e.g. each mod's src/main/resources; later roots win on equal ids. */
    static ResourceManager ofRoots(List<Path> roots) {
        return ofRoots(roots, "data");
    }

    /** packDirectory is "data" for server data packs or "assets" for client resource packs. */
    static ResourceManager ofRoots(List<Path> roots, String packDirectory) {
        return (path, filter) -> {
            Map<ResourceLocation, Resource> found = new TreeMap<>(java.util.Comparator.comparing(ResourceLocation::toString));
            for (Path root : roots) {
                Path data = root.resolve(packDirectory);
                if (!Files.isDirectory(data)) {
                    continue;
                }
                try (Stream<Path> namespaces = Files.list(data)) {
                    for (Path namespace : namespaces.toList()) {
                        Path base = namespace.resolve(path);
                        if (!Files.isDirectory(base)) {
                            continue;
                        }
                        try (Stream<Path> files = Files.walk(base)) {
                            files.filter(Files::isRegularFile).forEach(file -> {
                                String rest = namespace.relativize(file).toString().replace('\\', '/');
                                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace.getFileName().toString(), rest);
                                if (filter.test(id)) {
                                    found.put(id, new Resource(file));
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return found;
        };
    }
}
