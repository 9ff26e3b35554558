/*
 * Lists the possible states of the plugin's link to the panel.
 */
package com.rallavel.plugin.common.state;

/**
 * Состояние связи плагина с панелью.
 */
public enum ConnectionState {
    OK,
    NOT_CONFIGURED,
    UNAUTHORIZED,
    DISABLED,
    UNREACHABLE,
    /** Панель старого образца. */
    LEGACY_PANEL
}
