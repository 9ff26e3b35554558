/*
 * Judges a connection's network channel, as BungeeChannels and VelocityChannels reach it, to tell
 * plugin-made connections from real clients. A channel counts as fake when it is a Netty
 * EmbeddedChannel (or a subclass of one): a channel with no socket behind it, which is how
 * fake-player plugins put a player on the proxy. The class is matched by name along the
 * superclass chain, so nothing here links against Netty, and the answer is cached per class.
 * A channel that could not be reached (null) is not fake: that login is checked like any other.
 */
package com.rallavel.plugin.common.compat;

/**
 * Whether a proxy connection's channel is a synthetic one rather than a real client's socket.
 */
public final class FakeChannels {

    /** Netty's in-memory channel, the one with no socket behind it. */
    static final String EMBEDDED_CHANNEL = "io.netty.channel.embedded.EmbeddedChannel";

    /** Per channel class: whether it is, or extends, the embedded channel. */
    private static final ClassValue<Boolean> EMBEDDED = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                if (EMBEDDED_CHANNEL.equals(c.getName())) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        }
    };

    private FakeChannels() {
    }

    /**
     * @param channel the connection's Netty channel, or {@code null} when it could not be reached
     * @return {@code true} only for an embedded (socketless) channel
     */
    public static boolean isFake(Object channel) {
        return channel != null && EMBEDDED.get(channel.getClass());
    }
}
