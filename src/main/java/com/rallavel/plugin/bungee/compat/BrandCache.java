/*
 * Maps connection objects to the last client brand seen for them. The map is a synchronized
 * WeakHashMap, so any thread may call it, and an entry goes away once nothing else holds its
 * connection key strongly.
 */
package com.rallavel.plugin.bungee.compat;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The most recent client brand of every connection seen. Connections are held weakly, so entries
 * go away with the connection.
 */
public final class BrandCache {

    /**
     * WeakHashMap matches keys by equals and hashCode, so two connection objects that are equal
     * share one entry.
     */
    private final Map<Object, String> brands = Collections.synchronizedMap(new WeakHashMap<>());

    /** Remember {@code brand} for {@code connection}; a {@code null} connection or brand is ignored. */
    public void put(Object connection, String brand) {
        if (connection == null || brand == null) {
            return;
        }
        // A later brand for the same connection replaces the earlier one.
        brands.put(connection, brand);
    }

    /** The last brand remembered for {@code connection}, or {@code null} if none was seen. */
    public String get(Object connection) {
        return connection == null ? null : brands.get(connection);
    }

    /** Drop a connection's entry early. */
    public void forget(Object connection) {
        if (connection != null) {
            brands.remove(connection);
        }
    }

    public void clear() {
        brands.clear();
    }
}
