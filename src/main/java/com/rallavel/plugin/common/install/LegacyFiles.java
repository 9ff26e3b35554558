/*
 * Removes from the data folder what an earlier run left behind and nothing reads: a key.txt.tmp
 * that a key write was interrupted before moving into place. config.yml, the file of old
 * installs, is not touched here: start only says it is no longer read, and it stays the owner's
 * to delete. Failures are debug lines; start goes on.
 */
package com.rallavel.plugin.common.install;

import com.rallavel.plugin.common.util.ThrottledLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Clean-up of leftover files in the data folder at start.
 */
public final class LegacyFiles {

    /** Names of the leftovers, relative to the data folder. */
    static final List<String> LEFTOVERS = List.of(KeyFile.TEMP_NAME);

    private LegacyFiles() {
    }

    /** Deletes the leftovers in {@code dataFolder}; a null folder or a missing file is nothing to do. */
    public static void cleanUp(Path dataFolder, ThrottledLog log) {
        if (dataFolder == null) return;
        for (String name : LEFTOVERS) {
            Path file = dataFolder.resolve(name);
            try {
                if (Files.deleteIfExists(file)) {
                    log.debug(() -> "removed leftover " + file);
                }
            } catch (IOException | RuntimeException e) {
                log.debug(() -> "could not remove leftover " + file + ": " + e);
            }
        }
    }
}
