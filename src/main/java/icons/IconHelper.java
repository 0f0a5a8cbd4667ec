/*
 * Static helpers for an icon button of a TextInputLayout, covering its focus and click flags, its
 * tint and mode, and its scale type.
 */
package icons;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Clickability, tint and scale type of the text field's icons.
 */
public final class IconHelper {
  private IconHelper() {
  }

  /** The icon takes focus and clicks only when it has listeners for them. */
  public static void updateClickable(CheckableImageButton iconView, View.OnLongClickListener longClickListener) {
    boolean hasClick = iconView.hasOnClickListeners();
    boolean hasLongClick = longClickListener != null;
    // Focusable when either listener exists, but clickable and long-clickable each only with its
    // own.
    iconView.setFocusable(hasClick || hasLongClick);
    iconView.setClickable(hasClick);
    iconView.setLongClickable(hasLongClick);
  }

  public static void applyTint(TextInputLayout layout, CheckableImageButton iconView, ColorStateList tint, PorterDuff.Mode mode) {
    Drawable drawable = iconView.getDrawable();
    // Nothing changes when there is no drawable or neither a tint nor a mode is given.
    if (drawable == null || (tint == null && mode == null)) {
      return;
    }
    // mutate keeps the tint from reaching other drawables that share the same loaded state.
    drawable = drawable.mutate();
    if (tint != null) {
      drawable.setTintList(tint);
    }
    if (mode != null) {
      drawable.setTintMode(mode);
    }
    iconView.setImageDrawable(drawable);
  }

  /** Tints the icon with the colour of the tint list for the icon's current drawable state. */
  public static void refreshDrawableState(TextInputLayout layout, CheckableImageButton iconView, ColorStateList tint) {
    if (iconView.getDrawable() == null || tint == null || !tint.isStateful()) {
      return;
    }
    int color = tint.getColorForState(iconView.getDrawableState(), tint.getDefaultColor());
    // Passes a single-colour list and a null mode, so applyTint sets the colour and leaves the
    // tint mode untouched.
    applyTint(layout, iconView, ColorStateList.valueOf(color), null);
  }

  /**
   * Numbers 0 to 3, 5 and 6 map to their types; 4 and any other value give CENTER.
   */
  public static ImageView.ScaleType toScaleType(int value) {
    switch (value) {
      case 0:
        return ImageView.ScaleType.FIT_XY;
      case 1:
        return ImageView.ScaleType.FIT_START;
      case 2:
        return ImageView.ScaleType.FIT_CENTER;
      case 3:
        return ImageView.ScaleType.FIT_END;
      case 5:
        return ImageView.ScaleType.CENTER_CROP;
      case 6:
        return ImageView.ScaleType.CENTER_INSIDE;
      default:
        return ImageView.ScaleType.CENTER;
    }
  }
}
