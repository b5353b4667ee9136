/*
 * Describes a repository directory by its name and last modified time. Equality and hashing use
 * the name only, so two entries for the same directory name are equal even when their times
 * differ.
 */
package com.el.core.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@EqualsAndHashCode(of = "repoName")
public class StorageRepoEntry {
    private static final Logger log = LoggerFactory.getLogger(StorageRepoEntry.class);

    public static StorageRepoEntry of(Path repo) {
        StorageRepoEntry entry = new StorageRepoEntry();
        entry.setRepoName(repo.getFileName().toString());
        try {
            // Milliseconds since the epoch; if the attributes cannot be read, a StorageException
            // is thrown without the cause attached.
            entry.setLastModifiedTime(Files.getLastModifiedTime(repo).toMillis());
        } catch (IOException e) {
            throw new StorageException("Cannot get file attributes of " + repo);
        }
        return entry;
    }

    private String repoName;
    private long lastModifiedTime;
}
