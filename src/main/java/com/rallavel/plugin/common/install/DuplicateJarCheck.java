/*
 * Warns once at enable when the plugins folder holds another Kordon jar beside the one being
 * loaded: two copies would both check every login and report every session. A jar is Kordon's
 * when it carries Kordon's build resource, kordon/version.properties, whatever its file name.
 * Only the folder's own *.jar files are looked at. Nothing here throws: an unreadable folder or
 * jar is skipped, so the check never stops the enable.
 */
package com.rallavel.plugin.common.install;

import com.rallavel.plugin.common.KordonInfo;
import com.rallavel.plugin.common.text.MessageKey;
import com.rallavel.plugin.common.text.Messages;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

/**
 * The duplicate Kordon jar warning.
 */
public final class DuplicateJarCheck {

    private DuplicateJarCheck() {
    }

    /**
     * Logs {@code log.duplicate_jars}, naming every Kordon jar in {@code pluginsFolder}, when one
     * of them is not {@code ownJar}.
     */
    public static void run(Path pluginsFolder, Path ownJar, Logger logger, Messages texts) {
        if (pluginsFolder == null) return;
        List<String> kordon = new ArrayList<>();
        boolean other = false;
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(pluginsFolder,
                p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))) {
            for (Path jar : jars) {
                if (same(jar, ownJar)) {
                    kordon.add(jar.getFileName().toString());
                } else if (Files.isRegularFile(jar) && isKordon(jar)) {
                    kordon.add(jar.getFileName().toString());
                    other = true;
                }
            }
        } catch (IOException | RuntimeException e) {
            return;
        }
        if (!other) return;
        kordon.sort(null);
        // Every Kordon jar is named, this one too, so the owner sees which to keep.
        logger.warning(Tokens.maskAll(texts.console(MessageKey.LOG_DUPLICATE_JARS,
                "jars", Messages.literal(String.join(", ", kordon)))));
    }

    private static boolean same(Path jar, Path ownJar) {
        if (ownJar == null) return false;
        try {
            return Files.isSameFile(jar, ownJar);
        } catch (IOException | RuntimeException e) {
            return jar.toAbsolutePath().normalize().equals(ownJar.toAbsolutePath().normalize());
        }
    }

    /** Whether the jar carries Kordon's build resource; an unreadable jar is not Kordon's. */
    private static boolean isKordon(Path jar) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            return zip.getEntry(KordonInfo.VERSION_RESOURCE) != null;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
