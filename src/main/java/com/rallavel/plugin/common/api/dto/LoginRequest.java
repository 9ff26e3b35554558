/*
 * Carries what the join check sends about a connecting player; the two shorter constructors set
 * the optional trailing fields to null.
 */
package com.rallavel.plugin.common.api.dto;

/**
 * The join check request.
 */
public record LoginRequest(
        String name,
        String ip,
        String uuid,
        Integer protocol,
        Skin skin,
        String host,
        Boolean bedrock) {

    /** Convenience without the Bedrock marker. */
    public LoginRequest(String name, String ip, String uuid,
                        Integer protocol, Skin skin, String host) {
        this(name, ip, uuid, protocol, skin, host, null);
    }

    /** Convenience without host and Bedrock marker. */
    public LoginRequest(String name, String ip, String uuid,
                        Integer protocol, Skin skin) {
        // host and bedrock become null, not empty or false, so a null bedrock means unknown.
        this(name, ip, uuid, protocol, skin, null, null);
    }

    /** The player's skin texture and model. */
    public record Skin(String texture, String model) {}
}
