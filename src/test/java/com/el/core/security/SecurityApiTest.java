/*
 * Checks the login, principal and logout endpoints and the anti-CSRF token through an HTTP client.
 * Login answers with codes such as OK and NG_CREDENTIAL, while calls.logins and calls.logouts
 * record the server's side.
 */
package com.el.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.el.core.Client;
import com.el.core.WebTest;

import java.security.Principal;

import org.junit.Test;

public class SecurityApiTest extends WebTest {

  @Test
  public void formLoginAndPrincipal() throws Exception {
    Client client = client();
    // 204 means there is no principal in the session.
    assertEquals(204, client.get("/principal").statusCode());
    assertEquals("NG_PRINCIPAL", client.login("username=nobody&password=x"));
    assertEquals("NG_CREDENTIAL", client.login("username=alice&password=x"));
    // A missing password gives NG_UNSUPPORTED rather than NG_CREDENTIAL.
    assertEquals("NG_UNSUPPORTED", client.login("username=alice"));
    // The failed logins above leave the session anonymous.
    assertEquals(204, client.get("/principal").statusCode());

    assertEquals("OK", client.login("username=alice&password=alice-pw"));
    String principal = client.get("/principal").body();
    assertTrue(principal, principal.contains("\"name\":\"alice\"") && principal.contains("\"roles\":[\"user\"]"));
    assertTrue(calls.logins.toString(), calls.logins.contains("NG:nobody") && calls.logins.contains("OK:alice"));
  }

  @Test
  public void logout() throws Exception {
    Client client = loggedIn("bob");
    // Logout reports its result in the el-result-code header.
    assertEquals("OK", client.post("/logout", "").headers().firstValue("el-result-code").get());
    assertEquals(204, client.get("/principal").statusCode());
    assertTrue(calls.logouts.stream().anyMatch(p -> "bob".equals(((Principal) p).getName())));
  }

  @Test
  public void antiCsrfToken() throws Exception {
    Client client = loggedIn("alice");
    // A POST without the token is refused even for a user allowed on the path, while a GET needs
    // no token.
    assertEquals(403, client.post("/guarded/user/x", "").statusCode());
    assertEquals(200, client.get("/guarded/user/x").statusCode());

    // A HEAD on /xsrf sets the XSRF-TOKEN cookie, whose value the X-XSRF-TOKEN header must echo.
    client.send("HEAD", "/xsrf", null);
    assertEquals(403, client.post("/guarded/user/x", "", "X-XSRF-TOKEN", "wrong").statusCode());
    assertEquals(200, client.post("/guarded/user/x", "", "X-XSRF-TOKEN", client.cookie("XSRF-TOKEN")).statusCode());
  }
}
