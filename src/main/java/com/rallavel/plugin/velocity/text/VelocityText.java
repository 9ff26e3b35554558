/*
 * Turns section-sign formatted strings into Adventure text components, optionally as clickable
 * links with hover text. Every method goes through the one shared serializer.
 */
package com.rallavel.plugin.velocity.text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class VelocityText {

    // Section-sign legacy codes, including hex colours in the repeated "\u00A7x" form
    static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
        .character('\u00A7').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    private VelocityText() {}

    public static Component of(String legacySection) {
        // A null string becomes an empty text component instead of being passed to the serializer.
        return legacySection == null ? Component.text("") : LEGACY.deserialize(legacySection);
    }

    public static Component chat(String legacySection) {
        return of(legacySection);
    }

    public static Component link(String text, String url, String hover) {
        Component c = of(text).clickEvent(ClickEvent.openUrl(url));
        // Hover text is added only when it is non-empty. For example, link("Docs", url, "")
        // returns a component that opens the URL but has no hover.
        return (hover == null || hover.isEmpty()) ? c : c.hoverEvent(HoverEvent.showText(of(hover)));
    }
}
