/*
 * Turns the raw payload of a brand plugin message into short printable text, or null when the
 * payload is malformed. decode reads a VarInt length prefix and checks it against the bytes
 * actually present. It then decodes at most MAX_DECODED_BYTES of UTF-8 and hands the text to
 * clean. clean drops control characters, strips whitespace and cuts the result to MAX_LENGTH
 * chars.
 */
package com.rallavel.plugin.bungee.compat;

import java.nio.charset.StandardCharsets;

/**
 * Decodes the client brand custom payload: a {@code VarInt} byte length followed by that many
 * bytes of UTF-8 text.
 *
 * <p>The bytes decoded and the characters kept are capped separately because the payload is
 * client-controlled.</p>
 */
public final class BrandDecoder {

    /** The namespaced brand channel. */
    public static final String CHANNEL = "minecraft:brand";

    /** The legacy brand channel. */
    public static final String LEGACY_CHANNEL = "MC|Brand";

    /** Characters kept from a brand. */
    public static final int MAX_LENGTH = 128;

    /** Bytes decoded from the payload at most. */
    private static final int MAX_DECODED_BYTES = 512;

    private BrandDecoder() {
    }

    /** {@code true} for the brand channels and nothing else. */
    public static boolean isBrandChannel(String tag) {
        return CHANNEL.equals(tag) || LEGACY_CHANNEL.equals(tag);
    }

    /**
     * @return the brand text, or {@code null} when the payload is not a well-formed brand.
     */
    public static String decode(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        int length = 0;
        int pos = 0;
        int shift = 0;
        while (true) {
            // A shift of 35 means five prefix bytes have been read, the most a 32-bit VarInt uses.
            // A sixth continuation byte is therefore rejected.
            if (pos >= data.length || shift >= 35) {
                return null;
            }
            byte b = data[pos++];
            // Example: bytes 0x85 0x01 give 5 | (1 << 7) = 133, and pos ends at 2.
            length |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
            shift += 7;
        }
        // A length of zero, a negative length from a five-byte prefix that sets the sign bit, or a
        // length longer than the bytes left all fail. Bytes past length are ignored. Example:
        // {0x03, 'a', 'b'} leaves 2 bytes for a length of 3, so the result is null.
        if (length <= 0 || length > data.length - pos) {
            return null;
        }
        // The 512-byte cap bounds decoding work no matter how large the declared length is. It may
        // cut through a multi-byte sequence, which the UTF-8 decoder replaces with the replacement
        // character.
        int decoded = Math.min(length, MAX_DECODED_BYTES);
        return clean(new String(data, pos, decoded, StandardCharsets.UTF_8));
    }

    /**
     * Strip control characters and trim to {@link #MAX_LENGTH}; the brand is client-supplied text.
     *
     * @return the sanitized brand, or {@code null} when nothing printable remains.
     */
    public static String clean(String brand) {
        if (brand == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(brand.length());
        for (int i = 0; i < brand.length(); i++) {
            char c = brand.charAt(i);
            if (!Character.isISOControl(c)) {
                out.append(c);
            }
        }
        String s = out.toString().strip();
        if (s.length() > MAX_LENGTH) {
            // Never split a surrogate pair.
            int end = MAX_LENGTH;
            // If the char at index 127 is a high surrogate, its low half lies beyond the cut. The
            // end moves back to 127 so the result keeps no lone half.
            if (Character.isHighSurrogate(s.charAt(end - 1))) {
                end--;
            }
            // Stripped again because the cut may leave whitespace at the end.
            s = s.substring(0, end).strip();
        }
        return s.isEmpty() ? null : s;
    }
}
