/*
 * Checks that form login under the alternative test configuration needs a captcha. /captcha
 * returns a Base64 PNG that ImageIO must be able to read, and /captcha/text gives the test the
 * expected answer. Login is then tried with no captcha, a wrong one, bad account data and finally
 * everything correct.
 */
package com.el.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.el.core.AltWebTest;
import com.el.core.Client;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;

public class CaptchaTest extends AltWebTest {

  @Test
  public void formLoginNeedsCaptcha() throws Exception {
    Client client = client();
    byte[] png = Base64.getDecoder().decode(client.get("/captcha").body());
    assertNotNull(ImageIO.read(new ByteArrayInputStream(png)));
    String captcha = client.get("/captcha/text").body();

    assertEquals("NG_CAPTCHA", client.login("username=alice&password=alice-pw"));
    // The x prefix turns the right text into a wrong answer.
    assertEquals("NG_CAPTCHA", client.login("username=alice&password=alice-pw&captcha=x" + captcha));
    // security.obscure: neither an unknown principal nor a wrong credential is told apart
    assertEquals("NG_ACCOUNT", client.login("username=nobody&password=x&captcha=" + captcha));
    assertEquals("NG_ACCOUNT", client.login("username=alice&password=x&captcha=" + captcha));
    // The same captcha text still works after two NG_ACCOUNT failures, so those failures do not
    // replace it.
    assertEquals("OK", client.login("username=alice&password=alice-pw&captcha=" + captcha));
  }
}
