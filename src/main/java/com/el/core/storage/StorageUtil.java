/*
 * Helpers for checking whether a path is executable and for loading a file path as a URL resource;
 * a file that cannot be read raises StorageFileNotFoundException.
 */
package com.el.core.storage;

import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.util.StringUtils;

public abstract class StorageUtil {
    private static final Logger log = LoggerFactory.getLogger(StorageUtil.class);

    public static boolean isExecutable(String path) {
        // A null or empty path is reported as not executable and never reaches Paths.get.
        return !StringUtils.isEmpty(path) && Files.isExecutable(Paths.get(path));
    }

    public static Resource loadResource(Path filePath) throws StorageException {
        try {
            Resource resource = new UrlResource(filePath.toUri());
            // Either check is enough. A missing file fails both and is reported as not found,
            // which AbstractStorageManager maps to 404.
            if (resource.exists() || resource.isReadable()) {
                return resource;
            } else {
                throw new StorageFileNotFoundException("Could not read file: " + filePath);
            }
        } catch (MalformedURLException e) {
            throw new StorageFileNotFoundException("Could not read file: " + filePath, e);
        }
    }
}
