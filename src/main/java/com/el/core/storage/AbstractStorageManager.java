/*
 * Turns the operations of a StorageService into ResponseEntity results for the web controllers
 * that extend it. The listing methods collect the service's streams into lists and close them. The
 * download, upload and delete methods first call checkOwner, which calls the overridable owned
 * method and fails unless its body equals 1. A missing-file exception is mapped to 404. preview
 * needs an optional PreviewService bean, which supplies the content type.
 */
package com.el.core.storage;

import com.el.core.DevError;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.multipart.MultipartFile;

public abstract class AbstractStorageManager {
    private final StorageService storageService;
    /**
     * The bean is optional; without it, preview throws before touching storage.
     */
    @Autowired(required = false)
    private PreviewService previewService;

    public AbstractStorageManager(StorageService storageService) {
        this.storageService = storageService;
    }

    @ExceptionHandler(StorageFileNotFoundException.class)
    public ResponseEntity handleStorageFileNotFound(StorageFileNotFoundException exception) {
        return ResponseEntity.notFound().build();
    }

    /**
     * By default every repository counts as owned, because this returns 1. Subclasses override it
     * to restrict checkOwner.
     */
    public ResponseEntity<Integer> owned(String repoName) {
        return ResponseEntity.ok(1);
    }

    public ResponseEntity<List<StorageRepoEntry>> repos() {
        // try-with-resources closes the stream, which the file system service opens with
        // Files.walk.
        try (Stream<StorageRepoEntry> repos = storageService.repos()) {
            return ResponseEntity.ok(repos.collect(Collectors.toList()));
        }
    }

    public ResponseEntity<List<StorageFileEntry>> files(String repoName) {
        try (Stream<StorageFileEntry> files = storageService.filesOf(repoName)) {
            return ResponseEntity.ok(files.collect(Collectors.toList()));
        }
    }

    public ResponseEntity<Resource> preview(String repoName, String fileName) {
        if (previewService == null) {
            throw DevError.unexpected();
        }
        // The returned resource may be the original file rather than a preview; either way, the
        // content type comes from the returned resource's name.
        Resource resource = storageService.preview(repoName, fileName);
        String resourceName = resource.getFilename();
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_TYPE, previewService.getContentType(resourceName))
                .header(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=\"" + resourceName + "\"")
                .body(resource);
    }

    private void checkOwner(String repoName) {
        // Any body other than 1, for example 0, rejects the call with an IllegalAccessError.
        if (!owned(repoName).getBody().equals(1)) {
            throw new IllegalAccessError("You are not the owner of repository: " + repoName);
        }
    }

    public ResponseEntity<Resource> file(String repoName, String fileName) {
        checkOwner(repoName);
        Resource resource = storageService.load(repoName, fileName);
        String resourceName = resource.getFilename();
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + resourceName + "\"")
                .body(resource);
    }

    public ResponseEntity<byte[]> fileBytes(String repoName, String fileName) throws IOException {
        checkOwner(repoName);
        Resource resource = storageService.load(repoName, fileName);
        // The whole file is read into memory through the resource's URI, so only resources backed
        // by a file system path work here.
        byte[] resourceBytes = Files.readAllBytes(Paths.get(resource.getURI()));
        return ResponseEntity.ok(resourceBytes);
    }

    public void store(String repoName, MultipartFile file) {
        checkOwner(repoName);
        storageService.store(repoName, file);
    }

    public void erase(String repoName, String fileName) {
        checkOwner(repoName);
        storageService.erase(repoName, fileName);
    }

    public void clear(String repoName) {
        checkOwner(repoName);
        storageService.eraseAll(repoName);
    }

    public StorageService getStorageService() {
        return storageService;
    }
}
