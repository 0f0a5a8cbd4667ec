/*
 * Checks StartCompoundLayout as hosted by TextInputLayout. Each layout is built from an attribute
 * set that may carry a prefix and a start icon. An EditText with 30 px start padding is added, and
 * the whole is measured and laid out 600 px wide. The tests read the start layout's visibility,
 * its child views and the edit text's compound padding start, which TextInputLayout makes as wide
 * as the start layout, and they measure again after the icon is removed.
 */
package app.textfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.material.textfield.TextInputLayout;
import com.keuwl.splmeter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartCompoundLayoutTest {
  /**
   * A plain activity serves only as the context for the views each test builds.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  private TextInputLayout textField(String prefix, boolean icon) {
    Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet();
    if (prefix != null) {
      attributes.addAttribute(R.attr.prefixText, prefix);
    }
    if (icon) {
      attributes.addAttribute(R.attr.startIconDrawable, "@drawable/button_cal")
          .addAttribute(R.attr.startIconTintMode, "multiply")
          .addAttribute(R.attr.startIconScaleType, "fitCenter");
    }
    TextInputLayout layout = new TextInputLayout(activity, attributes.build());
    EditText editText = new EditText(activity);
    // This 30 px start padding is what updateDummyDrawables subtracts from the start layout's
    // width. It is also the prefix padding expected once the icon is gone.
    editText.setPadding(30, 10, 10, 10);
    layout.addView(editText);
    measure(layout);
    return layout;
  }

  private static void measure(TextInputLayout layout) {
    // The width is fixed at 600 and the height may go up to 200. layout then uses the height that
    // TextInputLayout's second measure pass reached after making room for the start layout.
    layout.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
    layout.layout(0, 0, 600, layout.getMeasuredHeight());
  }

  @Test
  public void prefixAndIconShowAndTheTextStartsAfterThem() {
    TextInputLayout layout = textField("dB", true);
    StartCompoundLayout start = layout.startLayout;
    assertEquals(View.VISIBLE, start.getVisibility());
    assertEquals(View.VISIBLE, start.startIconView.getVisibility());
    assertEquals(View.VISIBLE, start.prefixTextView.getVisibility());
    assertEquals("dB", start.prefixTextView.getText().toString());
    assertEquals(PorterDuff.Mode.MULTIPLY, start.startIconTintMode);
    assertEquals(ImageView.ScaleType.FIT_CENTER, start.startIconView.getScaleType());
    assertTrue(start.getMeasuredWidth() > start.startIconView.getMeasuredWidth());
    // Compound padding start is the edit text's padding plus the empty drawable's width, and that
    // width is the start layout's width minus that padding, so the two are equal: a 150 px start
    // layout gives a 120 px drawable, and 30 + 120 = 150.
    assertEquals(start.getMeasuredWidth(), layout.editText.getCompoundPaddingStart());
    assertEquals("no prefix padding beside the icon", 0, start.prefixTextView.getPaddingStart());

    start.setStartIconDrawable(null);
    measure(layout);
    assertEquals(View.GONE, start.startIconView.getVisibility());
    assertEquals(View.VISIBLE, start.getVisibility());
    assertEquals(30, start.prefixTextView.getPaddingStart());
    assertEquals(start.getMeasuredWidth(), layout.editText.getCompoundPaddingStart());
  }

  @Test
  public void iconAloneCountsInTheOffsetAndItsRemovalHidesTheLayout() {
    StartCompoundLayout start = textField(null, true).startLayout;
    assertEquals(View.VISIBLE, start.getVisibility());
    assertEquals(View.GONE, start.prefixTextView.getVisibility());
    // The icon view is at least startIconSize wide, and with no prefix the offset width is exactly
    // the icon's width.
    assertTrue(start.startIconView.getMeasuredWidth() >= start.startIconSize);
    assertEquals(start.startIconView.getMeasuredWidth(), start.getOffsetWidth());
    start.setStartIconDrawable(null);
    // Removing the only content hides the whole start layout, whereas in the first test the prefix
    // kept it visible.
    assertEquals(View.GONE, start.getVisibility());

    StartCompoundLayout empty = textField("", false).startLayout;
    // An empty prefix string is held as null and leaves the layout hidden.
    assertNull(empty.prefixText);
    assertEquals(View.GONE, empty.getVisibility());
  }
}
