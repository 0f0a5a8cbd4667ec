/*
 * Checks the meter screen through the activity's own view: the startup load and its bitmaps, what
 * each on-screen button changes and how it is drawn, and the reset button. A tap is a down and an
 * up MotionEvent sent to meterView at the button's centre, which is worked out from its top-left
 * corner and the icon size. Colours are read by drawing the view into a new bitmap with native
 * graphics. The static helpers awaitLoad, tapButton and draw are shared with InfoDialogTest and
 * StartMeter, and each test's activity is destroyed afterwards so recording stops.
 */
package app.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.keuwl.splmeter.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeterScreenTest {
  private ActivityController<MainActivity> controller;

  @After
  public void stopRecording() {
    controller.destroy();
  }

  MainActivity start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    return awaitLoad(controller.get());
  }

  /** Lets the load step (MeterTask kind 2) finish, for 10 s at most. */
  static MainActivity awaitLoad(MainActivity activity) {
    // Each pass runs 50 ms of frames, so 200 passes make the 10 s limit; the loop ends as soon as
    // isReady is set.
    for (int i = 0; i < 200 && !activity.isReady; i++) {
      Microphone.run(50);
    }
    assertTrue("the load step finishes", activity.isReady);
    return activity;
  }

  /** A tap at the centre of the button whose top left corner is (x, y). */
  static void tapButton(MainActivity activity, float x, float y) {
    tap(activity, x + activity.iconWidth * 0.5F, y + activity.iconHeight * 0.5F);
  }

  static void tap(MainActivity activity, float x, float y) {
    // Both events carry event time 0 and meta state 0; a down followed by an up at the same point
    // forms one tap.
    activity.meterView.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, x, y, 0));
    activity.meterView.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, x, y, 0));
  }

  static Bitmap draw(MainActivity activity) {
    MeterView view = activity.meterView;
    // The bitmap takes the view's laid-out size, so it is empty-sized if the view has not been
    // laid out.
    Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(screen));
    return screen;
  }

  /** The colour of the button image at (x, y), above its word. */
  static int buttonColour(MainActivity activity, float x, float y) {
    // The pixel is sampled at the icon's horizontal centre and 15% down from its top. The alpha
    // byte is masked off so the result compares with plain 0xRRGGBB constants.
    return draw(activity).getPixel((int) (x + activity.iconWidth * 0.5F), (int) (y + activity.iconHeight * 0.15F)) & 0xFFFFFF;
  }

  @Test
  public void startLoadsAndDrawsTheScreen() {
    MainActivity activity = start();
    // The load step stands at 24 once awaitLoad has seen isReady, and the scaled bitmaps match the
    // content and icon widths.
    assertEquals(24, activity.loadStep);
    assertEquals((int) activity.contentWidth, activity.backgroundBitmap.getWidth());
    assertEquals((int) activity.iconWidth, activity.buttonBitmap19.getWidth());
    assertNotNull(activity.buttonBitmap9);

    // The pixel two pixels inside both margins must be the opaque background colour; alpha is kept
    // in this comparison.
    assertEquals(0xFF1B1F24, draw(activity).getPixel((int) activity.sideMargin + 2, (int) activity.topMargin + 2));
  }

  @Test
  public void settingsButtonsChangeWhatTheFrameReadsAndShowIt() {
    MainActivity activity = start();
    MeterView view = activity.meterView;
    int[] weightColours = {0x2D6CDF, 0x7A3FD1, 0x1F9E89};
    // Each tap on button 1 moves the weight mode from 0 to 1 to 2 and back to 0, and the icon
    // colour is looked up by the new mode, e.g. the third tap expects mode 0 and 0x2D6CDF.
    for (int mode : new int[] {1, 2, 0}) {
      tapButton(activity, activity.button1X, activity.button1Y);
      assertEquals(mode, activity.weightMode);
      assertEquals(weightColours[mode], buttonColour(activity, activity.button1X, activity.button1Y));
    }
    for (int panel : new int[] {1, 2, 0}) {
      tapButton(activity, activity.button2X, activity.button2Y);
      assertEquals(panel, view.panelView);
      // Each panel is drawn once, so a failure while drawing any of the three panels fails the
      // test.
      draw(activity);
    }
    tapButton(activity, activity.button3X, activity.button3Y);
    assertEquals(1, activity.averagingMode);
    assertEquals(0x1D6B2A, buttonColour(activity, activity.button3X, activity.button3Y));
    tapButton(activity, activity.button4X, activity.button4Y);
    assertTrue(activity.holding);
    assertEquals(0x3FBF5F, buttonColour(activity, activity.button4X, activity.button4Y));
    tapButton(activity, activity.button6X, activity.button6Y);
    assertEquals(2, activity.outputMode);
    // From 0 a tap on button 6 gives outputMode 2, and from 2 a tap returns it to 0.
    tapButton(activity, activity.button6X, activity.button6Y);
    assertEquals(0, activity.outputMode);
    tapButton(activity, activity.button7X, activity.button7Y);
    assertTrue(view.calOpen);
    assertEquals(0xFFE14D, buttonColour(activity, activity.button7X, activity.button7Y));
  }

  @Test
  public void resetClearsTheStatisticsAndMaxima() {
    new Microphone(Microphone.tone(1000.0, 3000.0)).plugIn();
    MainActivity activity = start();
    Microphone.run(2000);
    assertTrue(activity.sampleCount > 0 && activity.octaveMax[5] > 0.0F);
    // A frame must have cleared historyInit first, so that the reset can be seen setting it again.
    assertFalse("a frame has used historyInit", activity.historyInit);
    tapButton(activity, activity.button5X, activity.button5Y);
    assertEquals(0, activity.sampleCount);
    assertEquals(0.0F, activity.levelSum, 0.0F);
    // After a reset max lies below min and the band maxima are negative, so the next frame's
    // values replace them. After 200 ms, max equals the current level exactly.
    assertTrue(activity.maxDb < activity.minDb);
    assertTrue(activity.octaveMax[5] < 0.0F && activity.bandMax[16] < 0.0F);
    assertTrue(activity.historyInit);
    Microphone.run(200);
    assertEquals(activity.currentDb, activity.maxDb, 0.0F);
    assertEquals(activity.octaveCalLevels[5], activity.octaveMax[5], 0.0F);
  }
}
