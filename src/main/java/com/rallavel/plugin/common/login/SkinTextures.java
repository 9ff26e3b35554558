/*
 * Decodes a base64 textures value into JSON and maps it onto the nested Payload, Texture and
 * Metadata records. It returns a Skin only for a SKIN entry whose URL matches TEXTURE_URL. Bad
 * base64 returns null rather than throwing.
 */
package com.rallavel.plugin.common.login;

import com.rallavel.plugin.common.json.Json;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Reads the skin section out of a game profile's {@code textures} blob.
 *
 * <p>Only a skin URL on the official textures host is accepted; anything else yields no skin.</p>
 */
public final class SkinTextures {

    private SkinTextures() {
    }

    /** The accepted skin texture URL form. */
    static final Pattern TEXTURE_URL = Pattern.compile(
            "^https?://textures\\.minecraft\\.net/texture/[0-9a-f]+$");

    /**
     * The skin in a {@code textures} base64 blob, or null when the blob carries none we accept
     * (missing, malformed, or pointing off the official host).
     */
    public static Skin parse(final String base64) {
        if (base64 == null || base64.isBlank()) return null;
        final String json;
        try {
            // strip removes surrounding whitespace, and the MIME decoder ignores line breaks and
            // other characters outside the base64 alphabet.
            json = new String(Base64.getMimeDecoder().decode(base64.strip()), StandardCharsets.UTF_8);
        } catch (final IllegalArgumentException notBase64) {
            return null;
        }
        final Payload payload = Json.fromJson(json, Payload.class);
        if (payload == null || payload.textures() == null) return null;

        final Texture skin = payload.textures().get("SKIN");
        // The pattern admits only lowercase hex after /texture/, with no query string or extra
        // path.
        if (skin == null || skin.url() == null || !TEXTURE_URL.matcher(skin.url()).matches()) {
            return null;
        }
        // Any model other than exactly slim, including a missing metadata block, becomes classic.
        final boolean slim = skin.metadata() != null && "slim".equals(skin.metadata().model());
        return new Skin(skin.url(), slim ? "slim" : "classic");
    }

    // The JSON shape of the decoded textures payload.
    record Payload(Map<String, Texture> textures) {}
    record Texture(String url, Metadata metadata) {}
    record Metadata(String model) {}
}
