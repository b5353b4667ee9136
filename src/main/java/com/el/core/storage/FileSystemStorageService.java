/*
 * Stores each repository as a directory under a configured root and each file as a plain file
 * inside it. An optional PreviewService keeps matching preview files. Every repository and file
 * name passes through resolve, which normalizes the joined path and rejects names that would leave
 * the parent folder. store creates the repository on demand and overwrites existing files, and
 * erase removes the preview before the file. The listing methods return lazy streams that the
 * caller must close.
 */
package com.el.core.storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.multipart.MultipartFile;

public class FileSystemStorageService implements StorageService {
    private final static Logger log = LoggerFactory.getLogger(FileSystemStorageService.class);

    /**
     * Each direct child directory of this root is one repository.
     */
    private final Path rootLocation;
    private final PreviewService previewService;

    public FileSystemStorageService(StorageProperties storageProperties, PreviewService previewService) {
        log.info("[CORE-FILE] storageProperties: {}", storageProperties);
        this.rootLocation = Paths.get(storageProperties.getLocation());
        this.previewService = previewService;
    }

    /**
     * Without a PreviewService, no preview files are created or deleted, and preview falls back to
     * the stored file.
     */
    public FileSystemStorageService(StorageProperties storageProperties) {
        this(storageProperties, null);
    }

    /**
     * @return the repo directory created or already existed
     */
    @Override
    public Path init(String repoName) {
        try {
            Path repoPath = resolve(rootLocation, repoName);
            if (!Files.isDirectory(repoPath)) {
                // createDirectories also creates a missing root and any missing parent folders.
                Files.createDirectories(repoPath);
                log.info("[CORE-FILE] repository created: {}", repoName);
            }
            return repoPath;
        } catch (IOException e) {
            throw new StorageException("Failed to initialize repo: " + repoName, e);
        }
    }

    @Override
    public StorageFileEntry store(String repoName, MultipartFile file) {
        if (file.isEmpty()) {
            // Empty uploads are refused before the repository directory is created.
            throw new StorageException("Uploaded files is empty: " + file.getOriginalFilename());
        }
        Path repoPath = init(repoName);
        try {
            String fileName = file.getOriginalFilename();
            // The client-supplied name is resolved inside the repository, so a name such as ../x
            // is rejected.
            Path filePath = resolve(repoPath, fileName);
            if (log.isDebugEnabled() && Files.exists(filePath)) {
                log.trace("[CORE-FILE] File will be overwrited: {}", filePath);
            }
            try (InputStream input = file.getInputStream()) {
                // REPLACE_EXISTING makes a second upload with the same name overwrite the first.
                Files.copy(input, filePath, StandardCopyOption.REPLACE_EXISTING);
            }
            if (previewService != null) {
                previewService.createPreviewFile(repoPath, fileName);
            }
            return StorageFileEntry.of(filePath);
        } catch (IOException e) {
            throw new StorageException("Failed to store file: " + file.getOriginalFilename(), e);
        }
    }

    @Override
    public Stream<StorageRepoEntry> repos() {
        try {
            // Depth 1 lists only the direct children. walk includes its start path, so the root is
            // filtered out explicitly.
            return Files.walk(rootLocation, 1)
                    .filter(path -> !path.equals(rootLocation) && Files.isDirectory(path))
                    .map(StorageRepoEntry::of);
        } catch (IOException e) {
            throw new StorageException("Failed to scan repos under " + rootLocation, e);
        }
    }

    @Override
    public StorageRepoEntry repoOf(String repoName) {
        return StorageRepoEntry.of(resolve(rootLocation, repoName));
    }

    @Override
    public Stream<StorageFileEntry> filesOf(String repoName) {
        Path repoPath = resolve(rootLocation, repoName);
        // A repository that was never created yields an empty stream rather than an error.
        if (!Files.isDirectory(repoPath)) {
            return Stream.empty();
        }
        try {
            return Files.walk(repoPath, 1)
                    .filter(path -> !Files.isDirectory(path))
                    .map(StorageFileEntry::of);
        } catch (IOException e) {
            throw new StorageException("Failed to scan files under " + repoPath, e);
        }
    }

    @Override
    public StorageFileEntry fileOf(String repoName, String fileName) {
        Path repoPath = resolve(rootLocation, repoName);
        Path filePath = resolve(repoPath, fileName);
        return StorageFileEntry.of(filePath);
    }

    @Override
    public Resource load(String repoName, String fileName) {
        Path repoPath = resolve(rootLocation, repoName);
        Path filePath = resolve(repoPath, fileName);
        return StorageUtil.loadResource(filePath);
    }

    @Override
    public Resource preview(String repoName, String fileName) {
        if (previewService != null) {
            Path repoPath = resolve(rootLocation, repoName);
            resolve(repoPath, fileName); // the file may not leave its repository
            return previewService.loadPreviewResource(repoPath, fileName);
        }
        return load(repoName, fileName);
    }

    @Override
    public void erase(String repoName, String fileName) {
        Path repoPath = resolve(rootLocation, repoName);
        Path filePath = resolve(repoPath, fileName);
        try {
            // The preview is deleted first, so a failure there leaves the original file in place.
            if (previewService != null) {
                Path previewFilePath = previewService.previewFilePath(repoPath, fileName);
                if (Files.exists(previewFilePath)) {
                    Files.delete(previewFilePath);
                }
            }
            if (Files.exists(filePath)) {
                Files.delete(filePath);
            }
        } catch (IOException e) {
            throw new StorageException("Failed to delete stored file: " + filePath, e);
        }
    }

    @Override
    public void eraseAll(String repoName) {
        Path repoPath = resolve(rootLocation, repoName);
        // Removes the directory with its files and previews; a missing directory does not raise an
        // exception.
        FileSystemUtils.deleteRecursively(repoPath.toFile());
    }

    /**
     * @return the path of the name in the folder, which it may not leave
     */
    private static Path resolve(Path folder, String name) {
        // Example: folder /data/r with name ../s normalizes to /data/s, which does not start with
        // /data/r, so the call throws. startsWith compares whole path components, so /data/r2 is
        // rejected as well.
        Path path = folder.resolve(name).normalize();
        if (!path.startsWith(folder.normalize())) {
            throw new StorageException("Path outside of " + folder + ": " + name);
        }
        return path;
    }
}
