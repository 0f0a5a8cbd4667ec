/*
 * Dialog button listener that cancels the dialog it is attached to, whichever button index it was
 * built with.
 */
package app.meter;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final int which;

    public CancelClickListener(int val) {
      which = val;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
      // Cancel the dialog
      switch (which) {
        case 0:
          dialog.cancel();
          break;
        case 1:
          dialog.cancel();
          break;
        default:
          dialog.cancel();
          break;
      }
    }
}
