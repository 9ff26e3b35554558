/*
 * Publishes the current ServerSettings through one volatile reference, so readers always get a
 * complete snapshot and never null.
 */
package com.rallavel.plugin.common.state;

/** Потокобезопасный держатель общего {@link ServerSettings}: неизменяемый record + одна
 *  volatile-ссылка дают безопасные чтения без блокировки. */
public final class SettingsHolder {
    private volatile ServerSettings current = ServerSettings.DEFAULTS;

    public ServerSettings get() {
        return current;
    }

    /** Публикует новый снимок; null заменяется на DEFAULTS. */
    public void set(ServerSettings settings) {
        current = settings == null ? ServerSettings.DEFAULTS : settings;
    }
}
