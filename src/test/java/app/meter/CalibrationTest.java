/*
 * Drives the calibration overlay of a running activity under Robolectric. Each test opens the
 * overlay with button 7, types expected levels into the dialog, starts measurements with a
 * simulated Microphone and presses Set CAL, Clear CAL and Cancel through the same tap path a
 * finger uses. One test measures two 1 kHz tones of tenfold different amplitude and checks they
 * read their typed levels. Another checks input validation and cancelling, and the third checks
 * the fitted coefficients for one, two and three points. Each test builds its own activity, and
 * stopRecording destroys it.
 */
package app.meter;

import static app.meter.MeterScreenTest.tap;
import static app.meter.MeterScreenTest.tapButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.keuwl.splmeter.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalibrationTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @After
  public void stopRecording() {
    // Destroying the activity runs its onDestroy, which stops audio and drops pending messages.
    controller.destroy();
  }

  private void openOverlay() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = MeterScreenTest.awaitLoad(controller.get());
    tapButton(activity, activity.button7X, activity.button7Y);
  }

  /**
   * Gives the vertical middle of a row, between its top and the next row's top, as tapCalibration
   * divides them.
   */
  private float rowMiddle(int point) {
    float[] rowTops = {activity.calRow2Y, activity.calRow3Y, activity.calRow4Y, activity.calBottomY};
    return (rowTops[point - 1] + rowTops[point]) * 0.5F;
  }

  /** Types text as the expected level of the point and presses the dialog's button. */
  private void type(int point, String text, int button) {
    tap(activity, (activity.calColumn2X + activity.calColumn3X) * 0.5F, rowMiddle(point));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(dialog).getView()).setText(text);
    dialog.getButton(button).performClick();
    // Idling the main looper lets work posted from the dialog's listener run before the test reads
    // the fields.
    shadowOf(activity.getMainLooper()).idle();
  }

  private void measure(int point) {
    tap(activity, (activity.calColumn3X + activity.calRightX) * 0.5F, rowMiddle(point));
    assertTrue(activity.calDialogOpen);
    MeterScreenTest.draw(activity);
    Microphone.run(4500);
    assertFalse("the frame ends the measurement", activity.calDialogOpen);
  }

  private void tapSet() {
    // Two pixels in from the button's top-left corner falls inside its rectangle.
    tap(activity, activity.setButtonX + 2.0F, activity.setButtonY + 2.0F);
  }

  @Test
  public void twoMeasuredTonesReadTheirTypedLevelsAfterSetCal() {
    // Amplitudes 3000 and 30000 differ tenfold, which is 20 dB, matching the typed 60 and 80.
    Microphone microphone = new Microphone(Microphone.tone(1000.0, 3000.0)).plugIn();
    openOverlay();
    Microphone.run(1500);
    measure(1);
    type(1, "60", AlertDialog.BUTTON_POSITIVE);
    microphone.samples = Microphone.tone(1000.0, 30000.0);
    measure(2);
    type(2, "80", AlertDialog.BUTTON_POSITIVE);
    assertEquals(2, activity.calPointsMeasured);
    tapSet();
    assertFalse(activity.meterView.calOpen);
    Microphone.run(300);
    assertEquals(80.0, activity.currentDb, 0.5);
    microphone.samples = Microphone.tone(1000.0, 3000.0);
    Microphone.run(800);
    assertEquals(60.0, activity.currentDb, 0.5);
  }

  @Test
  public void typedValuesAreCheckedAndCancelLeavesThem() {
    openOverlay();
    // A signed decimal is stored as typed and counts as one point.
    type(1, "-12.5", AlertDialog.BUTTON_POSITIVE);
    assertEquals(-12.5F, activity.calExpected1, 0.0F);
    assertEquals(1, activity.calPointCount);
    type(2, "loud", AlertDialog.BUTTON_POSITIVE);
    assertEquals("Could not covert to a number!", ShadowToast.getTextOfLatestToast());
    type(3, "500.5", AlertDialog.BUTTON_POSITIVE);
    assertEquals("Must be between -500 and 500!", ShadowToast.getTextOfLatestToast());
    // The negative button stores nothing: point 3 keeps 0 and the count stays at 1.
    type(3, "70", AlertDialog.BUTTON_NEGATIVE);
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    assertEquals(1, activity.calPointCount);
    assertEquals(0.0F, activity.calExpected3, 0.0F);
  }

  @Test
  public void setCalFitsOneTwoOrThreePointsAndClearCalResets() {
    openOverlay();
    // No point has been both typed and measured yet, so Set CAL only shows the toast.
    tapSet();
    assertEquals("Type and measure at least one point!", ShadowToast.getTextOfLatestToast());
    activity.calMeasured1 = 50.0F;
    activity.calMeasured2 = 70.0F;
    activity.calMeasured3 = 90.0F;
    activity.calExpected1 = 55.0F;
    activity.calExpected2 = 80.0F;
    activity.calExpected3 = 90.0F;
    float[] measured = {50.0F, 70.0F, 90.0F};
    float[] expected = {55.0F, 80.0F, 90.0F};
    for (int points = 1; points <= 3; points++) {
      activity.calPointCount = 3;
      activity.calPointsMeasured = points;
      // Reopened each round, since a successful Set CAL closes the overlay.
      tapButton(activity, activity.button7X, activity.button7Y);
      tapSet();
      for (int n = 0; n < points; n++) {
        float x = measured[n];
        assertEquals(expected[n], activity.calX2Coeff * x * x + activity.calXCoeff * x + activity.calCoeff, 1e-3F);
      }
      // Since x1 + x2 = 120, calXCoeff + 120·calX2Coeff equals the chord slope 1.25 of points 1
      // and 2 whenever two or three points are used, and 1 for a single-point offset.
      assertEquals(points == 1 ? 1.0F : 1.25F, activity.calXCoeff + 120.0F * activity.calX2Coeff, 1e-5F);
      assertEquals(points == 3, activity.calX2Coeff != 0.0F);
    }
    tapButton(activity, activity.button7X, activity.button7Y);
    tap(activity, activity.clearButtonX + 2.0F, activity.clearButtonY + 2.0F);
    assertEquals(1.0F, activity.calXCoeff, 0.0F);
    // Both the constant and the squared term are back to 0.
    assertEquals(0.0F, activity.calCoeff + activity.calX2Coeff, 0.0F);
    assertEquals(0, activity.calPointCount + activity.calPointsMeasured);
    tap(activity, activity.cancelButtonX + 2.0F, activity.cancelButtonY + 2.0F);
    assertFalse(activity.meterView.calOpen);
  }
}
