// Stand-in for Material Components' TextInputLayout, which the registry serves only as an AAR that
// Debian's aapt can't build, and whose members d and q() are this app's: a FrameLayout that reads
// its attributes, holds the StartCompoundLayout (start icon and prefix) and the EditText d, and
// starts d's text after the start layout.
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

public class TextInputLayout extends FrameLayout {
  public final StartCompoundLayout startLayout;
  public EditText d;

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
      d = (EditText) child;
      q();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // the start layout's width is known now: make room for it and measure the text again
    q();
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * Makes room before d's text as wide as the visible start layout, with an empty start compound
   * drawable, so that d's padding stays its own.
   */
  public void q() {
    if (d == null || startLayout == null) {
      return;
    }
    Drawable[] drawables = d.getCompoundDrawablesRelative();
    int width = startLayout.getVisibility() == View.VISIBLE ? startLayout.getMeasuredWidth() - d.getPaddingStart() : 0;
    Drawable room = null;
    if (width > 0) {
      room = new ColorDrawable(0);
      room.setBounds(0, 0, width, 1);
    }
    d.setCompoundDrawablesRelative(room, drawables[1], drawables[2], drawables[3]);
  }
}
