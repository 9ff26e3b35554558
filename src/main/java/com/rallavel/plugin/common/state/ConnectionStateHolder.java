/*
 * Holds the current panel connection state and the clock time of the last panel answer in two
 * volatile fields, so other threads see updates without locking; set changes only the state, while
 * answered also stamps the time.
 */
package com.rallavel.plugin.common.state;

import com.rallavel.plugin.common.util.Clock;

/** Потокобезопасный держатель {@link ConnectionState} и времени последнего ответа панели. */
public final class ConnectionStateHolder {
    private final Clock clock;

    /**
     * Starts as UNREACHABLE until a caller sets or answers otherwise.
     */
    private volatile ConnectionState state = ConnectionState.UNREACHABLE;
    private volatile long lastOkAtMillis;

    public ConnectionStateHolder(Clock clock) {
        this.clock = clock;
    }

    public ConnectionState get() {
        return state;
    }

    /** Только само состояние (без метки времени). Для ответа панели использовать
        {@link #answered(ConnectionState)}. */
    public void set(ConnectionState state) {
        this.state = state;
    }

    /**
     * Фиксирует, что панель только что ответила: и состояние, и отметку {@link #lastOkAtMillis}.
     * Состояние публикуется последним.
     */
    public void answered(ConnectionState state) {
        // The timestamp is written before the volatile state, so a reader that reads the new state
        // and then the time sees at least this stamp.
        this.lastOkAtMillis = clock.millis();
        this.state = state;
    }

    /** Время последнего ответа панели в миллисекундах (0 = ответа не было). */
    public long lastOkAtMillis() {
        return lastOkAtMillis;
    }
}
