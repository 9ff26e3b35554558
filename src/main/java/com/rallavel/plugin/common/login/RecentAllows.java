/*
 * Caches recent panel allows keyed by attempt identity, so a repeat attempt can skip the panel
 * check. remember stores only panel allows, and find returns a fresh REUSED copy without removing
 * the entry; consume removes it explicitly. The package-private consume(Key) lets a caller holding
 * the key carried in a PendingLogins entry drop it later. Stale entries are dropped lazily, either
 * by find or by a sweep that only remember triggers.
 */
package com.rallavel.plugin.common.login;

import com.rallavel.plugin.common.util.Clock;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Same-process reuse of fresh panel {@code allow} verdicts: a matching attempt within
 * {@link #TTL_MILLIS} gets a {@code REUSED} allow instead of a new panel check.
 */
public final class RecentAllows {

    /** How long a remembered allow stays reusable. */
    public static final long TTL_MILLIS = 60_000L;

    private static final long PRUNE_EVERY_NANOS = TimeUnit.SECONDS.toNanos(10);

    private final Clock clock;

    /** (lowercased name, ip, uuid, protocol): the same-process identity of an attempt. */
    record Key(String nameLower, String ip, UUID uuid, int protocol) {
        static Key of(final LoginAttempt a) {
            // Lowercasing with Locale.ROOT makes names that differ only in case share a key,
            // independent of the default locale; a null name stays null and still forms a usable
            // key.
            return new Key(a.name() == null ? null : a.name().toLowerCase(Locale.ROOT),
                    a.ip(), a.uuid(), a.protocol());
        }
    }

    private record Entry(LoginVerdict verdict, long atNanos) {
    }

    private final ConcurrentHashMap<Key, Entry> entries = new ConcurrentHashMap<>();
    private volatile long lastPruneNanos;

    public RecentAllows(final Clock clock) {
        this.clock = clock;
        this.lastPruneNanos = clock.nanos();
    }

    /** Only panel allows are remembered. */
    public void remember(final LoginAttempt attempt, final LoginVerdict verdict) {
        if (attempt == null || verdict == null || !verdict.allow()
                || verdict.source() != LoginVerdict.Source.PANEL) {
            return;
        }
        final long now = clock.nanos();
        // A newer allow for the same key overwrites the older entry and restarts its TTL.
        entries.put(Key.of(attempt), new Entry(verdict, now));
        if (now - lastPruneNanos >= PRUNE_EVERY_NANOS) prune(now);
    }

    /**
     * The fresh matching allow, as a reuse-marked verdict; empty when none is fresh.
     *
     * <p>The entry is not consumed here; callers use {@link #consume} for that.</p>
     */
    public Optional<LoginVerdict> find(final LoginAttempt attempt) {
        if (attempt == null) return Optional.empty();
        final Key key = Key.of(attempt);
        final Entry e = entries.get(key);
        if (e == null) return Optional.empty();
        if (expired(e, clock.nanos())) {
            // The two-argument remove deletes only if the key still maps to this stale entry, so
            // an allow remembered meanwhile by another thread is kept.
            entries.remove(key, e);
            return Optional.empty();
        }
        final LoginVerdict v = e.verdict();
        // The copy drops the kick message and the notice fields, and keeps the login id, reasons
        // and wouldBlock.
        return Optional.of(new LoginVerdict(true, null, LoginVerdict.Source.REUSED,
                v.result(), v.decidedBy(), v.reasons(), v.wouldBlock(), v.loginId()));
    }

    /** Removes the remembered allow for this attempt. */
    public void consume(final LoginAttempt attempt) {
        if (attempt != null) consume(Key.of(attempt));
    }

    void consume(final Key key) {
        if (key != null) entries.remove(key);
    }

    public void clear() {
        entries.clear();
    }

    int size() {
        return entries.size();
    }

    private void prune(final long now) {
        lastPruneNanos = now;
        entries.values().removeIf(e -> expired(e, now));
    }

    private static boolean expired(final Entry e, final long now) {
        return now - e.atNanos() >= TimeUnit.MILLISECONDS.toNanos(TTL_MILLIS);
    }
}
