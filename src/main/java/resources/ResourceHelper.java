/*
 * Static helpers that decide whether large fonts drop the icon margin and that read colour lists
 * through StyledAttributes.
 */
package resources;

import android.content.Context;
import android.content.res.ColorStateList;

import styling.StyledAttributes;

/**
 * Resource look-ups for the text field.
 */
public final class ResourceHelper {
  private ResourceHelper() {
  }

  /** Large fonts leave no room for the icon's end margin. */
  public static boolean shouldRemoveIconMargin(Context context) {
    // True from a font scale of 1.3 up: 1.3 drops the margin, 1.15 keeps it.
    return context.getResources().getConfiguration().fontScale >= 1.3F;
  }

  public static ColorStateList getColorStateList(Context context, StyledAttributes attributes, int index) {
    // Delegates to the attributes, which prefer a referenced colour list over an inline value.
    return attributes.getColorStateList(index);
  }
}
