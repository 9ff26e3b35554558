/*
 * The key kept in the data folder: key.txt, holding the key on one line. A link writes it, an
 * unlink deletes it, start reads it. The write goes to key.txt.tmp first and is then moved over
 * key.txt, so a crash mid-write never leaves half a key behind; a leftover key.txt.tmp is removed
 * by LegacyFiles at the next start. The file's time tells KeyResolver whether Kordon.jar was put
 * in after the key was saved.
 */
package com.rallavel.plugin.common.install;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;

/**
 * The key file {@code key.txt} in the plugin's data folder.
 */
public final class KeyFile {

    /** The file's name in the data folder. */
    public static final String NAME = "key.txt";

    /** Where a write goes before it is moved into place. */
    static final String TEMP_NAME = NAME + ".tmp";

    private final Path path;

    public KeyFile(Path dataFolder) {
        this.path = dataFolder.resolve(NAME);
    }

    /** The file's path, for log lines. */
    public Path path() {
        return path;
    }

    /** The file's content without surrounding whitespace, or null when there is no file. */
    public String read() throws IOException {
        try {
            return Files.readString(path, StandardCharsets.UTF_8).strip();
        } catch (NoSuchFileException absent) {
            return null;
        }
    }

    /** When the file was last written, or null when there is no file. */
    FileTime modified() throws IOException {
        try {
            return Files.getLastModifiedTime(path);
        } catch (NoSuchFileException absent) {
            return null;
        }
    }

    /** Saves {@code key} as the file's one line, creating the data folder when needed. */
    public void write(String key) throws IOException {
        Files.createDirectories(path.getParent());
        Path temp = path.resolveSibling(TEMP_NAME);
        Files.writeString(temp, key + "\n", StandardCharsets.UTF_8);
        try {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException notAtomic) {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Deletes the file; true when there was one. */
    public boolean delete() throws IOException {
        return Files.deleteIfExists(path);
    }
}
