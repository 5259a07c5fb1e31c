package com.melrinia.context;

import com.melrinia.cache.TableRegistry;

/**
 * A wrapper around {@link TableRegistry} adding request-scope semantics.
 *
 */
public class RequestContext implements AutoCloseable {
  /** использование TableRegistry для хранения сессии */
  private final static boolean tomcatPresent = detectTomcat();

  /** хранилище данных кэша в рамках текущей сессии */
  private TableRegistry session = TableRegistry.createInstance();

  /** {@link ThreadLocal} для хранения экземпляра текущей сессии */
  private static ThreadLocal current = new ContextThreadLocal();

  /**
   * Возвращает экземпляр хранилища данных кэша в рамках текущей сессии.
   *
   * @return экземпляр {@link TableRegistry}, хранящий таблицы кэша текущей сессии
   */
  public static TableRegistry get() {
    return currentContext().session;
  }

  /**
   * Определяет, активна ли текущая сессия.
   *
   * @return true, если сессия активна
   */
  public static boolean isActive() {
    return tomcatPresent ? currentContext().session != null : false;
  }

  /** {@inheritDoc} */
  public void close() {
    if (isActive()) {
      RequestContext instance = currentContext();
      instance.session.reset();
      instance.session = null;
      current.remove();
    }
  }

  private static RequestContext currentContext() {
    return (RequestContext) current.get();
  }

  private static boolean detectTomcat() {
    try {
      Class.forName("com.melrinia.catalina.TomcatLifecycleListener");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

}
