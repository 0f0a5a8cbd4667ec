/*
 * A plain TextView subclass used for the text field's prefix, built from layout attributes.
 */
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view of the text field's prefix.
 */
public class CompatTextView extends TextView {
  public CompatTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
