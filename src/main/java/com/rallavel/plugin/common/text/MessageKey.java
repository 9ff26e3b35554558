/*
 * Enumerates every localized message as a constant bound to its dotted key string, which Messages
 * looks up in its loaded templates. A static index built once at class load maps each key string
 * back to its constant, so keys given as text can be resolved. Small helpers turn a mode string or
 * a fail-open flag into the matching label constant. toString returns the key string, so a
 * constant joined into text shows the key, not the constant name.
 */
package com.rallavel.plugin.common.text;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Keys of the localized messages.
 */
public enum MessageKey {

    // --- lifecycle ---
    LOG_START("log.start"),
    /**
     * Only the key string links a constant to a template; the grouping and order of constants play
     * no part in any lookup here.
     */
    LOG_NOT_CONFIGURED("log.not_configured"),
    LOG_CONNECTED("log.connected"),
    LOG_SETTINGS_CHANGED("log.settings_changed"),

    // --- mode labels ---
    MODE_PROTECT("mode.protect"),
    /**
     * Chosen by mode(String) only for the exact value "monitor"; MODE_PROTECT covers every other
     * value.
     */
    MODE_MONITOR("mode.monitor"),

    // --- fail-open labels ---
    FAILOPEN_TRUE("failopen.true"),
    /**
     * FAILOPEN_TRUE and FAILOPEN_FALSE are the two results of failOpen(boolean).
     */
    FAILOPEN_FALSE("failopen.false"),

    // --- check verdicts ---
    LOG_BLOCKED("log.blocked"),
    LOG_WOULD_BLOCK("log.would_block"),
    LOG_FAIL_OPEN("log.fail_open"),
    LOG_FAIL_CLOSED("log.fail_closed"),

    // --- failure causes ---
    CAUSE_TIMEOUT("cause.timeout"),
    CAUSE_NETWORK("cause.network"),
    CAUSE_SERVER_ERROR("cause.server_error"),
    CAUSE_BAD_REQUEST("cause.bad_request"),
    CAUSE_UNAUTHORIZED("cause.unauthorized"),
    CAUSE_UNSUPPORTED("cause.unsupported"),

    /**
     * Sits apart from the verdict group above; placement among constants has no effect on lookup,
     * since BY_KEY is keyed by the string.
     */
    LOG_UNAUTHORIZED("log.unauthorized"),
    // --- fail-open action wording ---
    FAILOPEN_ACTION_TRUE("failopen.action.true"),
    /**
     * The pair returned by failOpenAction(boolean), separate from the label pair that failOpen
     * returns.
     */
    FAILOPEN_ACTION_FALSE("failopen.action.false"),
    LOG_ACCOUNT_DISABLED("log.account_disabled"),
    LOG_LEGACY_PANEL("log.legacy_panel"),
    LOG_FEATURE_OFF("log.feature_off"),

    // --- operational warnings ---
    LOG_SYNC_FAILING("log.sync_failing"),
    LOG_QUEUE_OVERFLOW("log.queue_overflow"),
    LOG_UPDATE_AVAILABLE("log.update_available"),
    LOG_DUPLICATE_JARS("log.duplicate_jars"),
    LOG_REMOTE_KICK("log.remote_kick"),

    // --- kick reasons ---
    KICK_WHY_PANEL("kick.why.panel"),
    KICK_WHY_BLACKLIST("kick.why.blacklist"),
    KICK_WHY_GAME("kick.why.game"),
    /**
     * Like LOG_UNAUTHORIZED, these log keys sit outside the log groups; only their key strings
     * matter when resolving them.
     */
    LOG_LIST_CHANGED("log.list_changed"),
    LOG_NOT_INET("log.not_inet"),
    LOG_BAD_PANEL_URL("log.bad_panel_url"),
    LOG_PANEL_REDIRECT("log.panel_redirect"),
    LOG_PANEL_HTTP("log.panel_http"),
    LOG_LOGIN_OVERLOAD("log.login_overload"),
    LOG_JAR_REPLACED("log.jar_replaced"),
    LOG_LATE_VERDICT("log.late_verdict"),
    LOG_START_FAILED("log.start_failed"),
    LOG_OVERRIDDEN("log.overridden"),

    // --- further failure causes ---
    CAUSE_RATE_LIMITED("cause.rate_limited"),
    CAUSE_REDIRECT("cause.redirect"),
    CAUSE_TOO_LARGE("cause.too_large"),

