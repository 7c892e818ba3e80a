// Stand-in for NeoForge's transforming class loader: the JVM's system class loader, which defines the game's own classes from the class path through Mixin's transformer and leaves the JDK and the libraries Mixin stands on to its parent.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Started by {@code -Djava.system.class.loader=net.neoforged.fml.loading.HostClassLoader}. Before the
 * first game class loads it boots Mixin with every config named under {@code [[mixins]]} in the mods'
 * {@code neoforge.mods.toml}, as a client, and moves it through the INIT and DEFAULT phases.
 */
public final class HostClassLoader extends ClassLoader {
    /** Loaded by the parent: Mixin, its ASM and Guava, the loggers, the test runners and this loader's own service. */
    private static final List<String> PARENT_PACKAGES = List.of("org.spongepowered.", "org.objectweb.asm.",
            "com.google.", "org.slf4j.", "org.apache.logging.", "org.junit.", "org.opentest4j.", "org.apiguardian.",
            "org.apache.maven.", "net.neoforged.fml.loading.HostClassLoader", "net.neoforged.fml.loading.HostMixin");

    static {
        registerAsParallelCapable();
    }

    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();
    private volatile IMixinTransformer transformer;
    private boolean booting;

    public HostClassLoader(ClassLoader parent) {
        super("host", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (PARENT_PACKAGES.stream().anyMatch(name::startsWith)) {
            return super.loadClass(name, resolve);
        }
        URL resource = getParent().getResource(name.replace('.', '/') + ".class");
        if (resource != null && resource.getProtocol().equals("jrt")) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                loaded = define(name, resource);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    private Class<?> define(String name, URL resource) throws ClassNotFoundException {
        IMixinTransformer mixins = boot();
        byte[] bytes;
        if (resource == null) {
            // Classes Mixin makes up itself (argument bundles and the like) have no file.
            bytes = mixins == null ? null : mixins.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
            if (bytes == null) {
                throw new ClassNotFoundException(name);
            }
        } else {
            try (InputStream in = resource.openStream()) {
                bytes = in.readAllBytes();
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
            if (mixins != null) {
                bytes = mixins.transformClassBytes(name, name, bytes);
            }
        }
        return defineClass(name, bytes, 0, bytes.length, resource == null ? null : domain(resource, name));
    }

    /** One domain a jar or folder, so that a class's code source names where it came from. */
    private ProtectionDomain domain(URL resource, String name) {
        String url = resource.toString();
        String root = url.startsWith("jar:") ? url.substring(4, url.indexOf("!/"))
                : url.substring(0, url.length() - (name.length() + ".class".length()));
        return domains.computeIfAbsent(root, location -> {
            try {
                return new ProtectionDomain(new CodeSource(new URL(location), (Certificate[]) null), null, this, null);
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Boots Mixin once, on the first game class; classes asked for while it boots load as they are. */
    private synchronized IMixinTransformer boot() {
        if (transformer != null || booting) {
            return transformer;
        }
        booting = true;
        MixinBootstrap.init();
        try {
            for (URL toml : Collections.list(getResources("META-INF/neoforge.mods.toml"))) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8))) {
                    boolean mixins = false;
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        line = line.strip();
                        if (line.startsWith("[")) {
                            mixins = line.equals("[[mixins]]");
                        } else if (mixins && line.startsWith("config")) {
                            Mixins.addConfiguration(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Mixin could not enter its phases", e);
        }
        transformer = HostMixinService.transformer();
        return transformer;
    }
}
