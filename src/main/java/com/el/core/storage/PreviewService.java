/*
 * Creates, locates and loads the preview of a stored file, given its repository directory, and
 * names the content type used to serve a file.
 */
package com.el.core.storage;

import java.io.IOException;
import java.nio.file.Path;

import org.springframework.core.io.Resource;

public interface PreviewService {
    void createPreviewFile(Path repoPath, String fileName) throws IOException;

    Resource loadPreviewResource(Path repoPath, String fileName);

    Path previewFilePath(Path repoPath, String fileName);

    String getContentType(String fileName);

}
