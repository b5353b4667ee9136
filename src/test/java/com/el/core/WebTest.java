/*
 * Base for tests run against the test application on a random port; tests get the port and the
 * shared Calls bean injected, open sessions through Client objects, and poll with await for
 * effects on other threads.
 */
package com.el.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Tests against the started test application, on the real Redis; properties in application.properties.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class WebTest {
  @LocalServerPort
  protected int port;
  @Autowired
  protected TestApplication.Calls calls;

  protected Client client() {
    // Each client has its own cookie store, so each call starts a separate session.
    return new Client(port);
  }

  protected Client loggedIn(String user) throws Exception {
    Client client = client();
    // The password follows the name plus "-pw" rule of TestApplication.PASSWORDS.
    assertEquals("OK", client.login("username=" + user + "&password=" + user + "-pw"));
    return client;
  }

  /** Waits up to ten seconds for the condition. */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    long until = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
      Thread.sleep(10);
    }
    // Checks once more after the loop, so a condition that turns true at the deadline still
    // passes.
    assertTrue(condition.getAsBoolean());
  }
}
