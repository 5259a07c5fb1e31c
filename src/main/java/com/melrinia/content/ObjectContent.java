/*
 * Insertion-ordered map carrying a content type string; keys are readable by position, toString
 * prints key=value lines, and equality needs equal entries and an equal content type.
 */
package com.melrinia.content;

import com.melrinia.util.ArrayEnumeration;
import com.melrinia.util.TextUtils;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  Content with a content type, backed by an insertion-ordered map
 *
 */
public class ObjectContent extends LinkedHashMap implements Serializable {

  /**
   * DefaultContent overwrites this from the Content-Type entry after loading.
   */
  protected String contentType = "ObjectContent";

  /** Put value of content; the type name is ignored here */
  public void putTyped(String key, Object value, String typeName) {
    put(key, value);
  }

  public Object getValue(String key) {
    return get(key);
  }

  public String getKey(int index) {
    // Copies the key set into a new array on every call; the index follows insertion order.
    return (String)keySet().toArray()[index];
  }

  public int count() {
    return size();
  }

  /** Convert content to string */
  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer(256);
    Map.Entry entry;
    Object k, v;
    for (Iterator it = this.entrySet().iterator(); it.hasNext();) {
      entry = (Map.Entry)it.next();
      k = entry.getKey();
      v = entry.getValue();
      if (k == null) {
        continue;
      }
      buf.append(k).append('=').append(v==null?"":v.toString()).append('\n');
    }
    return buf.toString();
  }

  public Enumeration keyEnumeration() {
    return new ArrayEnumeration(keySet().toArray());
  }

  public String getContentType() {
    return contentType;
  }

  @Override
  public boolean equals(Object obj) {
    // super.equals compares entries only, so two contents with equal pairs but different types are
    // unequal.
    if (super.equals(obj)) {
      if (obj instanceof ObjectContent) {
        return TextUtils.safeEquals(contentType,
          ((ObjectContent)obj).contentType);
      }
    }
    return false;
  }

}
