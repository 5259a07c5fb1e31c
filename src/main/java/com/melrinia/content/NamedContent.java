/*
 * A DefaultContent whose content type can be set at construction.
 */
package com.melrinia.content;

import java.io.Serializable;

public class NamedContent extends DefaultContent implements Serializable {

  public NamedContent() {
  }

  public NamedContent(String contentName) {
    contentType = contentName;
  }

}
