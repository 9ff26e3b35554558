/*
 * Abstraction over whoever issued a command, a player or the console, offering permission checks
 * and plain or clickable replies.
 */
package com.rallavel.plugin.common.platform;

import java.util.UUID;

/** A command sender: a player or the console. */
public interface Sender {

    String name();

    UUID uuid();

    boolean console();

    boolean hasPermission(String permission);

    /** Sends a message. */
    void send(String message);

    /** Sends a clickable line: {@code text} opening {@code url} when clicked, {@code hover} shown on hover. */
    void sendLink(String text, String url, String hover);
}
