/*
 * A string-keyed, insertion-ordered map of text values that round-trips through a line-based byte
 * format. store writes each pair as key=value with newline and backslash escaped and ends with an
 * empty line; load and loadCrLf read such lines back until an empty line or end of stream, passing
 * each pair through putString into putTyped, then take contentType from the Content-Type entry. A
 * null charset name means Cp1251 throughout.
 */
package com.melrinia.content;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Iterator;

public class DefaultContent extends ObjectContent implements Serializable {

  /**
   * Counts putTyped calls that replaced a non-null earlier value; a key earlier mapped to null
   * does not count.
   */
  private int overwriteCount;

  protected DefaultContent() {

  }

  /** Load content from stream */
  public DefaultContent(InputStream in, String cp) throws IOException {
    // Uses the LF-only reader, so CR bytes stay inside values.
    load(in, cp);
  }

  public void putString(String key, String value) {
    putTyped(key, value, "String");
  }

  @Override
  public void putTyped(String key, Object value, String typeName) {

    // put returns the previous value, so loading key a twice raises the count by one and keeps the
    // second value.
    if (put(key, value) != null) {
      overwriteCount++;
    }
  }

  public String getString(String key) {
    return (String)getValue(key);
  }

  @Override
  public String getKey(int index) {
    if (index >= size()) {
      System.out.println("[WARNING] DefaultContent. method getKey. index >= size()");
      // An index past the end is clamped to the last key, so getKey(5) on three keys returns the
      // third.
      index = size() - 1;
    }
    return (String)keySet().toArray()[index];
  }

  /**
   * Writes key=value lines, escaping '\n' and '\\',
   * followed by an empty line.
   */
  public void store(OutputStream out, String cp)
                                       throws IOException {

    String key;
    Object value;

    for (Iterator it = keySet().iterator(); it.hasNext();) {

      key = (String)it.next();

      if (key == null) {
        continue;
      }

      value = get(key);
      String pair = key + "=" + (value == null ? "" : value);
      byte[] array;
      if (cp == null) {
        // Escaping runs on the encoded bytes, so under key a the value x, newline, y is written as
        // a=x, backslash, n, y and then a newline.
        array = pair.getBytes("Cp1251");
      } else {
        array = pair.getBytes(cp);
      }

      for (int i = 0; i < array.length; i++) {
        switch(array[i]) {
          case '\n':
            out.write('\\');
            out.write('n');
            break;
          case '\\':
            out.write('\\');
            out.write('\\');
            break;
          default:
            out.write(array[i]);
        }
      }
      out.write('\n');
    }
    // This extra newline is the empty line both readers stop at, leaving the stream positioned
    // after it.
    out.write('\n');
    out.flush();
  }

  /** Reads key=value lines ending with '\n' until an empty line. */
  public void load(InputStream in, String cp) throws IOException {
    byte[] buffer = new byte[80];
    int ch = in.read();
    int ch2;
    int next;
    // Each pass starts with the line's first byte already read, so a newline here is the empty
    // terminating line and -1 is end of stream.
    while (ch != '\n' && ch >= 0) {
      int p = 0;
      while (ch != '\n' && ch >= 0) {
        if (ch == '\\') {
          ch2 = in.read();
          switch(ch2) {
            case '\\':
              ch = '\\';
              next = in.read();
              break;
            case 'n':
              ch = '\n';
              next = in.read();
              break;
            default:
              // A lone backslash is kept as is.
              next = ch2;
              // ch2 is not consumed but becomes the next byte to handle, so a backslash before a
              // real newline is kept and the line still ends.
              ch = '\\';
          }
        } else {
          next = in.read();
        }
        // The buffer starts at 80 bytes and doubles when full, so lines of any length fit.
        if (p >= buffer.length) {
          byte[] b = new byte[buffer.length*2];
          System.arraycopy(buffer, 0, b, 0, p);
          buffer = b;
        }
        buffer[p++] = (byte)ch;
        ch = next;
      }
      ch = in.read();
      String line;
      if (cp == null) {
        line = new String(buffer, 0, p, "Cp1251");
      } else {
        line = new String(buffer, 0, p, cp);
      }

      ch2 = line.indexOf('=');
      // Lines without = are dropped; otherwise the key ends at the first =, so a key containing =
      // reads back split there.
      if (ch2 == -1) {
        continue;
      } else {
        putString(line.substring(0, ch2), line.substring(ch2 + 1));
      }
    }

    // Null when no Content-Type entry was read, replacing the earlier type.
    contentType = getString("Content-Type");
  }

  /** Same as loadCrLf. */
  public void loadCompat(InputStream in, String cp)
                                    throws IOException {
    loadCrLf(in, cp);
  }

  /** Content pairs on lines ending with \r\n or \n, terminated by an empty line */
  public void loadCrLf(InputStream in, String cp) throws IOException {
    int comCR = -1;
    byte[] buffer = new byte[80];
    int ch = in.read();
    int ch2;
    int next;
    // Only a CR as the very first byte is skipped, so a stream starting with CR LF yields no
    // pairs.
    if (ch == '\r') {
      ch = in.read();
    }
    while (ch != '\n' && ch >= 0) {
      int p = 0;
      while (ch != '\n' && ch >= 0) {
        if (ch == '\\') {
          ch2 = in.read();
          switch(ch2) {
            case '\\':
              ch = '\\';
              next = in.read();
              break;
            case 'n':
              ch = '\n';
              next = in.read();
              break;
            default:
              next = ch2;
              ch = '\\';
          }
        } else {
          next = in.read();
        }
        // A CR directly before LF is dropped, after an escape too; any other CR is kept and
        // appended after the current byte, so "a\rb" keeps all three bytes.
        if (next == '\r') {
          next = in.read();
          // A CR not followed by LF is kept in the value.
          if (next != '\n') {
            comCR = '\r';
          }
        }
        if (p >= buffer.length) {
          byte[] b = new byte[buffer.length*2];
          System.arraycopy(buffer, 0, b, 0, p);
          buffer = b;
        }
        buffer[p++] = (byte)ch;
        if (comCR != -1) {
          if (p >= buffer.length) {
            byte[] b = new byte[buffer.length*2];
            System.arraycopy(buffer, 0, b, 0, p);
            buffer = b;
          }
          buffer[p++] = (byte)comCR;
          comCR = -1;
        }
        ch = next;
      }
      ch = in.read();
      // A CR followed by LF right after a line's newline is the CRLF form of the empty terminating
      // line.
      if (ch == '\r') {
        ch = in.read();
        if (ch != '\n') {
          if (p >= buffer.length) {
            byte[] b = new byte[buffer.length*2];
            System.arraycopy(buffer, 0, b, 0, p);
            buffer = b;
          }
          buffer[p++] = (byte)'\r';
        }
      }
      String line;
      if (cp == null) {
        line = new String(buffer, 0, p, "Cp1251");
      } else {
        line = new String(buffer, 0, p, cp);
      }

      ch2 = line.indexOf('=');
      if (ch2 == -1) {
        continue;
      } else {
        putString(line.substring(0, ch2), line.substring(ch2 + 1));
      }

    }

    contentType = getString("Content-Type");
  }

}
