/*
 * Dialog confirm handler that parses the EditText's text as a float and stores it as one of three
 * expected calibration values on the activity, picked by the index given at construction. A parse
 * failure or a value outside -500 to 500 shows a short centered toast and leaves the stored value
 * unchanged. A stored entry also raises the activity's calPointCount to at least that point's
 * number, so entering point 3 first sets the count to 3.
 */
package app.meter;

import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import com.keuwl.splmeter.MainActivity;

public final class ValueInputListener implements DialogInterface.OnClickListener {
    public final int which;
    public final MainActivity activity;
    public final EditText editText;

    // which: 0 => Calibration point 1
    //        1 => Calibration point 2
    //        2 => Calibration point 3
    public ValueInputListener(MainActivity inst, EditText inputTxt, int val) {
      which = val;
      activity = inst;
      editText = inputTxt;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
      // get a number value of user input
      float userValue;
      boolean success=false;
      switch (which) {
        case 0:
          // Preloading the current value keeps userValue definitely assigned for the compiler. On
          // a parse failure success stays false and nothing is stored.
          userValue = activity.calExpected1;
          try {
            // Float.valueOf ignores surrounding spaces and accepts forms like "1e2" or "NaN". NaN
            // fails both bounds checks and ends in the range toast, as does "Infinity".
            userValue = Float.valueOf(editText.getText().toString());
            success = true;
          } catch (NumberFormatException e) {
            e.printStackTrace();
            // The new toast replaces whatever toast reference the activity held.
            activity.toast = Toast.makeText(activity, "Could not covert to a number!", Toast.LENGTH_SHORT);
            activity.toast.setGravity(Gravity.CENTER, 0, 0);
            activity.toast.show();
          }
          if (success) {
            // Bounds are inclusive: 500 is stored, 500.1 is rejected.
            if (userValue >= -500f && userValue <= 500f) {
              activity.calExpected1 = userValue;
              // The count only grows: entering point 1 after point 2 leaves it at 2.
              if (activity.calPointCount < 1) activity.calPointCount = 1;
            } else {
              activity.toast = Toast.makeText(activity, "Must be between -500 and 500!", Toast.LENGTH_SHORT);
              activity.toast.setGravity(Gravity.CENTER, 0, 0);
              activity.toast.show();
            }
          }
          break;
        case 1:
          userValue = activity.calExpected2;
          try {
            userValue = Float.valueOf(editText.getText().toString());
            success = true;
          } catch (NumberFormatException e) {
            e.printStackTrace();
            activity.toast = Toast.makeText(activity, "Could not covert to a number!", Toast.LENGTH_SHORT);
            activity.toast.setGravity(Gravity.CENTER, 0, 0);
            activity.toast.show();
          }
          if (success) {
            if (userValue >= -500f && userValue <= 500f) {
              activity.calExpected2 = userValue;
              if (activity.calPointCount < 2) activity.calPointCount = 2;
            } else {
              activity.toast = Toast.makeText(activity, "Must be between -500 and 500!", Toast.LENGTH_SHORT);
              activity.toast.setGravity(Gravity.CENTER, 0, 0);
              activity.toast.show();
            }
          }
          break;
        // Any index other than 0 or 1 edits the third calibration value.
        default: // 2
          userValue = activity.calExpected3;
          try {
            userValue = Float.valueOf(editText.getText().toString());
            success = true;
          } catch (NumberFormatException e) {
            e.printStackTrace();
            activity.toast = Toast.makeText(activity, "Could not covert to a number!", Toast.LENGTH_SHORT);
            activity.toast.setGravity(Gravity.CENTER, 0, 0);
            activity.toast.show();
          }
          if (success) {
            if (userValue >= -500f && userValue <= 500f) {
              activity.calExpected3 = userValue;
              if (activity.calPointCount < 3) activity.calPointCount = 3;
            } else {
              activity.toast = Toast.makeText(activity, "Must be between -500 and 500!", Toast.LENGTH_SHORT);
              activity.toast.setGravity(Gravity.CENTER, 0, 0);
              activity.toast.show();
            }
          }
          break;
      }
    }
}
