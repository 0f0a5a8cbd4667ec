// Stand-in for Material Components' TextInputLayout, which the registry serves only as an AAR that
// Debian's aapt can't build: a FrameLayout that reads its attributes, holds the StartCompoundLayout
// (start icon and prefix) and the EditText, and starts the edit text's text after the start layout.
package com.google.android.material.textfield;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.textfield.StartCompoundLayout;
import com.keuwl.splmeter.R;
import styling.StyledAttributes;

/**
 * Extends FrameLayout and adds the EditText directly to itself, whereas Material's TextInputLayout
 * is a LinearLayout that puts the EditText inside an inner FrameLayout.
 */
public class TextInputLayout extends FrameLayout {
  public final StartCompoundLayout startLayout;
  public EditText editText;

  public TextInputLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextInputLayout);
    startLayout = new StartCompoundLayout(this, new StyledAttributes(context, typedArray));
    typedArray.recycle();
    addView(startLayout);
  }

  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {
    super.addView(child, index, params);
    if (child instanceof EditText) {
      editText = (EditText) child;
      updateDummyDrawables();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // the start layout's width is known now: make room for it and measure the text again
    updateDummyDrawables();
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * Makes room before the edit text's text as wide as the visible start layout, with an empty start
   * compound drawable, so that the edit text's padding stays its own.
   */
  public void updateDummyDrawables() {
    if (editText == null || startLayout == null) {
      return;
    }
    Drawable[] drawables = editText.getCompoundDrawablesRelative();
    int width = startLayout.getVisibility() == View.VISIBLE ? startLayout.getMeasuredWidth() - editText.getPaddingStart() : 0;
    Drawable room = null;
    if (width > 0) {
      room = new ColorDrawable(0);
      room.setBounds(0, 0, width, 1);
    }
    editText.setCompoundDrawablesRelative(room, drawables[1], drawables[2], drawables[3]);
  }
}
