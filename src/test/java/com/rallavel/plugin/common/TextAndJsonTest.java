/*
 * The rules of the message store and the wire that now run on Legacy and Json: chat and console
 * render & codes of a template (translated for chat, stripped for the console, in English) while
 * data marked literal never colours itself; a sync event carries its type token on the wire and
 * reads back as its own variant; a body that does not read gives null, as HttpKordonApi expects.
 */
package com.rallavel.plugin.common;

import com.rallavel.plugin.common.api.dto.HeartbeatResponse;
import com.rallavel.plugin.common.api.dto.SyncEvent;
import com.rallavel.plugin.common.api.dto.SyncRequest;
import com.rallavel.plugin.common.json.Json;
import com.rallavel.plugin.common.text.Legacy;
import com.rallavel.plugin.common.text.MessageKey;
import com.rallavel.plugin.common.text.Messages;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TextAndJsonTest {

    @Test
    void templatesAreColouredForChatAndStrippedForTheConsoleWhileDataStaysInert() {
        Properties ru = new Properties();
        ru.setProperty("log.blocked", "&cЗаблокирован &f{name}&c: {reasons}");
        Properties en = new Properties();
        en.setProperty("log.blocked", "&cBlocked &f{name}&c: {reasons}");
        Messages texts = Messages.of(ru, en);
        // A player's name is data; the reasons are our own markup.
        Object[] args = {"name", Messages.literal("&aBob§l"), "reasons", "&evpn"};

        assertEquals("§cЗаблокирован §f&aBob§c: §evpn", texts.chat(MessageKey.LOG_BLOCKED, args));
        assertEquals("Blocked &aBob: vpn", texts.console(MessageKey.LOG_BLOCKED, args));
        // The command path fills with get and translates the whole line: the data loses its codes.
        assertEquals("§cЗаблокирован §fBob§c: §evpn", Legacy.translate(texts.get(MessageKey.LOG_BLOCKED, args)));
    }

    @Test
    void syncEventsCarryTheirTypeOnTheWireAndReadBackAsTheirVariant() {
        SyncEvent quit = new SyncEvent.Quit("s1", 1500, SyncEvent.Quit.REASON_KICKED);
        SyncEvent join = new SyncEvent.Join("s2", 0, "u", "Steve", "203.0.113.7", 7L, 767, null, false, null, null);
        String json = Json.toJson(new SyncRequest("i1", List.of(quit, join), null, false));

        assertTrue(json.contains("{\"type\":\"quit\",\"sid\":\"s1\"") && json.contains("{\"type\":\"join\",\"sid\":\"s2\""), json);
        assertEquals(List.of(quit, join), Json.fromJson(json, SyncRequest.class).events());
    }

    @Test
    void aBodyThatDoesNotReadGivesNull() {
        assertNull(Json.fromJson("<html>502 Bad Gateway</html>", HeartbeatResponse.class));
        assertNull(Json.fromJson("{\"events\":[{\"type\":\"teleport\",\"sid\":\"s1\"}]}", SyncRequest.class));
    }
}
