/*
 * Checks URL authorization built from the filter paths in the test application's FilterPaths list,
 * and that refreshFilterChains rebuilds the chains from that list. Tests that edit the list
 * restore it in finally and refresh again, because the list is a shared bean whose default entries
 * the other tests depend on. The last test checks CORS on the login endpoint for a single allowed
 * origin.
 */
package com.el.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.el.core.Client;
import com.el.core.TestApplication;
import com.el.core.WebTest;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class AuthorizationTest extends WebTest {
  @Autowired
  private TestApplication.FilterPaths filterPaths;
  @Autowired
  private SecurityFilterChainMapOperator operator;

  @Test
  public void pathsGuardedByRolesAndFilters() throws Exception {
    Client anonymous = client();
    Client alice = loggedIn("alice");
    Client bob = loggedIn("bob");
    // not logged in: authc's 401 is then answered 403 by anyroles
    assertEquals(403, anonymous.get("/guarded/admin/x").statusCode());
    // Alice, who has role user, is refused the admin path, while bob passes; the user path admits
    // alice.
    assertEquals(403, alice.get("/guarded/admin/x").statusCode());
    assertEquals(200, bob.get("/guarded/admin/x").statusCode());
    assertEquals(200, alice.get("/guarded/user/x").statusCode());
    assertEquals(200, anonymous.get("/guarded/open").statusCode());

    // The stamp path runs a filter that adds the X-Stamp header even for an anonymous request.
    assertEquals("stamped", anonymous.get("/guarded/stamp").headers().firstValue("X-Stamp").orElse(null));
    // The locked path answers 401 without a login and 423 once logged in, so its check comes after
    // authentication.
    assertEquals(401, anonymous.get("/guarded/locked").statusCode());
    assertEquals(423, alice.get("/guarded/locked").statusCode());
  }

  @Test
  public void reloadedChainsApplyToTheNextRequest() throws Exception {
    Client alice = loggedIn("alice");
    try {
      filterPaths.paths.set(1, TestApplication.FilterPaths.simple("/guarded/user/**", "admin"));
      filterPaths.paths.add(TestApplication.FilterPaths.simple("/guarded/open", "admin"));
      // Edits to the list take effect only after this refresh.
      operator.refreshFilterChains();
      assertEquals(403, alice.get("/guarded/user/x").statusCode());
      assertEquals(403, alice.get("/guarded/open").statusCode());
    } finally {
      filterPaths.paths.remove(4);
      filterPaths.paths.set(1, TestApplication.FilterPaths.simple("/guarded/user/**", "user, admin"));
      operator.refreshFilterChains();
    }
    // After the entry is restored to "user, admin" and refreshed, alice is admitted again, so a
    // refresh also undoes a change.
    assertEquals(200, alice.get("/guarded/user/x").statusCode());

    // a removed path has no say: /guarded/admin/** (admin) gives way to /guarded/** (user)
    Client bob = loggedIn("bob");
    // Copies the whole list so it can be put back in its order.
    List<SecurityFilterPath> kept = new ArrayList<>(filterPaths.paths);
    try {
      filterPaths.paths.clear();
      filterPaths.paths.add(TestApplication.FilterPaths.simple("/guarded/**", "user"));
      operator.refreshFilterChains();
      // Bob gets 403 when only role user is required, so his login does not carry that role.
      assertEquals(403, bob.get("/guarded/admin/x").statusCode());
      assertEquals(200, alice.get("/guarded/admin/x").statusCode());
    } finally {
      filterPaths.paths.clear();
      filterPaths.paths.addAll(kept);
      operator.refreshFilterChains();
    }
  }

  @Test
  public void requestsDuringReloadsKeepTheirRules() throws Exception {
    Client alice = loggedIn("alice");
    AtomicBoolean reloading = new AtomicBoolean(true);
    // A background loop rebuilds the chains without pause while the requests below run.
    CompletableFuture<Void> reloads = CompletableFuture.runAsync(() -> {
      while (reloading.get()) {
        operator.refreshFilterChains();
      }
    });
    try {
      for (int i = 0; i < 50; i++) {
        // Each of the 50 requests must still see alice refused, so no request falls through a
        // rule-less gap while the chains are rebuilt.
        assertEquals(403, alice.get("/guarded/admin/x").statusCode());
      }
    } finally {
      // The loop is stopped and awaited, so no refresh is still running when another test edits
      // the list. get also rethrows any failure from a refresh.
      reloading.set(false);
      reloads.get();
    }
  }

  @Test
  public void corsOfTheAllowedOriginOnly() throws Exception {
    Client client = client();
    HttpResponse<String> preflight = client.send("OPTIONS", "/login", null,
        "Origin", "http://allowed.example", "Access-Control-Request-Method", "POST");
    assertEquals(200, preflight.statusCode());
    assertEquals("http://allowed.example", preflight.headers().firstValue("Access-Control-Allow-Origin").get());
    // Credentials are allowed, so a browser may send the session cookie cross-origin.
    assertEquals("true", preflight.headers().firstValue("Access-Control-Allow-Credentials").get());

    HttpResponse<String> actual = client.post("/login", "username=alice&password=alice-pw", "Origin", "http://allowed.example");
    // The real login response exposes el-result-code, the header that login results are read from.
    assertTrue(actual.headers().firstValue("Access-Control-Expose-Headers").get().contains("el-result-code"));

    HttpResponse<String> other = client.send("OPTIONS", "/login", null,
        "Origin", "http://other.example", "Access-Control-Request-Method", "POST");
    // A preflight from any other origin gets 403 and no Access-Control-Allow-Origin header.
    assertEquals(403, other.statusCode());
    assertFalse(other.headers().firstValue("Access-Control-Allow-Origin").isPresent());
  }
}
