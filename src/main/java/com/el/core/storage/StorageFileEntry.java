/*
 * Snapshot of a file's name and its last-modified time in epoch milliseconds, built by of from a
 * path. Equality and hash use only the file name, so same-named files in different folders compare
 * equal.
 */
package com.el.core.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(of = "fileName")
public class StorageFileEntry {

    public static StorageFileEntry of(Path file) {
        StorageFileEntry entry = new StorageFileEntry();
        entry.setFileName(file.getFileName().toString());
        try {
            entry.setLastModifiedTime(Files.getLastModifiedTime(file).toMillis());
        } catch (IOException e) {
            throw new StorageException("Cannot get file attributes of " + file);
        }
        return entry;
    }

    private String fileName;
    private long lastModifiedTime;
}
