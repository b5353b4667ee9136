package com.el.core.security;

import com.google.code.kaptcha.Constants;
import com.google.code.kaptcha.Producer;
import com.google.code.kaptcha.impl.DefaultKaptcha;
import com.google.code.kaptcha.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Kaptcha images, their text kept in the session.
 */
public abstract class CaptchaUtil {

    private static final String SA_CAPTCHA = CaptchaUtil.class.getName();

    private static final Producer PRODUCER = createProducer();

    private static Producer createProducer() {
        final Properties properties = new Properties();
        properties.setProperty(Constants.KAPTCHA_OBSCURIFICATOR_IMPL, CaptchaRenderer.class.getName());
        final DefaultKaptcha kaptcha = new DefaultKaptcha();
        kaptcha.setConfig(new Config(properties));
        return kaptcha;
    }

    /**
     * @return PNG bytes of a new captcha, whose text is kept in the session
     */
    public static byte[] generate(HttpServletRequest request) throws IOException {
        final String text = PRODUCER.createText();
        request.getSession().setAttribute(SA_CAPTCHA, text);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(PRODUCER.createImage(text), "png", out);
        return out.toByteArray();
    }

    /**
     * @return the captcha text kept in the session, or null
     */
    public static String captchaOf(HttpSession session) {
        return (String) session.getAttribute(SA_CAPTCHA);
    }
}
