// Stand-in for Material Components' CheckableImageButton, which the registry serves only as an AAR
// that Debian's aapt can't build: an ImageButton that, when checkable, toggles its checked state
// on click.
package com.google.android.material.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

public class CheckableImageButton extends ImageButton implements Checkable {
  private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
  private boolean checkable = true;
  private boolean checked;

  public CheckableImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setCheckable(boolean checkable) {
    this.checkable = checkable;
  }

  @Override
  public void setChecked(boolean checked) {
    if (checkable && this.checked != checked) {
      this.checked = checked;
      refreshDrawableState();
    }
  }

  @Override
  public boolean isChecked() {
    return checked;
  }

  @Override
  public void toggle() {
    setChecked(!checked);
  }

  @Override
  public boolean performClick() {
    toggle();
    return super.performClick();
  }

  @Override
  public int[] onCreateDrawableState(int extraSpace) {
    if (!checked) {
      return super.onCreateDrawableState(extraSpace);
    }
    return mergeDrawableStates(super.onCreateDrawableState(extraSpace + 1), CHECKED_STATE);
  }
}
