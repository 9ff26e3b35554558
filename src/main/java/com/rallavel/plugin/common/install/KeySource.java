/*
 * Where the key the server runs with came from: nowhere, the key file in the data folder, the
 * install stamp in Kordon.jar, or a /kordon link in this run. Each source but NONE names its
 * key.source.* message, which the start line and /kordon status print.
 */
package com.rallavel.plugin.common.install;

import com.rallavel.plugin.common.text.MessageKey;

/**
 * The origin of the running key.
 */
public enum KeySource {
    /** No key. */
    NONE(null),
    /** Read from the key file a link (or an earlier stamp) saved in the data folder. */
    FILE(MessageKey.KEY_SOURCE_FILE),
    /** Stamped into Kordon.jar by the panel. */
    JAR(MessageKey.KEY_SOURCE_JAR),
    /** Linked with /kordon link while running. */
    LINK(MessageKey.KEY_SOURCE_LINK);

    private final MessageKey label;

    KeySource(MessageKey label) {
        this.label = label;
    }

    /** The message naming this source, or null for {@link #NONE}. */
    public MessageKey label() {
        return label;
    }
}
