package com.rallavel.plugin.common.login;

/**
 * A skin read from a game profile: the texture URL and the model variant.
 */
public record Skin(String texture, String model) {
}
