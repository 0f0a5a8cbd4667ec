/*
 * Wraps a TypedArray with its Context so that attributes naming a resource are loaded through the
 * context, and any other attribute is read from the array.
 */
package styling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

/**
 * A TypedArray with the context that resolves its resource references.
 */
public final class StyledAttributes {
  public final Context context;
  public final TypedArray typedArray;

  public StyledAttributes(Context context, TypedArray typedArray) {
    this.context = context;
    this.typedArray = typedArray;
  }

  public Drawable getDrawable(int index) {
    // A resource id of 0 means the attribute names no resource, so the drawable is read inline
    // from the array instead.
    int resourceId = typedArray.getResourceId(index, 0);
    return resourceId != 0 ? context.getDrawable(resourceId) : typedArray.getDrawable(index);
  }

  /** The colour list that the attribute names by reference, else its inline value. */
  public ColorStateList getColorStateList(int index) {
    int resourceId = typedArray.getResourceId(index, 0);
    return resourceId != 0 ? context.getColorStateList(resourceId) : typedArray.getColorStateList(index);
  }
}
