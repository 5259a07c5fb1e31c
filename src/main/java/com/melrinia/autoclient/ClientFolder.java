package com.melrinia.autoclient;

import com.melrinia.content.NamedContent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Pairs a client directory with its content and the statements collected for it.
 */
public class ClientFolder {
  private File folder;
  private NamedContent client;
  private List statements;
  private long sizeBytes;

  ClientFolder(File folder, NamedContent client) {
    this.folder = folder;
    this.client = client;
    this.statements = new ArrayList();
    this.sizeBytes = folder.length();
  }

  public File getFolder() {
    return folder;
  }

  public NamedContent getClient() {
    return client;
  }

  public List getStatements() {
    return statements;
  }

  /**
   * Appends, so repeated calls add up; getStatements returns this same internal list.
   */
  void addStatements(List statements) {
    this.statements.addAll(statements);
  }
}
