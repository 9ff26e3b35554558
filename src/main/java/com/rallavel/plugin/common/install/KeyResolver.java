/*
 * Decides at start which key the server runs with, from the key file in the data folder and the
 * install stamp in Kordon.jar, and keeps the key file in step with that choice:
 *  - a stamp in a newer format than this build reads is reported and counts as no stamp.
 *  - no stamp: a valid key file is used (FILE); an invalid one is reported and ignored.
 *  - a stamp and no usable key file: the stamped key is used (JAR) and saved into the key file.
 *  - a stamp and the same key in the file: the stamped key (JAR); nothing to write.
 *  - a stamp and another valid key in the file: the newer of the two wins. A key file written
 *    after Kordon.jar was put in holds a key linked since then, and is kept (FILE); a Kordon.jar
 *    newer than the key file is a fresh download from the panel, so its key replaces the file's.
 * A failed save is reported and the stamped key is still used for this run.
 */
package com.rallavel.plugin.common.install;

import com.rallavel.plugin.common.text.MessageKey;
import com.rallavel.plugin.common.text.Messages;
import com.rallavel.plugin.common.util.ThrottledLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

/**
 * Chooses the running key from the key file and the install stamp.
 */
public final class KeyResolver {

    /**
     * The chosen key.
     *
     * @param token  the key, or null when there is none
     * @param source where it came from; {@link KeySource#NONE} without a key
     */
    public record Resolution(String token, KeySource source) {
        static final Resolution NONE = new Resolution(null, KeySource.NONE);
    }

    private final KeyFile keyFile;
    private final Path pluginJar;
    private final ThrottledLog log;
    private final Messages texts;

    public KeyResolver(KeyFile keyFile, Path pluginJar, ThrottledLog log, Messages texts) {
        this.keyFile = keyFile;
        this.pluginJar = pluginJar;
        this.log = log;
        this.texts = texts;
    }

    /** The key to run with, given the stamp read from Kordon.jar. */
    public Resolution resolve(InstallInfo stamp) {
        if (stamp != null && stamp.newer()) {
            log.warn(texts.console(MessageKey.LOG_INSTALL_NEWER));
        }
        String saved = readKeyFile();
        if (stamp == null || !stamp.present()) {
            return saved == null ? Resolution.NONE : new Resolution(saved, KeySource.FILE);
        }
        String stamped = stamp.token();
        if (saved == null) {
            save(stamped, null);
            return new Resolution(stamped, KeySource.JAR);
        }
        if (saved.equals(stamped)) {
            return new Resolution(stamped, KeySource.JAR);
        }
        if (!jarNewerThanKeyFile()) {
            log.info(texts.console(MessageKey.LOG_KEY_KEPT,
                    "tokenPrefix", Tokens.prefix(saved), "jarPrefix", Tokens.prefix(stamped),
                    "file", Messages.literal(keyFile.path())));
            return new Resolution(saved, KeySource.FILE);
        }
        save(stamped, saved);
        return new Resolution(stamped, KeySource.JAR);
    }

    /** The key file's valid key, or null when there is none; an invalid file is reported. */
    private String readKeyFile() {
        String content;
        try {
            content = keyFile.read();
        } catch (IOException | RuntimeException e) {
            log.debug(() -> "key file not readable: " + e);
            content = "";
        }
        if (content == null) return null;
        if (!Tokens.valid(content)) {
            log.warn(texts.console(MessageKey.LOG_KEY_INVALID, "file", Messages.literal(keyFile.path())));
            return null;
        }
        return content;
    }

    /** Writes the stamped key into the key file; {@code replaced} is the valid key it overwrites. */
    private void save(String stamped, String replaced) {
        try {
            keyFile.write(stamped);
        } catch (IOException | RuntimeException e) {
            log.warn(texts.console(MessageKey.LOG_KEY_SAVE_FAILED,
                    "tokenPrefix", Tokens.prefix(stamped), "file", Messages.literal(keyFile.path()),
                    "error", Messages.literal(e)));
            return;
        }
        if (replaced == null) {
            log.info(texts.console(MessageKey.LOG_KEY_SAVED,
                    "tokenPrefix", Tokens.prefix(stamped), "file", Messages.literal(keyFile.path())));
        } else {
            log.info(texts.console(MessageKey.LOG_KEY_REPLACED,
                    "tokenPrefix", Tokens.prefix(stamped), "oldPrefix", Tokens.prefix(replaced),
                    "file", Messages.literal(keyFile.path())));
        }
    }

    /**
     * Whether Kordon.jar was last modified after the key file; false when either time is unknown,
     * so a saved key is never dropped on a guess.
     */
    private boolean jarNewerThanKeyFile() {
        try {
            FileTime file = keyFile.modified();
            if (file == null || pluginJar == null) return false;
            return Files.getLastModifiedTime(pluginJar).compareTo(file) > 0;
        } catch (IOException | RuntimeException e) {
            log.debug(() -> "key file or jar time not readable: " + e);
            return false;
        }
    }
}
