/*
 * Defines repository and file operations addressed by repository name and file name, with listings
 * returned as streams and file content as Spring Resources.
 */
package com.el.core.storage;

import java.nio.file.Path;
import java.util.stream.Stream;

import org.springframework.core.io.Resource;
import org.springframework.web.multipart.MultipartFile;

public interface StorageService {
    /**
     * @return the repo directory created or already existed
     */
    Path init(String repoName);

    /**
     * @return the file stored
     */
    StorageFileEntry store(String repoName, MultipartFile file);

    /**
     * Callers must close the returned streams, as AbstractStorageManager does with
     * try-with-resources.
     */
    Stream<StorageRepoEntry> repos();

    StorageRepoEntry repoOf(String repoName);

    Stream<StorageFileEntry> filesOf(String repoName);

    StorageFileEntry fileOf(String repoName, String fileName);

    Resource load(String repoName, String fileName);

    Resource preview(String repoName, String fileName);

    void erase(String repoName, String fileName);

    void eraseAll(String repoName);
}
