/*
 * Checks login by openId. A known id logs in its user, while an unknown id is kept and bound to
 * the account of the next form login on the same client; calls.logins and calls.bound record what
 * the server did.
 */
package com.el.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.el.core.Client;
import com.el.core.WebTest;

import org.junit.Test;

public class OpenIdTest extends WebTest {

  @Test
  public void knownOpenIdLogsIn() throws Exception {
    Client client = client();
    assertEquals("OK", client.login("openId=wx-alice"));
    assertEquals(200, client.get("/principal").statusCode());
    // The login record holds the result, the user and the openId, as in "OK:alice@wx-alice".
    assertTrue(calls.logins.toString(), calls.logins.contains("OK:alice@wx-alice"));
  }

  @Test
  public void unknownOpenIdIsBoundByTheNextFormLogin() throws Exception {
    Client client = client();
    assertEquals("NG_PRINCIPAL", client.login("openId=wx-carol"));
    assertEquals("OK", client.login("username=bob&password=bob-pw"));
    // The binding shows as "wx-carol->bob" only after bob logs in with a password on the same
    // client.
    assertTrue(calls.bound.toString(), calls.bound.contains("wx-carol->bob"));
  }
}
