/*
 * Static helpers for the load step: one splits free space by a fraction, the other copies a paint
 * with a new style.
 */
package util;

import android.graphics.Paint;

/**
 * Layout arithmetic and paint copies for the meter screen's load step.
 */
public final class PaintFactory {
  private PaintFactory() {
  }

  /** Places content inside the available length: the free space times fraction, after start. */
  public static float centerOffset(float available, float content, float fraction, float start) {
    // For example, available 100, content 40, fraction 0.5 and start 10 give 60 · 0.5 + 10 = 40,
    // which centres the content.
    return (available - content) * fraction + start;
  }

  /** A new paint with everything of paint, and style set. */
  public static Paint styledCopy(Paint paint, Paint.Style style) {
    // The copy constructor takes every setting of paint, so changing the style leaves the original
    // untouched.
    Paint copy = new Paint(paint);
    copy.setStyle(style);
    return copy;
  }
}