    // --- feature labels ---
    FEATURE_SYNC("feature.sync"),
    FEATURE_LISTS("feature.lists"),
    FEATURE_LOOKUP("feature.lookup"),

    /**
     * Again outside the log groups, with no effect on lookup.
     */
    LOG_INSTALL_NEWER("log.install_newer"),
    LOG_LOGIN_REJECTED("log.login_rejected"),

    // --- configuration, key and proxy ---
    LOG_LEGACY_CONFIG("log.legacy_config"),
    LOG_KEY_SAVED("log.key_saved"),
    LOG_KEY_REPLACED("log.key_replaced"),
    LOG_KEY_KEPT("log.key_kept"),
    LOG_KEY_INVALID("log.key_invalid"),
    LOG_KEY_SAVE_FAILED("log.key_save_failed"),
    LOG_PANEL_URL_PROPERTY("log.panel_url_property"),
    LOG_PANEL_URL_PROPERTY_INVALID("log.panel_url_property_invalid"),
    LOG_PROXY_IN_USE("log.proxy_in_use"),
    LOG_PROXY_IN_USE_LOGIN("log.proxy_in_use_login"),
    LOG_PROXY_INVALID("log.proxy_invalid"),
    LOG_PROXY_NO_HOST("log.proxy_no_host"),
    LOG_PROXY_BAD_HOST("log.proxy_bad_host"),
    LOG_PROXY_PARTIAL_LOGIN("log.proxy_partial_login"),
    LOG_PROXY_BASIC_TUNNEL("log.proxy_basic_tunnel"),
    LOG_PROXY_REJECTED("log.proxy_rejected"),
    LOG_LINKED("log.linked"),
    LOG_UNLINKED("log.unlinked"),
    LOG_LINK_FAILED("log.link_failed"),
    LOG_CONNECTION_RESTORED("log.connection_restored"),
    LOG_CONNECTION_RESTORED_SHORT("log.connection_restored_short"),

    // --- further failure causes ---
    CAUSE_ACCOUNT_DISABLED("cause.account_disabled"),
    CAUSE_SAVE_FAILED("cause.save_failed"),

    // --- actor name for the console ---
    ACTOR_CONSOLE("actor.console"),

    // --- install key sources ---
    KEY_SOURCE_FILE("key.source.file"),
    KEY_SOURCE_JAR("key.source.jar"),
    KEY_SOURCE_LINK("key.source.link"),

    // --- block reasons ---
    REASON_VPN("reason.vpn"),
    REASON_PROXY("reason.proxy"),
    REASON_RESPROXY("reason.resproxy"),
    REASON_TOR("reason.tor"),
    REASON_HOSTING("reason.hosting"),
    REASON_SUSPICIOUS("reason.suspicious"),
    REASON_COUNTRY("reason.country"),
    REASON_BLACKLIST("reason.blacklist"),
    REASON_WHITELIST("reason.whitelist"),
    REASON_CHECK_FAILED("reason.check_failed"),
    REASON_PRIVATE_IP("reason.private_ip"),
    REASON_KORDON_BASE("reason.kordon_base"),
    /**
     * Suffixed keys are separate strings from the base key above; byKey does no prefix matching,
     * so an unknown suffix resolves to empty rather than to the base.
     */
    REASON_KORDON_BASE_BOT("reason.kordon_base.bot"),
    REASON_KORDON_BASE_FRAUD("reason.kordon_base.fraud"),
    REASON_KORDON_BASE_CHEAT("reason.kordon_base.cheat"),
    REASON_KORDON_BASE_ABUSE("reason.kordon_base.abuse"),
    REASON_MOBILE("reason.mobile"),
    REASON_NICK("reason.nick"),
    REASON_NICK_KORDON("reason.nick.kordon"),
    REASON_VERSION("reason.version"),
    REASON_ATTACK("reason.attack"),
    REASON_ATTACK_GIBBERISH("reason.attack.gibberish"),
    REASON_ATTACK_DIGITS("reason.attack.digits"),
    /**
     * Key segments are free-form: "prefixcounter" here is one word, while other keys use
     * underscores, and byKey needs the exact spelling.
     */
    REASON_ATTACK_PREFIX_COUNTER("reason.attack.prefixcounter"),
    REASON_ATTACK_NEAR_DUPLICATE("reason.attack.nearduplicate"),
    REASON_ATTACK_SAME_SHAPE("reason.attack.sameshape"),
    REASON_ATTACK_PROTOCOL("reason.attack.protocol"),
    REASON_ATTACK_BRAND_SAME("reason.attack.brandsame"),
    REASON_ATTACK_BRAND_MISSING("reason.attack.brandmissing"),
    REASON_REPEAT_BOT("reason.repeat_bot"),
    REASON_MAINTENANCE("reason.maintenance"),
    REASON_PLAN_LIMIT("reason.plan_limit"),
    REASON_OTHER("reason.other"),

