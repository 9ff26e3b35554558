/*
 * Carries out the kicks the panel sends back on sync and list answers. submit takes the kicks that
 * name a session and hands them to the given
 * executor in one task; the count it returns is what it took. For each kick the task finds the
 * session's player through the tracker: a session no longer online is reported as gone; otherwise
 * the platform's remote-kick event is fired with the panel's message (& codes translated), and
 * unless a listener cancels it the session is marked kicked, the player is disconnected with the
 * event's message and the kick is logged with its reason.
 */
package com.rallavel.plugin.common.kick;

import com.rallavel.plugin.common.api.dto.Kick;
import com.rallavel.plugin.common.platform.KickCause;
import com.rallavel.plugin.common.platform.OnlinePlayer;
import com.rallavel.plugin.common.platform.Platform;
import com.rallavel.plugin.common.session.SessionTracker;
import com.rallavel.plugin.common.text.Legacy;
import com.rallavel.plugin.common.text.MessageKey;
import com.rallavel.plugin.common.text.Messages;
import com.rallavel.plugin.common.util.Clock;
import com.rallavel.plugin.common.util.ThrottledLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Disconnects the players the panel asked to be kicked. Never blocks the caller: the sync task and
 * the command service hand their answers' kicks over and go on, the work runs on the executor.
 */
public final class KickExecutor {

    private final Platform platform;
    private final SessionTracker tracker;
    private final Messages messages;
    private final ThrottledLog log;
    private final Executor executor;
    private final Clock clock;

    public KickExecutor(Platform platform, SessionTracker tracker, Messages messages, ThrottledLog log,
                        Executor executor, Clock clock) {
        this.platform = Objects.requireNonNull(platform, "platform");
        this.tracker = Objects.requireNonNull(tracker, "tracker");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.log = Objects.requireNonNull(log, "log");
        this.executor = Objects.requireNonNull(executor, "executor");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Queues the kicks for execution.
     *
     * @return how many were taken: kicks without a sid are left out; 0 when the executor no longer
     *         accepts work
     */
    public int submit(List<Kick> kicks) {
        if (kicks == null || kicks.isEmpty()) {
            return 0;
        }
        List<Kick> work = new ArrayList<>(kicks.size());
        for (Kick kick : kicks) {
            if (kick != null && kick.sid() != null && !kick.sid().isBlank()) {
                work.add(kick);
            }
        }
        if (work.isEmpty()) {
            return 0;
        }
        try {
            executor.execute(() -> {
                for (Kick kick : work) {
                    try {
                        kick(kick);
                    } catch (RuntimeException e) {
                        // One failing kick does not keep the others from running.
                        log.debug(() -> "Kordon: remote kick of session " + kick.sid() + " failed: " + e);
                    }
                }
            });
        } catch (RejectedExecutionException stopping) {
            // Shutting down: nothing was taken, and nothing will be reported kicked.
            return 0;
        }
        return work.size();
    }

    /** One kick, on the executor. */
    private void kick(Kick kick) {
        String sid = kick.sid();
        OnlinePlayer player = tracker.playerOf(sid).orElse(null);
        if (player == null || !player.connected()) {
            // Not online here: an untracked sid gets its close reported, so the panel stops counting
            // it; a session still tracked ends through its own quit.
            if (tracker.reportGone(sid)) {
                log.debug(() -> "Kordon: remote kick for session " + sid + ", which is not online: reported gone");
            }
            return;
        }
        KickCause cause = KickCause.fromWire(kick.reason());
        String message = kick.message() == null ? "" : Legacy.translate(kick.message());
        // Listeners may cancel the kick (null) or change the message.
        String shown = platform.fireRemoteKickMessage(player, cause, message);
        if (shown == null) {
            log.debug(() -> "Kordon: remote kick of " + player.name() + " cancelled by a listener");
            return;
        }
        // Marked before the disconnect, whose quit may be handled on another thread at once.
        tracker.markKicked(sid);
        player.disconnect(shown);
        log.info(messages.console(MessageKey.LOG_REMOTE_KICK,
                "name", Messages.literal(player.name()),
                "why", messages.english().get(why(cause))));
    }

    /** The console wording of a kick's cause. */
    private static MessageKey why(KickCause cause) {
        return switch (cause) {
            case BLACKLIST -> MessageKey.KICK_WHY_BLACKLIST;
            case GAME -> MessageKey.KICK_WHY_GAME;
            case PANEL -> MessageKey.KICK_WHY_PANEL;
        };
    }
}
