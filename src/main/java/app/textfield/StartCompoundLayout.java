/*
 * Horizontal strip at the start of a TextInputLayout that holds a checkable start icon followed by
 * a prefix text view, both configured once from styled attributes in the constructor. The strip
 * hides itself when neither child is visible, and every visibility recalculation ends in
 * textInputLayout.updateDummyDrawables(). The prefix padding is recomputed from the owner's
 * EditText on every measure, because that EditText may still be null during construction.
 * getOffsetWidth reports the horizontal space used before the prefix text.
 */
package app.textfield;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;
import com.keuwl.splmeter.R;

import compat.ViewSupport;
import icons.IconHelper;
import resources.ResourceHelper;
import styling.StyledAttributes;
import util.ModeHelper;
import widget.CompatTextView;

import java.lang.reflect.Field;

/**
 * Holds the prefix text and the start icon in TextInputLayout
 */
public final class StartCompoundLayout extends LinearLayout {
  /**
   * Last applied icon size in pixels. It starts at 0 and is compared with the attribute value, so
   * the minimum width and height are set only when the size differs.
   */
  public int startIconSize;
  public CharSequence prefixText;
  /**
   * Passed to IconHelper.updateClickable when listeners are cleared. The constructor and the
   * null-drawable path reset it to null.
   */
  public View.OnLongClickListener startIconLongClickListener;
  public ColorStateList startIconTintList;
  public PorterDuff.Mode startIconTintMode;
  public ImageView.ScaleType startIconScaleType;
  public final CheckableImageButton startIconView;
  public final CompatTextView prefixTextView;
  public final TextInputLayout textInputLayout;
  
  /**
   * False by default. When true, updateVisibility hides the prefix even if prefixText is set.
   */
  public boolean hintHidden;
  
