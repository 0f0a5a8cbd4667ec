/*
 * Opens the info dialog by tapping the eighth on-screen button after loading, then clicks each of
 * its four text rows. Each click must start a view intent for that row's page and leave the row in
 * the link colour. Robolectric's activity check is then turned on, so that starting an activity
 * nothing resolves throws ActivityNotFoundException, and the rows are clicked again without the
 * test failing. The negative button finally closes the dialog once the main looper has run.
 */
package app.meter;

import static app.meter.MeterScreenTest.tapButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.keuwl.splmeter.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InfoDialogTest {
  @Test
  public void eachTextOpensItsPageAndCloseCancels() {
    MainActivity activity = MeterScreenTest.awaitLoad(Robolectric.buildActivity(MainActivity.class).setup().get());
    tapButton(activity, activity.button8X, activity.button8Y);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    // The dialog's custom view is read as a LinearLayout whose first four children are the link
    // rows, in the same order as pages.
    LinearLayout links = (LinearLayout) shadowOf(dialog).getView();
    String[] pages = {"https://www.sampledev.example/privacy_policy/d/017pp1.html",
        "https://www.sampledev.example/apps.html", "https://patreon.com/sampledev", "https://buymeacoffee.com/sampledev"};
    for (int i = 0; i < 4; i++) {
      TextView text = (TextView) links.getChildAt(i);
      text.performClick();
      // getNextStartedActivity removes the intent from the queue, so each click is matched only
      // with its own intent.
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, intent.getAction());
      assertEquals(pages[i], intent.getDataString());
      assertEquals(Color.rgb(120, 100, 220), text.getCurrentTextColor());
    }
    shadowOf(activity.getApplication()).checkActivities(true);
    for (int i = 0; i < 4; i++) {
      links.getChildAt(i).performClick(); // with no browser nothing opens, and nothing crashes
    }
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(activity.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
  }
}
