/*
 * Checks that under the alternative configuration, where no preview service exists, a preview of a
 * stored file answers 500 with DevError in the body. It reuses StorageTest.upload and deletes the
 * docs repository at the end, so later tests find it empty.
 */
package com.el.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.el.core.AltWebTest;
import com.el.core.Client;

import java.net.http.HttpResponse;

import org.junit.Test;

public class PreviewlessStorageTest extends AltWebTest {

  @Test
  public void previewWithoutPreviewServiceIsDevError() throws Exception {
    Client client = client();
    StorageTest.upload(client, "c.txt", "c");
    HttpResponse<String> preview = client.get("/files/docs/c.txt/preview");
    assertEquals(500, preview.statusCode());
    assertTrue(preview.body(), preview.body().contains("com.el.core.DevError"));
    client.send("DELETE", "/files/docs", null);
  }
}