  public StartCompoundLayout(TextInputLayout textInputLayout, StyledAttributes attributes) {
    super(textInputLayout.getContext());
    this.textInputLayout = textInputLayout;
    // Starts GONE. The updateVisibility call near the end decides the final state once the
    // children are configured.
    setVisibility(View.GONE);
    setOrientation(LinearLayout.HORIZONTAL);
    setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START));

    LayoutInflater layoutInflater = LayoutInflater.from(getContext());
    // Inflating with this as root but attachToRoot false gives the icon LinearLayout margin
    // params, which the cast below relies on. The view is added explicitly after configuration.
    startIconView = (CheckableImageButton) layoutInflater.inflate(2131427372, this, false);

    prefixTextView = new CompatTextView(getContext(), null);
    if (ResourceHelper.shouldRemoveIconMargin(getContext())) {
      MarginLayoutParams marginLayoutParams = (MarginLayoutParams) startIconView.getLayoutParams();
      marginLayoutParams.setMarginEnd(0);
    }

    // Both listeners are cleared, with updateClickable called after each, so the icon starts with
    // no click handling.
    startIconView.setOnClickListener(null);
    IconHelper.updateClickable(startIconView, startIconLongClickListener);
    startIconLongClickListener = null;
    startIconView.setOnLongClickListener(null);
    IconHelper.updateClickable(startIconView, null);

    TypedArray typedArray = attributes.typedArray;

    // Tint list and mode are read before the drawable so setStartIconDrawable can apply them
    // straight away.
    if (typedArray.hasValue(69)) {
      startIconTintList = ResourceHelper.getColorStateList(getContext(), attributes, 69);
    }

    if (typedArray.hasValue(70)) {
      startIconTintMode = ModeHelper.parseTintMode(typedArray.getInt(70, -1), null);
    }

    if (typedArray.hasValue(66)) {
      setStartIconDrawable(attributes.getDrawable(66));
      // The content description and checkable flag are read only when a drawable attribute exists.
      // Checkable defaults to true.
      if (typedArray.hasValue(65)) {
        CharSequence contentDescription = typedArray.getText(65);
        if (startIconView.getContentDescription() != contentDescription) {
          startIconView.setContentDescription(contentDescription);
        }
      }
      startIconView.setCheckable(typedArray.getBoolean(64, true));
    }

    // The size falls back to a dimension resource. A negative value throws, so construction fails
    // instead of producing a broken size.
    int dimensionPixelSize = typedArray.getDimensionPixelSize(67,
            getResources().getDimensionPixelSize(2131100354));
    if (dimensionPixelSize < 0) {
      throw new IllegalArgumentException("startIconSize cannot be less than 0");
    }
    // Because startIconSize starts at 0, a resolved size of 0 skips setting the minimums.
    if (dimensionPixelSize != startIconSize) {
      startIconSize = dimensionPixelSize;
      startIconView.setMinimumWidth(dimensionPixelSize);
      startIconView.setMinimumHeight(dimensionPixelSize);
    }

    if (typedArray.hasValue(68)) {
      // The parsed scale type is both stored in the field and applied to the icon in one
      // expression.
      startIconView.setScaleType(startIconScaleType = IconHelper.toScaleType(typedArray.getInt(68, -1)));
    }

    // prefix text
    prefixTextView.setVisibility(View.GONE);
    prefixTextView.setId(R.id.textinput_prefix_text);
    prefixTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    // Touches the helper class so it is initialized
    Field cachedField = ViewSupport.cachedField;
    prefixTextView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    prefixTextView.setTextAppearance(typedArray.getResourceId(60, 0));
    if (typedArray.hasValue(61)) {
      prefixTextView.setTextColor(attributes.getColorStateList(61));
    }
    CharSequence prefix = typedArray.getText(59);
    // An empty or null prefix is stored as null so updateVisibility treats it as absent. For
    // example, "" gives a null prefixText and a GONE prefix view, while the view still receives
    // the raw text.
    this.prefixText = TextUtils.isEmpty(prefix) ? null : prefix;
    prefixTextView.setText(prefix);

    // Visibility is settled once before the two children are added.
    updateVisibility();

    addView(startIconView);
    addView(prefixTextView);
  }
  
  /**
   * Sums this layout's start padding, the prefix view's start padding and, only when the icon is
   * visible, its measured width plus end margin. For example, both paddings 0 and a 48 px icon
   * with an 8 px margin give 56. The result is meaningful only after a measure pass.
   */
  public final int getOffsetWidth() {
    int width = 0;
    if (startIconView.getVisibility() == View.VISIBLE) {
      width = ((MarginLayoutParams) startIconView.getLayoutParams()).getMarginEnd() + startIconView.getMeasuredWidth();
    }
    Field cachedField = ViewSupport.cachedField;
    return getPaddingStart()
            + prefixTextView.getPaddingStart() + width;
  }

  // Icon APIs

  public final void setStartIconDrawable(Drawable startIconDrawable) {
    // A non-null drawable applies the stored tint, shows the icon and refreshes its drawable
    // state. Null hides the icon and strips its listeners and content description.
    startIconView.setImageDrawable(startIconDrawable);
    if (startIconDrawable != null) {
      IconHelper.applyTint(textInputLayout, startIconView, startIconTintList, startIconTintMode);
      setStartIconVisible(true);
      IconHelper.refreshDrawableState(textInputLayout, startIconView, startIconTintList);
    } else {
      setStartIconVisible(false);
      startIconView.setOnClickListener(null);
      IconHelper.updateClickable(startIconView, startIconLongClickListener);
      startIconLongClickListener = null;
      startIconView.setOnLongClickListener(null);
      IconHelper.updateClickable(startIconView, null);
      if (startIconView.getContentDescription() != null) {
        startIconView.setContentDescription(null);
      }
    }
  }

  public final void setStartIconVisible(boolean visible) {
    // == binds tighter than !=, so this compares the current visibility with the request. Repeated
    // calls with the same value skip the padding and visibility updates.
    if (startIconView.getVisibility() == View.VISIBLE != visible) {
      startIconView.setVisibility(visible ? VISIBLE : GONE);
      updatePrefixPadding();
      updateVisibility();
    }
  }
  
  /**
   * Does nothing while textInputLayout.editText is null. With a visible icon the prefix gets no
   * start padding; otherwise it copies the edit text's start padding. Top and bottom follow the
   * edit text's compound padding.
   */
  public final void updatePrefixPadding() {
    EditText editText = textInputLayout.editText;
    if (editText == null) {
      return;
    }

    Field cachedField = ViewSupport.cachedField;
    prefixTextView.setPaddingRelative(
            startIconView.getVisibility() == View.VISIBLE ? 0 : editText.getPaddingStart(),
            editText.getCompoundPaddingTop(),
            getResources().getDimensionPixelSize(2131100224),
            editText.getCompoundPaddingBottom());
  }

  public final void updateVisibility() {
    // The container is visible if either child is; textInputLayout.updateDummyDrawables() runs
    // after every change.
    int prefixVisibility = prefixText == null || hintHidden ? GONE : VISIBLE;
    // With the icon GONE and prefixText null, the whole strip is GONE. With the icon visible and
    // hintHidden true, the strip shows but the prefix stays hidden.
    setVisibility(startIconView.getVisibility() == VISIBLE || prefixVisibility == VISIBLE ? VISIBLE : GONE);
    prefixTextView.setVisibility(prefixVisibility);
    textInputLayout.updateDummyDrawables();
  }

  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Padding is refreshed on each measure so it follows the EditText once one is attached,
    // including later changes to its padding.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    updatePrefixPadding();
  }
}
