/*
 * Holds one static reflective Field slot in a class that cannot be instantiated.
 */
package compat;

import java.lang.reflect.Field;

/**
 * View compatibility support; the text field reads cachedField only to have the class loaded.
 */
public final class ViewSupport {
  public static Field cachedField;

  private ViewSupport() {
  }
}
