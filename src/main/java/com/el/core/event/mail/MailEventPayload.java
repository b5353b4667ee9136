package com.el.core.event.mail;

import java.io.Serializable;

public interface MailEventPayload extends Serializable {
  /**
   * Mail subject.
   *
   * @return subject of mail message
   */
  String getSubject();

  /**
   * Mail content.
   *
   * @return content of mail message.
   */
  String getContent();

  /**
   * Is the content of type <code>text/html</code>.
   *
   * @return true if content is html, otherwise false.
   */
  default boolean isHtmlContent() {
    // Defaults to HTML, so plain-text payloads must override this to return false.
    return true;
  }
}
