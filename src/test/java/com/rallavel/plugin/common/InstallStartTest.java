/*
 * The install steps at start, through KordonCore as wire joins them on a test host: the key from
 * key.txt, the key from the install stamp in Kordon.jar (taken and saved), no key at all (not
 * configured, with the reminder naming where to link), -Dkordon.panelUrl over the build default
 * and an invalid one warned about, and the duplicate-jar warning the entry points run.
 */
package com.rallavel.plugin.common;

import com.rallavel.plugin.common.install.DuplicateJarCheck;
import com.rallavel.plugin.common.install.InstallReader;
import com.rallavel.plugin.common.install.KeyFile;
import com.rallavel.plugin.common.install.KeySource;
import com.rallavel.plugin.common.state.ConnectionState;
import com.rallavel.plugin.common.text.Messages;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import static com.rallavel.plugin.common.TestPlatform.KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InstallStartTest {

    @TempDir
    Path root;

    private TestPlatform host;

    @BeforeEach
    void host() throws Exception {
        host = new TestPlatform(root, "bungeecord");
    }

    @AfterEach
    void stop() {
        host.close();
    }

    @Test
    void startsWithTheKeyInTheKeyFile() throws Exception {
        Files.createDirectories(host.dataFolder());
        Files.writeString(host.dataFolder().resolve(KeyFile.NAME), KEY + "\n");
        // Nothing listens there: the start must not depend on the panel answering.
        host.panelUrl("http://127.0.0.1:" + TestPlatform.closedPort());

        KordonCore core = host.startCore();

        assertTrue(core.started());
        assertEquals(KEY, core.credentials().token());
        assertEquals(KeySource.FILE, core.credentials().source());
        assertTrue(core.active(), "a key makes the core active");
        assertNotNull(host.line("kdn_0123…"), "the start line names the key's prefix, masked: " + host.lines());
        assertNull(host.line(KEY), "the whole key is never logged");
    }

    @Test
    void startsFromAStampedJarAndSavesItsKey() throws Exception {
        String panel = "http://127.0.0.1:" + TestPlatform.closedPort();
        TestPlatform.jar(host.pluginJar(), InstallReader.ENTRY,
                "format=1\ntoken=" + KEY + "\nserverId=srv-1\napiUrl=" + panel + "\n");

        KordonCore core = host.startCore();

        assertEquals(KEY, core.credentials().token());
        assertEquals(KeySource.JAR, core.credentials().source());
        // The stamp's panel address is used when no property names one.
        assertEquals(panel, core.credentials().apiUrl());
        assertEquals(KEY, Files.readString(host.dataFolder().resolve(KeyFile.NAME)).strip());
        assertNotNull(host.line(KeyFile.NAME), "the save is logged naming the key file: " + host.lines());
    }

    @Test
    void startsNotConfiguredWithoutAKeyAndSaysWhereToLink() {
        KordonCore core = host.startCore();

        assertTrue(core.started());
        assertEquals(ConnectionState.NOT_CONFIGURED, core.connectionState());
        assertFalse(core.active());
        // The reminder names the panel pages of the build default and the link command.
        String reminder = host.line("https://panel.example");
        assertNotNull(reminder, "the reminder names where to get a key: " + host.lines());
        assertTrue(reminder.startsWith("WARNING") && reminder.contains("/kordon link"), reminder);
    }

    @Test
    void panelUrlPropertyOverridesTheDefaultAndAnInvalidOneIsWarnedAbout() throws Exception {
        String panel = "http://127.0.0.1:" + TestPlatform.closedPort();
        host.panelUrl(panel + "/");
        KordonCore core = host.startCore();
        assertEquals(panel, core.credentials().apiUrl(), "normalised and taken over the default");
        assertTrue(host.lines().stream().anyMatch(l -> l.startsWith("INFO") && l.contains(panel)),
                "the override is logged: " + host.lines());
        core.stop(Duration.ZERO);

        host.panelUrl("ftp://127.0.0.1/");
        KordonCore second = host.startCore();
        assertEquals("https://api.panel.example", second.credentials().apiUrl(), "the build default is kept");
        assertTrue(host.lines().stream().anyMatch(l -> l.startsWith("WARNING") && l.contains("kordon.panelUrl")),
                "the invalid property is warned about: " + host.lines());
    }

    @Test
    void anotherKordonJarInThePluginsFolderIsWarnedAbout() throws Exception {
        TestPlatform.jar(host.pluginJar(), KordonInfo.VERSION_RESOURCE, "version=1.0.0\n");
        TestPlatform.jar(host.pluginsFolder().resolve("Kordon-old.jar"), KordonInfo.VERSION_RESOURCE, "version=0.9\n");
        TestPlatform.jar(host.pluginsFolder().resolve("other.jar"), "plugin.yml", "name: Other\n");

        // As the entry points run it, before the core starts.
        DuplicateJarCheck.run(host.pluginsFolder(), host.pluginJar(), host.logger(), Messages.load());

        String warning = host.line("Kordon-old.jar");
        assertNotNull(warning, "the duplicate is named: " + host.lines());
        assertTrue(warning.startsWith("WARNING") && warning.contains("Kordon-old.jar, Kordon.jar")
                && !warning.contains("other.jar"), warning);
    }
}
