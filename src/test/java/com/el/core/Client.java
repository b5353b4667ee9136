package com.el.core;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * An HTTP client with its own cookies, so its own session.
 */
public class Client {
  public final CookieManager cookies = new CookieManager();
  /**
   * Each Client has its own cookie manager, so each holds its own SESSION cookie and therefore its
   * own server session.
   */
  private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();
  private final int port;

  public Client(int port) {
    this.port = port;
  }

  /** Sends a request; headers as name, value pairs; a body is sent as a form unless a Content-Type is given. */
  public HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    // The names and values are joined, so any header that mentions Content-Type stops the form
    // default.
    if (body != null && !String.join(",", headers).contains("Content-Type")) {
      request.header("Content-Type", "application/x-www-form-urlencoded");
    }
    // Headers must come in pairs. An odd count throws ArrayIndexOutOfBoundsException on the last
    // name.
    for (int i = 0; i < headers.length; i += 2) {
      request.header(headers[i], headers[i + 1]);
    }
    return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  public HttpResponse<String> get(String path, String... headers) throws Exception {
    return send("GET", path, null, headers);
  }

  public HttpResponse<String> post(String path, String form, String... headers) throws Exception {
    return send("POST", path, form, headers);
  }

  /** Form login: the answer's header el-result-code. */
  public String login(String form) throws Exception {
    // null when the answer has no el-result-code header.
    return post("/login", form).headers().firstValue("el-result-code").orElse(null);
  }

  public String cookie(String name) {
    return cookies.getCookieStore().getCookies().stream()
        .filter(c -> c.getName().equals(name)).map(HttpCookie::getValue).findFirst().orElse(null);
  }
}
