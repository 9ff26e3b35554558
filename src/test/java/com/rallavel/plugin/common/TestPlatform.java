/*
 * The host the tests run the plugin in: a Platform over a temporary plugins folder (data folder
 * plugins/Kordon, jar plugins/Kordon.jar) that keeps every console line and staff message, with a
 * Player and a Sender that keep what they were sent. startCore builds KordonCore through its test
 * seam on a real single-thread scheduler; close stops every core it started, closes what it was
 * given to own and clears -Dkordon.panelUrl. Shared by the tests of every package.
 */
package com.rallavel.plugin.common;

import com.rallavel.plugin.common.login.LoginVerdict;
import com.rallavel.plugin.common.platform.KickCause;
import com.rallavel.plugin.common.platform.OnlinePlayer;
import com.rallavel.plugin.common.platform.Platform;
import com.rallavel.plugin.common.platform.Sender;
import com.rallavel.plugin.common.util.ExecutorScheduler;
import com.rallavel.plugin.common.util.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.fail;

/** A test host: everything the plugin says is kept for the test to read. */
public final class TestPlatform implements Platform, AutoCloseable {

    /** The key the tests run with, and another well-formed one. */
    public static final String KEY = "kdn_0123456789abcdef0123456789abcdef";
    public static final String OTHER_KEY = "kdn_fedcba9876543210fedcba9876543210";

    private final String id;
    private final Path plugins;
    private final Path data;
    private final Path jar;
    private final Logger logger = Logger.getAnonymousLogger();
    /** Console lines as "LEVEL text". */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final List<String> staff = new CopyOnWriteArrayList<>();
    /** Remote kicks the core fired, as "CAUSE message". */
    private final List<String> remoteKicks = new CopyOnWriteArrayList<>();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final List<AutoCloseable> owned = new ArrayList<>();
    /** What the host does when a player's connection closes (the platform's quit event). */
    private volatile Consumer<Player> onQuit = p -> { };

    /** A host named {@code platformId} whose plugins folder is {@code root}/plugins. */
    public TestPlatform(Path root, String platformId) throws IOException {
        this.id = platformId;
        this.plugins = Files.createDirectories(root.resolve("plugins"));
        this.data = plugins.resolve("Kordon");
        this.jar = plugins.resolve("Kordon.jar");
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { lines.add(r.getLevel() + " " + r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    // ── What the tests drive ────────────────────────────────────────────────

    /** Builds and starts a core on this host (the test seam), stopped again by {@link #close}. */
    public KordonCore startCore() {
        ScheduledExecutorService pool = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "test-worker");
            t.setDaemon(true);
            return t;
        });
        KordonCore core = new KordonCore(this, SystemClock.INSTANCE, new ExecutorScheduler(pool));
        own(() -> {
            core.stop(Duration.ZERO);
            pool.shutdownNow();
        });
        core.start();
        return core;
    }

    /** Sets -Dkordon.panelUrl until {@link #close}. */
    public void panelUrl(String url) {
        System.setProperty(KordonInfo.PANEL_URL_PROPERTY, url);
    }

    /** Closed with this host, in reverse order. */
    public <T extends AutoCloseable> T own(T thing) {
        synchronized (owned) {
            owned.add(thing);
        }
        return thing;
    }

    /** A player connected to this host (not yet told to the core). */
    public Player connect(String name, String ip) {
        Player p = new Player(name, ip);
        online.add(p);
        return p;
    }

    /** Runs when a player's connection closes, as the platform's quit event would. */
    public void onQuit(Consumer<Player> hook) {
        onQuit = hook;
    }

    public List<String> lines() { return List.copyOf(lines); }

    public List<String> staffMessages() { return List.copyOf(staff); }

    public List<String> remoteKicks() { return List.copyOf(remoteKicks); }

    /** The first console line holding {@code part}, or null. */
    public String line(String part) {
        return lines.stream().filter(l -> l.contains(part)).findFirst().orElse(null);
    }

