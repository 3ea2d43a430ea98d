/*
 * Keeps a set of listeners of type T and dispatches events to them by reflection: a subclass calls
 * onEvent with a method name and one argument, and that method is invoked on each registered
 * listener.
 */
package com.norvanix.cdn.util;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Maintains cache of specific listeners</p>
 *
 */
public class ListenerUtil<T> {

  private final static Logger log = LoggerFactory.getLogger(ListenerUtil.class);

  protected final Set<T> listeners = new HashSet<T>();
  private final Class<T> clazz;

  protected ListenerUtil(Class<T> clazz) {
    this.clazz = clazz;
  }

  public void addListener(T listener) {
    listeners.add(listener);
  }

  public void removeListener(T listener) {
    listeners.remove(listener);
  }

  protected void onEvent(String methodName, Object arg) {
    // Lookup is by name only, so with overloads whichever public method getMethods lists first is
    // used; an unknown name is logged and no listener is called.
    Method method = findMethod(methodName);
    if (method != null) {
      for (T listener : listeners) {
        try {
          method.invoke(listener, arg);
        } catch (Exception e) {
          // A failing listener is only logged, so the remaining listeners still receive the event.
          log.warn("Failed to invoke listener event " + methodName, e);
        }
      }
    }
  }

  private Method findMethod(String methodName) {
    for (Method m : clazz.getMethods()) {
      if (m.getName().equals(methodName)) {
        return m;
      }
    }
    log.error("Failed to find method " + methodName + " in class " + clazz.getName());
    return null;
  }
}
