/*
 * Stands in for the Kordon panel, the remote service whose HTTP API the plugin calls (it cannot be
 * had here). A small HTTP server on 127.0.0.1 answers POST /api/v1/mc/{heartbeat,login,sync,lists,
 * lookup} in the plugin's own dto records, read and written with the plugin's own Json codec. One
 * key is accepted; any other Bearer key gets 401 with an error envelope. Every answer is computed
 * from state built only from the requests it was sent: list entries (lists), sessions (sync joins,
 * infos, quits and snapshots), checked logins (login) and kicks still owed to a proxy instance.
 * Mode, fail-open and the latest plugin version are start options. One line per answered request
 * is printed so a person can watch; tests in the same JVM use start(), port(), lines(), close().
 */
package kordon.stubs.panel;

import com.rallavel.plugin.common.api.dto.Actor;
import com.rallavel.plugin.common.api.dto.ErrorBody;
import com.rallavel.plugin.common.api.dto.HeartbeatRequest;
import com.rallavel.plugin.common.api.dto.HeartbeatResponse;
import com.rallavel.plugin.common.api.dto.Kick;
import com.rallavel.plugin.common.api.dto.ListsRequest;
import com.rallavel.plugin.common.api.dto.ListsResponse;
import com.rallavel.plugin.common.api.dto.LoginRequest;
import com.rallavel.plugin.common.api.dto.LoginResponse;
import com.rallavel.plugin.common.api.dto.LookupRequest;
import com.rallavel.plugin.common.api.dto.LookupResponse;
import com.rallavel.plugin.common.api.dto.SyncEvent;
import com.rallavel.plugin.common.api.dto.SyncRequest;
import com.rallavel.plugin.common.api.dto.SyncResponse;
import com.rallavel.plugin.common.command.ArgParser;
import com.rallavel.plugin.common.install.Tokens;
import com.rallavel.plugin.common.json.Json;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The panel stand-in. Start it with {@link #start} (or {@link #main} from {@code stubs/panel/run});
 * every answer is worked out from what earlier requests told it.
 */
public final class PanelStub implements AutoCloseable {

    /** Start options: {@code mode} is "protect" or "monitor"; {@code latestVersion} may be null. */
    public record Options(String mode, boolean failOpen, String latestVersion) {
        public static final Options DEFAULT = new Options("protect", true, null);
    }

    /** The panel's own texts; the plugin fills {NICK}/{IP} and & colour codes. */
    static final String BLACKLIST_MESSAGE = "&cYou are on this server's blacklist.";
    static final String CHECK_FAILED_MESSAGE = "&cYour connection could not be checked, {NICK}. Try again in a minute.";
    static final String BLOCKED_NOTICE = "&7[Kordon] &f{NICK} &7({IP}) &cwas not let in: the check failed.";

    /** The pace it asks for: the shortest the plugin accepts, so a person sees things move. */
    static final int HEARTBEAT_SEC = 15;
    static final HeartbeatResponse.Sync SYNC_PACE = new HeartbeatResponse.Sync(2, 5, 30, 500, 512 * 1024);

    private static final String BASE = "/api/v1/mc/";
    private static final Map<String, Duration> EXPIRIES = Map.of(
            "1h", Duration.ofHours(1), "1d", Duration.ofDays(1),
            "7d", Duration.ofDays(7), "30d", Duration.ofDays(30));

    /** A list entry; {@code expiresAt} null means never. */
    record Entry(String list, String kind, String value, String note, Instant expiresAt, String by) {
        boolean matches(String name, String ip) {
            return kind.equals("name") ? name != null && value.equalsIgnoreCase(name) : covers(value, ip);
        }
    }

    /** One session as the sync requests described it. */
    static final class Session {
        final String sid;
        final String instance;
        String name;
        String ip;
        String backend;
        String brand;
        String locale;
        Integer pingMs;
        /** A kick was sent or queued for it: not kicked twice. */
        boolean kicked;
        Instant joinedAt;
        Instant leftAt;
        String leftReason;

        Session(String sid, String instance) {
            this.sid = sid;
            this.instance = instance;
        }

        boolean online() {
            return leftAt == null;
        }
    }

    /** One checked login and what was decided. */
    record Login(long id, String name, String ip, Instant at, String decision) {}

    private final String key;
    private final Options options;
    private final HttpServer server;
    private final ExecutorService threads;
    private final List<String> printed = new ArrayList<>();

    // The state, guarded by this.
    /** list -> (kind:value lower-cased) -> entry */
    private final Map<String, Map<String, Entry>> lists = Map.of(
            ListsRequest.WHITELIST, new LinkedHashMap<>(), ListsRequest.BLACKLIST, new LinkedHashMap<>());
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<Login> logins = new ArrayList<>();
    /** Kicks owed to a proxy instance, delivered with its next sync answer. */
    private final Map<String, List<Kick>> pendingKicks = new HashMap<>();
    private long nextLoginId = 1;

    private PanelStub(int port, String key, Options options) throws IOException {
        this.key = Objects.requireNonNull(key, "key");
        this.options = options == null ? Options.DEFAULT : options;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.threads = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "panel-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(threads);
        server.createContext(BASE, this::handle);
    }

    /** Starts the stand-in on 127.0.0.1:{@code port} (0 picks a free port) accepting only {@code key}. */
    public static PanelStub start(int port, String key, Options options) throws IOException {
        PanelStub stub = new PanelStub(port, key, options);
        stub.server.start();
        return stub;
    }

    /** The port it listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** The lines printed so far, one per answered request. */
    public List<String> lines() {
        synchronized (printed) {
            return List.copyOf(printed);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        threads.shutdownNow();
    }

    // ── HTTP ────────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        try {
            String endpoint = ex.getRequestURI().getPath().substring(BASE.length());
            Class<?> type = switch (endpoint) {
                case "heartbeat" -> HeartbeatRequest.class;
                case "login" -> LoginRequest.class;
                case "sync" -> SyncRequest.class;
                case "lists" -> ListsRequest.class;
                case "lookup" -> LookupRequest.class;
                default -> null;
            };
            if (type == null) {
                print(ex.getRequestURI().getPath() + ": 404");
                reply(ex, 404, error("not_found", "no such endpoint"));
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                print(endpoint + ": 405 (" + ex.getRequestMethod() + ")");
                reply(ex, 405, error("method_not_allowed", "POST only"));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (!("Bearer " + key).equals(auth)) {
                print(endpoint + ": refused, 401 (" + (auth == null ? "no key" : "wrong key") + ")");
                reply(ex, 401, error("unauthorized", "unknown server key"));
                return;
            }
            Object request = Json.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), type);
            Object answer;
            synchronized (this) {
                prune(Instant.now());
                answer = switch (request) {
                    case null -> refuse(400, "bad_request", "the body is not a " + endpoint + " request");
                    case HeartbeatRequest r -> heartbeat(r);
                    case LoginRequest r -> login(r);
                    case SyncRequest r -> sync(r);
                    case ListsRequest r -> lists(r);
                    case LookupRequest r -> lookup(r);
                    default -> throw new IllegalStateException(endpoint);
                };
            }
            if (answer instanceof Refusal r) {
                print(endpoint + ": refused, " + r.status() + " " + r.body().error().message());
                reply(ex, r.status(), r.body());
            } else {
                reply(ex, 200, answer);
            }
        } catch (RuntimeException e) {
            print("error: " + e);
            reply(ex, 500, error("server_error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** A refused request: status and error envelope. */
    private record Refusal(int status, ErrorBody body) {}

    private static ErrorBody error(String code, String message) {
        return new ErrorBody(new ErrorBody.Detail(code, message));
    }

    private static Refusal refuse(int status, String code, String message) {
        return new Refusal(status, error(code, message));
    }

    private static void reply(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = Json.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void print(String line) {
        String out = "[panel] " + line;
        synchronized (printed) {
            printed.add(out);
        }
        System.out.println(out);
    }

    // ── Endpoints (called under this) ───────────────────────────────────────

    private Object heartbeat(HeartbeatRequest r) {
        print("heartbeat " + r.platform() + " " + r.serverVersion() + ", plugin " + r.pluginVersion()
                + ", " + r.playersOnline() + " online, instance " + shortId(r.instance())
                + " -> ok, " + options.mode() + (options.failOpen() ? ", fail-open" : ", fail-closed")
                + (options.latestVersion() == null ? "" : ", latest " + options.latestVersion()));
        return new HeartbeatResponse(true,
                new HeartbeatResponse.Server(serverId(), "stand-in panel on 127.0.0.1:" + port()),
                options.mode(), options.failOpen(),
                new HeartbeatResponse.Messages(null, BLACKLIST_MESSAGE, null, CHECK_FAILED_MESSAGE),
                HEARTBEAT_SEC, settingsVersion(),
                new HeartbeatResponse.Features(SYNC_PACE, true, true),
                options.latestVersion() == null ? null : new HeartbeatResponse.Plugin(options.latestVersion(), null),
                new HeartbeatResponse.Notices(BLOCKED_NOTICE));
    }

    private Object login(LoginRequest r) {
        if (r.name() == null) {
            return refuse(400, "bad_request", "a login needs a name");
        }
        Entry white = match(ListsRequest.WHITELIST, r.name(), r.ip());
        Entry black = match(ListsRequest.BLACKLIST, r.name(), r.ip());
        long id = nextLoginId++;
        LoginResponse answer;
        String decision;
        if (black == null || white != null) {
            decision = white != null ? "allowed (whitelist)" : "allowed";
            answer = new LoginResponse(true, "allow", white != null ? "whitelist" : "clean",
                    white != null ? List.of("whitelist") : List.of(), null, false, id);
        } else if (monitor()) {
            decision = "would have been blocked (blacklist, monitor mode)";
            answer = new LoginResponse(true, "allow", "blacklist", List.of("blacklist"), null, true, id,
                    "&7[Kordon] &f" + r.name() + " &ewould have been blocked: blacklist " + describe(black));
        } else {
            decision = "blocked (blacklist)";
            answer = new LoginResponse(false, "block", "blacklist", List.of("blacklist"), blacklistMessage(black),
                    false, id, "&7[Kordon] &f" + r.name() + " &cwas blocked: blacklist " + describe(black));
        }
        logins.add(new Login(id, r.name(), r.ip(), Instant.now(), decision));
        print("login " + r.name() + " " + r.ip() + " -> " + decision + ", login id " + id);
        return answer;
    }

    private Object sync(SyncRequest r) {
        if (r.instance() == null) {
            return refuse(400, "bad_request", "a sync needs an instance");
        }
        Instant now = Instant.now();
        int accepted = 0;
        int skipped = 0;
        Set<String> unknown = new LinkedHashSet<>();
        Set<String> closed = new LinkedHashSet<>();
        List<String> told = new ArrayList<>();
        for (SyncEvent e : r.events() == null ? List.<SyncEvent>of() : r.events()) {
            Session s = e == null ? null : sessions.get(e.sid());
            switch (e) {
                case null -> {
                    skipped++;
                    continue;
                }
                case SyncEvent.Join j -> {
                    s = new Session(j.sid(), r.instance());
                    s.name = j.name();
                    s.ip = j.ip();
                    s.backend = j.backend();
                    s.brand = j.brand();
                    s.locale = j.locale();
                    s.joinedAt = now.minusMillis(j.ago());
                    sessions.put(j.sid(), s);
                    told.add("join " + j.name());
                }
                case SyncEvent.Info i -> {
                    if (s == null) {
                        unknown.add(i.sid());
                        skipped++;
                        continue;
                    }
                    if (i.brand() != null) s.brand = i.brand();
                    if (i.locale() != null) s.locale = i.locale();
                    if (i.backend() != null) s.backend = i.backend();
                    if (i.pingMs() != null) s.pingMs = i.pingMs();
                    told.add("info " + s.name);
                }
                case SyncEvent.Quit q -> {
                    if (s == null) {
                        skipped++;
                        continue;
                    }
                    leave(s, now.minusMillis(q.ago()), q.reason());
                    told.add("quit " + s.name + " (" + q.reason() + ")");
                }
            }
            accepted++;
        }
        if (r.online() != null) {
            // The snapshot: sids it never heard of are unknown, sids it saw leave are closed, and
            // sessions of this instance missing from it (joined before it was taken) are gone.
            Instant taken = now.minusMillis(r.online().ago());
            Set<String> listed = new LinkedHashSet<>(r.online().sids() == null ? List.of() : r.online().sids());
            for (String sid : listed) {
                Session s = sessions.get(sid);
                if (s == null) unknown.add(sid);
                else if (!s.online()) closed.add(sid);
            }
            for (Session s : sessions.values()) {
                if (s.online() && s.instance.equals(r.instance()) && !listed.contains(s.sid)
                        && s.joinedAt.isBefore(taken)) {
                    leave(s, taken, SyncEvent.Quit.REASON_GONE);
                    told.add("gone " + s.name);
                }
            }
            told.add("snapshot " + listed.size() + " online");
        }
        if (r.stopping()) {
            for (Session s : sessions.values()) {
                if (s.online() && s.instance.equals(r.instance())) leave(s, now, SyncEvent.Quit.REASON_GONE);
            }
            told.add("stopping");
        }
        List<Kick> kicks = pendingKicks.getOrDefault(r.instance(), List.of()).stream()
                .filter(k -> sessions.containsKey(k.sid()) && sessions.get(k.sid()).online()).toList();
        pendingKicks.remove(r.instance());
        print("sync " + shortId(r.instance()) + ": " + (told.isEmpty() ? "nothing new" : String.join(", ", told))
                + " -> ok, " + accepted + " accepted, " + skipped + " skipped"
                + (kicks.isEmpty() ? "" : ", " + kicks.size() + " kick(s)")
                + (unknown.isEmpty() ? "" : ", unknown " + unknown.size())
                + (closed.isEmpty() ? "" : ", closed " + closed.size()));
        return new SyncResponse(true, accepted, skipped, kicks,
                new SyncResponse.Resync(List.copyOf(unknown), List.copyOf(closed)),
                null, null, null, settingsVersion());
    }

    private Object lists(ListsRequest r) {
        if (!lists.containsKey(r.list())
                || !(ListsRequest.ADD.equals(r.op()) || ListsRequest.REMOVE.equals(r.op()))) {
            return refuse(400, "bad_request", "op must be add|remove and list whitelist|blacklist");
        }
        String value = r.value() == null ? "" : r.value().strip();
        if (value.isEmpty()) {
            return refuse(422, "invalid_value", "Give a player name or an IP address.");
        }
        String kind = r.kind() == null || r.kind().equals("auto")
                ? (ArgParser.isIpOrCidr(value) ? "ip" : "name") : r.kind();
        if (!kind.equals("ip") && !kind.equals("name")) {
            return refuse(400, "bad_request", "kind must be ip, name or auto");
        }
        if (kind.equals("ip") && !ArgParser.isIpOrCidr(value)) {
            return refuse(422, "invalid_value", value + " is not an IP address or range.");
        }
        Map<String, Entry> list = lists.get(r.list());
        String id = kind + ":" + value.toLowerCase(Locale.ROOT);
        String who = r.actor() == null ? "?" : Actor.CONSOLE.equals(r.actor().type()) ? "console" : r.actor().name();
        List<String> lines = new ArrayList<>();
        String result;
        Entry entry;
        List<Kick> here = new ArrayList<>();
        int elsewhere = 0;
        if (ListsRequest.REMOVE.equals(r.op())) {
            entry = list.remove(id);
            result = entry == null ? ListsResponse.NOT_FOUND : ListsResponse.REMOVED;
            lines.add(entry == null ? value + " (" + kind + ") is not on the " + r.list() + "."
                    : "Removed " + value + " (" + kind + ") from the " + r.list() + ".");
        } else {
            String expiry = r.expiry() == null ? "never" : r.expiry();
            if (!expiry.equals("never") && !EXPIRIES.containsKey(expiry)) {
                return refuse(422, "invalid_value", "Unknown expiry " + expiry + ": use 1h, 1d, 7d, 30d or never.");
            }
            Instant now = Instant.now();
            entry = new Entry(r.list(), kind, value, r.note(),
                    expiry.equals("never") ? null : now.plus(EXPIRIES.get(expiry)).truncatedTo(ChronoUnit.SECONDS),
                    who);
            result = list.put(id, entry) == null ? ListsResponse.ADDED : ListsResponse.UPDATED;
            lines.add((result.equals(ListsResponse.ADDED) ? "Added " : "Updated ") + value + " (" + kind + ") "
                    + (result.equals(ListsResponse.ADDED) ? "to" : "on") + " the " + r.list() + " " + describe(entry) + ".");
            if (r.list().equals(ListsRequest.BLACKLIST)) {
                // A blacklist add reaches the sessions it now refuses: kicked here at once, or owed
                // to the proxy instance that holds them (delivered with that instance's next sync).
                for (Session s : sessions.values()) {
                    if (!s.online() || !entry.matches(s.name, s.ip)) continue;
                    if (s.kicked) {
                        lines.add(s.name + " is online: a kick is already on its way.");
                    } else if (match(ListsRequest.WHITELIST, s.name, s.ip) != null) {
                        lines.add(s.name + " is online but whitelisted: stays.");
                    } else if (monitor()) {
                        lines.add(s.name + " is online: would be kicked (monitor mode).");
                    } else {
                        Kick kick = new Kick(s.sid, blacklistMessage(entry), "blacklist");
                        s.kicked = true;
                        if (s.instance.equals(r.instance())) {
                            here.add(kick);
                            lines.add("Kicked " + s.name + ".");
                        } else {
                            pendingKicks.computeIfAbsent(s.instance, k -> new ArrayList<>()).add(kick);
                            elsewhere++;
                            lines.add(s.name + " is online on another proxy: kicked there on its next sync.");
                        }
                    }
                }
            }
        }
        print("lists " + r.op() + " " + r.list() + " " + value + " (" + kind + ") by " + who + " -> " + result
                + (here.isEmpty() ? "" : ", " + here.size() + " kick(s)")
                + (elsewhere == 0 ? "" : ", " + elsewhere + " owed elsewhere"));
        ListsResponse.Entry wire = entry == null ? null : new ListsResponse.Entry(entry.list(), entry.kind(),
                entry.value(), entry.value(), entry.note(), entry.expiresAt() == null ? null : entry.expiresAt().toString());
        return new ListsResponse(true, result, lines, wire, false, here, elsewhere);
    }

    private Object lookup(LookupRequest r) {
        if (r.query() == null || r.query().isBlank()) {
            return refuse(400, "bad_request", "a lookup needs a query");
        }
        String q = r.query().strip();
        boolean byIp = ArgParser.isIp(q);
        List<String> lines = new ArrayList<>();
        lines.add("What the panel holds of " + q + ":");
        for (Map<String, Entry> list : lists.values()) {
            for (Entry e : list.values()) {
                if (byIp ? e.kind().equals("ip") && covers(e.value(), q) : e.matches(q, null)) {
                    lines.add("On the " + e.list() + ": " + e.value() + " " + describe(e) + ", by " + e.by() + ".");
                }
            }
        }
        List<Session> seen = sessions.values().stream()
                .filter(s -> byIp ? q.equalsIgnoreCase(s.ip) : q.equalsIgnoreCase(s.name)).toList();
        for (Session s : seen.subList(Math.max(0, seen.size() - 5), seen.size())) {
            lines.add((s.online() ? "Online since " + time(s.joinedAt) : "Was on " + time(s.joinedAt) + " to "
                    + time(s.leftAt) + " (" + s.leftReason + ")") + ": " + s.name
                    + (r.showIp() ? " from " + s.ip : "") + ", proxy " + shortId(s.instance)
                    + (s.backend == null ? "" : ", server " + s.backend)
                    + (s.brand == null ? "" : ", brand " + s.brand)
                    + (s.locale == null ? "" : ", locale " + s.locale)
                    + (s.pingMs == null ? "" : ", ping " + s.pingMs + " ms") + ".");
        }
        List<Login> checked = logins.stream()
                .filter(l -> byIp ? q.equalsIgnoreCase(l.ip()) : q.equalsIgnoreCase(l.name())).toList();
        if (!checked.isEmpty()) {
            Login last = checked.get(checked.size() - 1);
            lines.add("Logins checked: " + checked.size() + "; the last at " + time(last.at()) + ": "
                    + last.name() + (byIp || !r.showIp() ? "" : " from " + last.ip()) + " " + last.decision()
                    + " (login id " + last.id() + ").");
        }
        String found = lines.size() == 1 ? "none" : byIp ? "ip" : "player";
        if (lines.size() == 1) {
            lines.add("Nothing: no list entry, session or login.");
        }
        print("lookup " + q + " by " + (r.actor() == null ? "?" : r.actor().type()) + " -> " + found
                + ", " + (lines.size() - 1) + " line(s)");
        return new LookupResponse(true, found, lines, null);
    }

    // ── State helpers ───────────────────────────────────────────────────────

    private boolean monitor() {
        return "monitor".equals(options.mode());
    }

    /** The first entry of {@code list} covering the name or the IP. */
    private Entry match(String list, String name, String ip) {
        for (Entry e : lists.get(list).values()) {
            if (e.matches(name, ip)) return e;
        }
        return null;
    }

    /** Drops the entries whose expiry has passed. */
    private void prune(Instant now) {
        for (Map<String, Entry> list : lists.values()) {
            list.values().removeIf(e -> e.expiresAt() != null && !e.expiresAt().isAfter(now));
        }
    }

    private void leave(Session s, Instant at, String reason) {
        s.leftAt = at;
        s.leftReason = reason;
        List<Kick> owed = pendingKicks.get(s.instance);
        if (owed != null) owed.removeIf(k -> k.sid().equals(s.sid));
    }

    /** The kick text for a blacklist entry: the panel's line plus the entry's note. */
    private static String blacklistMessage(Entry e) {
        return e.note() == null || e.note().isBlank() ? BLACKLIST_MESSAGE : BLACKLIST_MESSAGE + " &7(" + e.note() + ")";
    }

    private static String describe(Entry e) {
        return "(" + (e.expiresAt() == null ? "no expiry" : "until " + e.expiresAt())
                + (e.note() == null ? "" : ", note: " + e.note()) + ")";
    }

    /** Whether an entry value (an IP or an IPv4 range) covers {@code ip}. */
    static boolean covers(String value, String ip) {
        if (ip == null) return false;
        int slash = value.indexOf('/');
        if (slash < 0) return value.equalsIgnoreCase(ip);
        long net = ipv4(value.substring(0, slash));
        long addr = ipv4(ip);
        int bits = Integer.parseInt(value.substring(slash + 1));
        if (net < 0 || addr < 0 || bits > 32) return false;
        long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
        return (net & mask) == (addr & mask);
    }

    /** An IPv4 dotted quad as a number, or -1. */
    private static long ipv4(String s) {
        String[] p = s.split("\\.");
        if (p.length != 4) return -1;
        long n = 0;
        for (String o : p) {
            if (!o.matches("\\d{1,3}") || Integer.parseInt(o) > 255) return -1;
            n = n << 8 | Integer.parseInt(o);
        }
        return n;
    }

    /** A server id of its own, derived from the key it accepts. */
    private String serverId() {
        return "srv-" + Integer.toHexString(key.hashCode() & 0x7fffffff);
    }

    /** Changes whenever the settings a heartbeat carries would change. */
    private String settingsVersion() {
        return Integer.toHexString(Objects.hash(options.mode(), options.failOpen(), options.latestVersion(),
                BLACKLIST_MESSAGE, CHECK_FAILED_MESSAGE, BLOCKED_NOTICE, HEARTBEAT_SEC, SYNC_PACE));
    }

    private static String time(Instant at) {
        return at == null ? "?" : at.truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static String shortId(String id) {
        return id == null ? "?" : id.length() > 8 ? id.substring(0, 8) : id;
    }

    // ── Command line ────────────────────────────────────────────────────────

    /** {@code --port N --key KEY [--monitor] [--fail-closed] [--latest VERSION]} */
    public static void main(String[] args) throws IOException {
        int port = 8765;
        String key = null;
        String mode = "protect";
        boolean failOpen = true;
        String latest = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--key" -> key = args[++i];
                case "--monitor" -> mode = "monitor";
                case "--fail-closed" -> failOpen = false;
                case "--latest" -> latest = args[++i];
                default -> {
                    System.err.println("usage: run --port N --key KEY [--monitor] [--fail-closed] [--latest VERSION]");
                    System.exit(2);
                }
            }
        }
        if (key == null || key.isBlank()) {
            System.err.println("panel stand-in: --key KEY is required");
            System.exit(2);
        }
        PanelStub stub = start(port, key, new Options(mode, failOpen, latest));
        Runtime.getRuntime().addShutdownHook(new Thread(stub::close));
        System.out.println("[panel] Kordon panel stand-in on http://127.0.0.1:" + stub.port()
                + " (start the proxy with -Dkordon.panelUrl=http://127.0.0.1:" + stub.port() + ")");
        System.out.println("[panel] key " + key + ", mode " + mode + (failOpen ? ", fail-open" : ", fail-closed")
                + ", latest plugin version " + (latest == null ? "not announced" : latest));
        if (!Tokens.valid(key)) {
            System.out.println("[panel] warning: the plugin only uses keys of the form kdn_ and 32 lowercase hex digits");
        }
    }
}
