package com.melrinia.autoclient;

import com.melrinia.content.NamedContent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Pairs an import file with its client data and the attachment files collected for it.
 */
public class ClientFolder {
  private File file;
  private NamedContent client;
  private List attachments;
  private long sizeBytes;

  ClientFolder(File file, NamedContent client) {
    this.file = file;
    this.client = client;
    this.attachments = new ArrayList();
    this.sizeBytes = file.length();
  }

  public File getFile() {
    return file;
  }

  public NamedContent getClient() {
    return client;
  }

  public List getAttachments() {
    return attachments;
  }

  /**
   * Appends, so repeated calls add up; getAttachments returns this same internal list.
   */
  void addAttachments(List attachments) {
    this.attachments.addAll(attachments);
  }
}
