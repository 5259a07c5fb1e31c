/*
 * Gives each thread its own RequestContext, created on that thread's first get.
 */
package com.melrinia.context;

final class ContextThreadLocal extends ThreadLocal {
  protected RequestContext createContext() {
    return new RequestContext();
  }

  protected Object initialValue() {
    return createContext();
  }
}
