/*
 * Stands in for Velocity's plugin manager and plugin loader. Every jar in plugins/ that carries a
 * velocity-plugin.json is a plugin: its id, name, version, authors, dependencies and main class
 * are read from that file. Plugins load after the ones they depend on, each in its own class
 * loader (a URLClassLoader over its jar whose parent is the host's loader, which has the Velocity
 * API, adventure, Gson and Guice). The main class is built as Velocity's injector would, by its
 * @Inject constructor (else its no-argument one), with the proxy, a java.util.logging logger named
 * after the main class, and the plugin's data folder plugins/<id> for a Path marked
 * @DataDirectory; nothing else is offered. The containers answer lookups by id and by main
 * instance.
 */
package kordon.stubs.velocity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Parameter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

/**
 * The plugin manager of the host stand-in.
 */
final class HostPluginManager implements PluginManager {

    /** What velocity-plugin.json says, and the jar it came from. */
    record Description(String id, String name, String version, List<String> authors,
                       List<String> dependencies, String main, Path source) implements PluginDescription {

        @Override
        public Optional<String> getVersion() {
            return Optional.ofNullable(version);
        }

        @Override
        public Optional<Path> getSource() {
            return Optional.of(source);
        }
    }

    /** A loaded plugin: its description and, once built, its main instance. */
    static final class Container implements PluginContainer {

        private final Description description;
        private volatile Object instance;

        Container(Description description) {
            this.description = description;
        }

        @Override
        public PluginDescription getDescription() {
            return description;
        }

        @Override
        public Optional<?> getInstance() {
            return Optional.ofNullable(instance);
        }

        Description description() {
            return description;
        }

        @Override
        public String toString() {
            return "Container{" + description.id() + "}";
        }
    }

    private final Logger logger;
    /** By id, in load order. */
    private final Map<String, Container> plugins = new LinkedHashMap<>();

    HostPluginManager(Logger logger) {
        this.logger = logger;
    }

    /** Finds, orders and builds the plugins in {@code folder}. */
    void loadPlugins(Path folder, ProxyServer proxy) throws IOException {
        Files.createDirectories(folder);
        // By file name, so the order never depends on the directory listing.
        Map<String, Description> found = new TreeMap<>();
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(folder, "*.jar")) {
            for (Path jar : jars) {
                Description d = describe(jar);
                if (d == null) {
                    continue;
                }
                if (found.values().stream().anyMatch(o -> o.id().equals(d.id()))) {
                    logger.warning("Found a duplicate plugin " + d.id() + " in " + jar.getFileName() + "; skipped");
                    continue;
                }
                found.put(jar.getFileName().toString(), d);
            }
        }
        for (Description d : ordered(found.values())) {
            load(d, folder, proxy);
        }
    }

    /** The description in the jar's velocity-plugin.json, or null when it has none. */
    private Description describe(Path jar) {
        try (JarFile file = new JarFile(jar.toFile())) {
            ZipEntry entry = file.getEntry("velocity-plugin.json");
            if (entry == null) {
                logger.warning(jar.getFileName() + " has no velocity-plugin.json; not a Velocity plugin");
                return null;
            }
            JsonObject json;
            try (InputStream in = file.getInputStream(entry)) {
                json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            List<String> dependencies = new ArrayList<>();
            if (json.has("dependencies")) {
                for (JsonElement dep : json.getAsJsonArray("dependencies")) {
                    dependencies.add(dep.getAsJsonObject().get("id").getAsString());
                }
            }
            List<String> authors = new ArrayList<>();
            if (json.has("authors")) {
                json.getAsJsonArray("authors").forEach(a -> authors.add(a.getAsString()));
            }
            String id = json.get("id").getAsString();
            return new Description(id,
                    json.has("name") ? json.get("name").getAsString() : id,
                    json.has("version") ? json.get("version").getAsString() : null,
                    authors, dependencies, json.get("main").getAsString(), jar.toAbsolutePath());
        } catch (IOException | RuntimeException e) {
            logger.log(Level.SEVERE, "Unable to read the plugin description of " + jar.getFileName(), e);
            return null;
        }
    }

    /** Each plugin after the present plugins it depends on (optional or not). */
    private static List<Description> ordered(Collection<Description> found) {
        List<Description> out = new ArrayList<>();
        List<Description> left = new ArrayList<>(found);
        while (!left.isEmpty()) {
            boolean progress = false;
            for (Description d : List.copyOf(left)) {
                boolean ready = d.dependencies().stream().allMatch(dep ->
                        out.stream().anyMatch(o -> o.id().equals(dep))
                                || left.stream().noneMatch(o -> o.id().equals(dep)));
                if (ready) {
                    out.add(d);
                    left.remove(d);
                    progress = true;
                }
            }
            if (!progress) {
                // A dependency cycle: the rest load in name order.
                out.addAll(left);
                left.clear();
            }
        }
        return out;
    }

    private void load(Description d, Path folder, ProxyServer proxy) {
        Container container = new Container(d);
        try {
            URLClassLoader loader = new URLClassLoader("plugin " + d.id(),
                    new URL[] {d.source().toUri().toURL()}, HostPluginManager.class.getClassLoader());
            Class<?> main = Class.forName(d.main(), true, loader);
            Constructor<?> constructor = injectable(main);
            Object[] args = new Object[constructor.getParameterCount()];
            Parameter[] params = constructor.getParameters();
            for (int i = 0; i < params.length; i++) {
                Class<?> type = params[i].getType();
                if (type == ProxyServer.class) {
                    args[i] = proxy;
                } else if (type == Logger.class) {
                    args[i] = Out.pluginLogger(main.getName(), d.id());
                } else if (type == Path.class && params[i].isAnnotationPresent(DataDirectory.class)) {
                    args[i] = folder.resolve(d.id());
                } else {
                    throw new IllegalStateException("the host cannot inject " + params[i]);
                }
            }
            container.instance = constructor.newInstance(args);
            plugins.put(d.id(), container);
            logger.info("Loaded plugin " + d.id() + " " + d.version() + " by " + String.join(", ", d.authors())
                    + " (" + folder.relativize(d.source()) + ")");
        } catch (InvocationTargetException e) {
            logger.log(Level.SEVERE, "Can't create plugin " + d.id(), e.getCause());
        } catch (ReflectiveOperationException | IOException | LinkageError | RuntimeException e) {
            logger.log(Level.SEVERE, "Can't create plugin " + d.id(), e);
        }
    }

    /** The constructor an injector would use: the one marked @Inject, else the no-argument one. */
    private static Constructor<?> injectable(Class<?> main) throws NoSuchMethodException {
        for (Constructor<?> c : main.getConstructors()) {
            for (Annotation a : c.getAnnotations()) {
                // Guice's, jakarta's or javax's: all are named Inject.
                if (a.annotationType().getSimpleName().equals("Inject")) {
                    return c;
                }
            }
        }
        return main.getConstructor();
    }

    /** Every loaded plugin, in load order. */
    Collection<Container> containers() {
        return List.copyOf(plugins.values());
    }

    /** The id of the plugin whose main instance this is, for log lines. */
    String idOf(Object instance) {
        return fromInstance(instance).map(c -> ((Container) c).description().id()).orElse(String.valueOf(instance));
    }

    @Override
    public Optional<PluginContainer> getPlugin(String id) {
        return Optional.ofNullable(plugins.get(id));
    }

    @Override
    public Optional<PluginContainer> fromInstance(Object instance) {
        for (Container c : plugins.values()) {
            if (c.instance == instance) {
                return Optional.of(c);
            }
        }
        return Optional.empty();
    }
}