    /** Waits up to 10 s for {@code condition}, polling; fails naming {@code what} and the console. */
    public void await(String what, BooleanSupplier condition) {
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) fail("timed out waiting for " + what + "; console:\n" + String.join("\n", lines));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted waiting for " + what);
            }
        }
    }

    /** A jar at {@code path} holding one entry. */
    public static Path jar(Path path, String entry, String content) throws IOException {
        try (OutputStream out = Files.newOutputStream(path); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return path;
    }

    /** A port on 127.0.0.1 that nothing listens on. */
    public static int closedPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @Override
    public void close() {
        List<AutoCloseable> all;
        synchronized (owned) {
            all = new ArrayList<>(owned);
            owned.clear();
        }
        for (int i = all.size() - 1; i >= 0; i--) {
            try {
                all.get(i).close();
            } catch (Exception ignored) {
                // the next one still closes
            }
        }
        System.clearProperty(KordonInfo.PANEL_URL_PROPERTY);
    }

    // ── Platform ────────────────────────────────────────────────────────────

    @Override public String platformId() { return id; }
    @Override public String serverVersion() { return "test-host 1.0"; }
    @Override public String pluginVersion() { return KordonInfo.version(); }
    @Override public boolean onlineMode() { return true; }
    @Override public int onlineCount() { return online.size(); }
    @Override public Path dataFolder() { return data; }
    @Override public Path pluginJar() { return jar; }
    @Override public Path pluginsFolder() { return plugins; }
    @Override public Logger logger() { return logger; }
    @Override public Collection<OnlinePlayer> onlinePlayers() { return List.copyOf(online); }

    @Override
    public Optional<OnlinePlayer> player(UUID uuid) {
        return online.stream().filter(p -> p.uuid.equals(uuid)).map(OnlinePlayer.class::cast).findFirst();
    }

    @Override
    public Optional<OnlinePlayer> player(String name) {
        return online.stream().filter(p -> p.name.equalsIgnoreCase(name)).map(OnlinePlayer.class::cast).findFirst();
    }

    @Override public void notifyStaff(String permission, String message) { staff.add(message); }

    @Override
    public boolean fireRemoteKick(OnlinePlayer player, KickCause cause, String message) {
        remoteKicks.add(cause + " " + message);
        return true;
    }

    /** No other plugin listens: the core's verdict stands. */
    @Override public LoginVerdict fireLoginChecked(Object rawEvent, LoginVerdict core) { return core; }

    // ── A player and a command sender ───────────────────────────────────────

    /** A connected player; it is its own connection key. */
    public final class Player implements OnlinePlayer {
        private final UUID uuid;
        private final String name;
        private final String ip;
        private volatile boolean connected = true;
        private volatile String disconnectedWith;
        private final List<String> messages = new CopyOnWriteArrayList<>();

        Player(String name, String ip) {
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.name = name;
            this.ip = ip;
        }

        /** The reason it was disconnected with, or null while connected. */
        public String disconnectedWith() { return disconnectedWith; }

        public List<String> messages() { return List.copyOf(messages); }

        @Override public UUID uuid() { return uuid; }
        @Override public String name() { return name; }
        @Override public String ip() { return ip; }
        @Override public int protocol() { return 767; }
        @Override public String backend() { return "lobby"; }
        @Override public String clientBrand() { return "vanilla"; }
        @Override public String locale() { return "en_us"; }
        @Override public boolean bedrock() { return false; }
        @Override public Object connectionKey() { return this; }
        @Override public boolean connected() { return connected; }
        @Override public boolean hasPermission(String permission) { return false; }
        @Override public void sendMessage(String message) { messages.add(message); }

        @Override
        public void disconnect(String reason) {
            disconnectedWith = reason;
            connected = false;
            online.remove(this);
            onQuit.accept(this);
        }
    }

    /** A command sender holding every permission; the console unless given a player name. */
    public static final class TestSender implements Sender {
        private final String name;
        private final List<String> received = new CopyOnWriteArrayList<>();

        public TestSender(String name) { this.name = name; }

        /** The console. */
        public static TestSender ofConsole() { return new TestSender(null); }

        /** Every line it was sent, a link as "text url". */
        public List<String> received() { return List.copyOf(received); }

        @Override public String name() { return name == null ? "CONSOLE" : name; }
        @Override public UUID uuid() { return name == null ? null : UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)); }
        @Override public boolean console() { return name == null; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void send(String message) { received.add(message); }
        @Override public void sendLink(String text, String url, String hover) { received.add(text + " " + url); }
    }
}