    // --- command prefix ---
    CMD_PREFIX("cmd.prefix"),

    // --- notifications ---
    NOTIFY_BLOCKED("notify.blocked"),
    NOTIFY_SUMMARY("notify.summary"),

    // --- help and usage lines ---
    CMD_HELP_HEADER("cmd.help.header"),
    CMD_HELP_STATUS("cmd.help.status"),
    CMD_HELP_RELOAD("cmd.help.reload"),
    CMD_HELP_LOOKUP("cmd.help.lookup"),
    CMD_HELP_WHITELIST("cmd.help.whitelist"),
    CMD_HELP_BLACKLIST("cmd.help.blacklist"),
    CMD_USAGE_LIST("cmd.usage.list"),
    CMD_USAGE_LOOKUP("cmd.usage.lookup"),

    // --- access and in-progress errors ---
    CMD_NO_PERMISSION("cmd.no_permission"),
    CMD_PENDING("cmd.pending"),

    // --- command errors ---
    CMD_ERR_DISABLED("cmd.err.disabled"),
    CMD_ERR_RATE("cmd.err.rate"),
    CMD_ERR_NETWORK("cmd.err.network"),
    CMD_ERR_UNSUPPORTED("cmd.err.unsupported"),
    CMD_ERR_UNAUTHORIZED("cmd.err.unauthorized"),
    CMD_ERR_ACCOUNT_DISABLED("cmd.err.account_disabled"),
    CMD_ERR_NOT_CONFIGURED("cmd.err.not_configured"),
    CMD_ERR_NO_PLAYER_IP("cmd.err.no_player_ip"),
    CMD_ERR_IP_PERMISSION("cmd.err.ip_permission"),
    CMD_NOTE_TRUNCATED("cmd.note_truncated"),

    // --- reload ---
    CMD_RELOAD_DONE("cmd.reload.done"),
    CMD_RELOAD_JAR_REPLACED("cmd.reload.jar_replaced"),

    // --- whitelist and blacklist ---
    CMD_LIST_ALREADY_REMOVED("cmd.list.already_removed"),

    // --- link prompts ---
    CMD_LINK("cmd.link"),
    CMD_LINK_HOVER("cmd.link.hover"),

    // --- status ---
    CMD_STATUS_HEADER("cmd.status.header"),
    CMD_STATUS_PANEL_OK("cmd.status.panel_ok"),
    CMD_STATUS_PANEL_LOST("cmd.status.panel_lost"),
    CMD_STATUS_SERVER("cmd.status.server"),
    CMD_STATUS_TOKEN("cmd.status.token"),
    CMD_STATUS_ONLINE("cmd.status.online"),
    CMD_STATUS_UPDATE("cmd.status.update"),
    CMD_STATUS_PANEL_NEVER("cmd.status.panel_never"),
    CMD_STATUS_NOT_CONFIGURED("cmd.status.not_configured"),
    CMD_STATUS_SERVER_UNKNOWN("cmd.status.server_unknown"),
    CMD_STATUS_SESSIONS_ON("cmd.status.sessions_on"),
    CMD_STATUS_SESSIONS_OFF("cmd.status.sessions_off"),
    CMD_STATUS_COMMANDS_ON("cmd.status.commands_on"),
    CMD_STATUS_COMMANDS_OFF("cmd.status.commands_off"),

    /**
     * Each key string must differ from every other one, because BY_KEY keeps one constant per
     * string.
     */
    CMD_ERR_REJECTED("cmd.err.rejected"),
    CMD_LINK_CONSOLE("cmd.link.console"),
    CMD_RELOAD_FAILED("cmd.reload.failed"),
    CMD_ERR_LOCAL_PLAYER_IP("cmd.err.local_player_ip"),

