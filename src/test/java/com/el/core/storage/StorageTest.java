/*
 * Checks file storage in named repositories over HTTP: upload, listing, download, raw bytes,
 * preview, and deletion of single files and whole repositories. It also checks that names
 * containing ".." cannot leave their repository. The upload helper builds a multipart body by
 * hand.
 */
package com.el.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.el.core.Client;
import com.el.core.WebTest;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class StorageTest extends WebTest {
  @Autowired
  private StorageService storageService;

  static HttpResponse<String> upload(Client client, String fileName, String content) throws Exception {
    // The boundary "b" in the Content-Type header must match the --b delimiters, and the body uses
    // CRLF line ends as multipart requires.
    return client.post("/files/docs", "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
        + "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--b--\r\n", "Content-Type", "multipart/form-data; boundary=b");
  }

  @Test
  public void filesStoredListedReadAndErased() throws Exception {
    Client client = client();
    assertEquals(200, upload(client, "a.txt", "hello").statusCode());
    assertTrue(client.get("/files").body().matches(".*\\{\"repoName\":\"docs\",\"lastModifiedTime\":\\d+}.*"));
    assertTrue(client.get("/files/docs").body().matches("\\[\\{\"fileName\":\"a.txt\",\"lastModifiedTime\":\\d+}]"));

    HttpResponse<String> file = client.get("/files/docs/a.txt");
    assertEquals("hello", file.body());
    // A plain download is sent as an attachment, while the preview below is sent inline with its
    // content type.
    assertEquals("attachment; filename=\"a.txt\"", file.headers().firstValue("Content-Disposition").get());
    assertEquals("hello", client.get("/files/docs/a.txt/bytes").body());
    HttpResponse<String> preview = client.get("/files/docs/a.txt/preview");
    assertEquals("hello", preview.body());
    assertEquals("text/plain", preview.headers().firstValue("Content-Type").get());
    assertEquals("inline; filename=\"a.txt\"", preview.headers().firstValue("Content-Disposition").get());

    // An empty upload is rejected; only the StorageException name in the body is checked, not the
    // status.
    assertTrue(upload(client, "empty.txt", "").body().contains("StorageException"));
    assertEquals(200, client.send("DELETE", "/files/docs/a.txt", null).statusCode());
    assertEquals(404, client.get("/files/docs/a.txt").statusCode());
    // A deleted file's preview is also 404.
    assertEquals(404, client.get("/files/docs/a.txt/preview").statusCode());

    upload(client, "b.txt", "b");
    // Deleting the repository removes the remaining b.txt, so its listing becomes an empty array.
    assertEquals(200, client.send("DELETE", "/files/docs", null).statusCode());
    assertEquals("[]", client.get("/files/docs").body());
  }

  @Test
  public void namesStayInsideTheirRepository() throws Exception {
    // The upload is rejected and no file appears in target/storage beside the repository
    // directories.
    assertTrue(upload(client(), "../escaped.txt", "x").body().contains("StorageException"));
    assertFalse(Files.exists(Paths.get("target/storage/escaped.txt")));
    try {
      // The service is called directly, skipping HTTP, to check that load also refuses a path that
      // climbs out of the storage.
      storageService.load("docs", "../../../pom.xml");
      fail("read outside the storage");
    } catch (StorageException expected) {
    }
  }
}
