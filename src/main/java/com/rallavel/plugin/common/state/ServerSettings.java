/*
 * Carries one immutable snapshot of server settings from the panel; the compact constructors
 * normalize input so consumers never see a null mode, null messages, a blank checkFailed text or
 * an out-of-range heartbeat. Nested Messages holds the per-reason texts, and SyncPacing holds the
 * sync tempo with its own clamping, plus of(), which lays nullable overrides over a base.
 */
package com.rallavel.plugin.common.state;

/**
 * Общее состояние сервера, полученное от панели: режим плагина, тексты отключения и темп синхронизации.
 *
 * <p>{@code checkFailed} никогда не {@code null} и не пуст (built-in дефолт применяется здесь).
 */
public record ServerSettings(
        String serverId,
        String serverName,
        /** "protect" | "monitor"; null заменяется на "protect". */
        String mode,
        boolean failOpen,
        Messages messages,
        String settingsVersion,
        /** Частота heartbeat'а; зажата в пределах 15..300 секунд. */
        int heartbeatIntervalSec,
        boolean legacyPanel,
        /** Темп sync и snapshot — см. {@link SyncPacing}. */
        SyncPacing sync,
        Boolean lists,
        Boolean lookup,
        String latestVersion,
        /** Страница плагина для ссылки в сообщении об обновлении. */
        String pluginPage,
        long fetchedAtMillis) {

    public static final String BUILTIN_CHECK_FAILED = "Не удалось проверить ваше подключение. Попробуйте зайти через минуту.";

    public static final int DEFAULT_HEARTBEAT_INTERVAL_SEC = 60;
    /**
     * Fallback snapshot used before anything is fetched: protect mode, fail-open, built-in texts
     * with no blockedNotice, no pacing and a zero fetch time.
     */
    public static final ServerSettings DEFAULTS =
            new ServerSettings(null, null, "protect", true,
                    new Messages("Вход через VPN или прокси на этот сервер запрещён. Отключите VPN и зайдите снова.",
                            "Вы заблокированы на этом сервере.",
                            "Вход на сервер из вашей страны закрыт.",
                            BUILTIN_CHECK_FAILED),
                    null, DEFAULT_HEARTBEAT_INTERVAL_SEC, false, null, null, null, null, null, 0);

    public ServerSettings {
        if (mode == null) mode = "protect";
        if (messages == null) {
            // All-null texts still get the built-in checkFailed through the Messages constructor.
            messages = new Messages(null, null, null, null);
        }
        // Example: 5 becomes 15, 900 becomes 300, and 60 stays 60.
        heartbeatIntervalSec = clamp(heartbeatIntervalSec, 15, 300);
    }

    /**
     * Тексты отключения по причинам. Пустой или отсутствующий {@code checkFailed} заменяется built-in дефолтом.
     */
    public record Messages(String vpn, String blacklist, String country, String checkFailed, String blockedNotice) {
        public Messages {
            // Whitespace-only text also counts as blank here, since isBlank is used.
            if (checkFailed == null || checkFailed.isBlank()) checkFailed = BUILTIN_CHECK_FAILED;
        }

        /** Четырёхаргументный конструктор оставляет {@code blockedNotice} пустым ({@code null}). */
        public Messages(String vpn, String blacklist, String country, String checkFailed) {
            this(vpn, blacklist, country, checkFailed, null);
        }
    }

    /** true в режиме "monitor". */
    public boolean monitor() {
        // Any other mode, including "Monitor" with a different case, counts as not monitor.
        return "monitor".equals(mode);
    }

    static int clamp(int value, int min, int max) {
        // Assumes min <= max; for example, clamp(1, 2, 60) gives 2 and clamp(70, 2, 60) gives 60.
        return Math.max(min, Math.min(max, value));
    }

    /** Темп sync и snapshot. Значения всегда зажаты в допустимые пределы; в of() null означает
        «взять из base» (или из DEFAULT, если base == null). */
    public record SyncPacing(int intervalSec, int idleIntervalSec, int snapshotSec,
                             int maxEvents, int maxBodyBytes) {
        /**
         * Every default lies inside its clamp range, so the constructor keeps these values
         * unchanged.
         */
        public static final SyncPacing DEFAULT = new SyncPacing(5, 30, 120, 500, 524288);

        public SyncPacing {
            intervalSec = clamp(intervalSec, 2, 60);
            idleIntervalSec = clamp(idleIntervalSec, 5, 300);
            snapshotSec = clamp(snapshotSec, 30, 900);
            maxEvents = clamp(maxEvents, 50, 500);
            // The byte limit range is 65536 to 524288, so the default 524288 is already the
            // maximum.
            maxBodyBytes = clamp(maxBodyBytes, 64 * 1024, 512 * 1024);
        }

        public static SyncPacing of(SyncPacing base, Integer interval, Integer idle,
                                    Integer snapshot, Integer events, Integer bytes) {
            SyncPacing b = base != null ? base : DEFAULT;
            // Each field takes the override when present, then the constructor clamps it; for
            // example, of(null, 1, null, null, null, null) takes interval 1, clamps it to 2, and
            // keeps the other DEFAULT values.
            return new SyncPacing(interval != null ? interval : b.intervalSec,
                    idle != null ? idle : b.idleIntervalSec,
                    snapshot != null ? snapshot : b.snapshotSec,
                    events != null ? events : b.maxEvents,
                    bytes != null ? bytes : b.maxBodyBytes);
        }
    }
}