    // --- link and unlink ---
    CMD_HELP_LINK("cmd.help.link"),
    CMD_HELP_UNLINK("cmd.help.unlink"),
    CMD_USAGE_LINK("cmd.usage.link"),
    /**
     * The segment "link_key" differs from "link" in CMD_LINK, so these keys don't share a prefix
     * with the link prompts.
     */
    CMD_LINK_KEY_CHAT_WARNING("cmd.link_key.chat_warning"),
    CMD_LINK_KEY_INVALID("cmd.link_key.invalid"),
    CMD_LINK_KEY_CHECKING("cmd.link_key.checking"),
    CMD_LINK_KEY_DONE("cmd.link_key.done"),
    CMD_LINK_KEY_SAME("cmd.link_key.same"),
    CMD_LINK_KEY_REFUSED("cmd.link_key.refused"),
    CMD_LINK_KEY_UNREACHABLE("cmd.link_key.unreachable"),
    CMD_LINK_KEY_ACCOUNT_DISABLED("cmd.link_key.account_disabled"),
    CMD_LINK_KEY_RATE("cmd.link_key.rate"),
    CMD_LINK_KEY_SAVE_FAILED("cmd.link_key.save_failed"),
    CMD_LINK_KEY_BUSY("cmd.link_key.busy"),
    CMD_LINK_KEY_NO_API("cmd.link_key.no_api"),
    CMD_UNLINK_DONE("cmd.unlink.done"),
    CMD_UNLINK_JAR_KEY("cmd.unlink.jar_key"),
    CMD_UNLINK_NONE("cmd.unlink.none"),
    CMD_UNLINK_FAILED("cmd.unlink.failed"),

    // --- time units ---
    TIME_SEC("time.sec"),
    TIME_MIN("time.min"),
    TIME_HOUR("time.hour"),
    TIME_DAY("time.day"),

    // --- platform names ---
    PLATFORM_BUNGEECORD("platform.bungeecord"),
    PLATFORM_WATERFALL("platform.waterfall"),
    PLATFORM_XCORD("platform.xcord"),
    PLATFORM_TRAVERTINE("platform.travertine"),
    PLATFORM_FLAMECORD("platform.flamecord"),
    /**
     * The semicolon ends the constants; any constant added before it is indexed automatically by
     * the static block below.
     */
    PLATFORM_VELOCITY("platform.velocity");

    /**
     * Written only in the static block, which runs once when the class initializes; afterwards it
     * is only read, and class initialization publishes it to every thread.
     */
    private static final Map<String, MessageKey> BY_KEY;
    static {
        BY_KEY = new HashMap<>();
        // values() runs in declaration order, so if two constants shared a key string the later
        // one would replace the earlier in the map.
        for (MessageKey k : values()) BY_KEY.put(k.key, k);
    }

    /**
     * Messages looks this string up in its texts and returns it as the text when no template
     * exists.
     */
    private final String key;

    MessageKey(String key) {
        this.key = key;
    }

    /**
     * Returns the dotted message key.
     */
    public String key() {
        return key;
    }

    /**
     * Looks up a message by key, or returns empty when the key does not exist.
     */
    public static Optional<MessageKey> byKey(String key) {
        // HashMap.get(null) returns null, so a null key gives an empty Optional instead of
        // throwing; matching is exact, so "LOG.START" is empty while "log.start" gives LOG_START.
        return Optional.ofNullable(BY_KEY.get(key));
    }

    /**
     * Resolves the mode label: monitor for "monitor", protect for anything else.
     */
    public static MessageKey mode(String mode) {
        // The comparison is exact and null-safe: "Monitor", "" and null all give MODE_PROTECT.
        return "monitor".equals(mode) ? MODE_MONITOR : MODE_PROTECT;
    }

    /**
     * Resolves the fail-open label to the matching message key.
     */
    public static MessageKey failOpen(boolean failOpen) {
        return failOpen ? FAILOPEN_TRUE : FAILOPEN_FALSE;
    }

    /**
     * Resolves the fail-open action wording to the matching message key.
     */
    public static MessageKey failOpenAction(boolean failOpen) {
        // For true this gives FAILOPEN_ACTION_TRUE, which differs from the label failOpen(true)
        // gives.
        return failOpen ? FAILOPEN_ACTION_TRUE : FAILOPEN_ACTION_FALSE;
    }

    @Override
    public String toString() {
        // Overriding toString means String.valueOf(LOG_START) and concatenation yield "log.start";
        // name() and valueOf still work with the constant name.
        return key;
    }
}
