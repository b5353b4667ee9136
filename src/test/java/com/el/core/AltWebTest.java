package com.el.core;

import org.springframework.boot.test.context.SpringBootTest;

/**
 * The test application with captcha, obscure results, a PermissionResolver and no PreviewService.
 */
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = {"security.captcha=true", "security.obscure=true", "test.alt=true"})
public abstract class AltWebTest extends WebTest {
}
