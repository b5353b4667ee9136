/*
 * Kaptcha distortion engine that returns each captcha image unchanged, so captchas are drawn with
 * no distortion applied.
 */
package com.el.core.security;

import com.google.code.kaptcha.GimpyEngine;
import com.google.code.kaptcha.util.Configurable;

import java.awt.image.BufferedImage;

public class CaptchaRenderer extends Configurable implements GimpyEngine {

    @Override
    public BufferedImage getDistortedImage(BufferedImage bufferedImage) {
        return bufferedImage;
    }
}
