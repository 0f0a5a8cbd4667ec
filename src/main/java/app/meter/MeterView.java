/*
 * Draws the sound level meter screen from the shared MainActivity state and turns taps into
 * changes of that state. Until isReady is set, onDraw shows only a progress bar. After that it
 * paints the prebuilt background, a needle turned by currentDb, three text readouts, the panel
 * chosen by panelView and eight button images that follow the current settings. When calOpen is
 * set it also draws the calibration overlay. onTouchEvent passes each press to tap, which tests
 * the buttons before the overlay and then asks for a redraw. setCalibration fits the calibration
 * coefficients from the typed and measured points the activity holds.
 */
package app.meter;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.keuwl.splmeter.MainActivity;

/**
 * The meter screen. It draws only what the load step (MeterTask kind 2) laid out and made, and
 * turns taps on its eight buttons and on the calibration overlay into settings.
 */
public final class MeterView extends View {
  /** The needle and the bars run from LOW_DB to HIGH_DB. */
  public static final float LOW_DB = 20.0F;
  public static final float HIGH_DB = 140.0F;
  /**
   * Indexed by weightMode, which tap keeps in 0 to 2 by cycling modulo 3; the letter follows the
   * level readout.
   */
  private static final String[] WEIGHTINGS = {"A", "C", "Z"};
  /**
   * One label per octave; drawBars picks label i / step, so the ten labels serve both the ten-bar
   * and the thirty-bar panel.
   */
  private static final String[] OCTAVE_LABELS = {"31", "63", "125", "250", "500", "1k", "2k", "4k", "8k", "16k"};

  /**
   * Holds every layout value, paint, bitmap, level and setting the view reads; the view keeps no
   * copies of them.
   */
  public final MainActivity activity;
  /** 0 the history graph, 1 the octave bars, 2 the third-octave bars. */
  public int panelView;
  /** The calibration overlay is open. */
  public boolean calOpen;
  /**
   * Paint of the loading bar, the only paint the view owns; all others come from the activity.
   */
  private final Paint progressPaint = new Paint();

  public MeterView(MainActivity activity) {
    super(activity);
    this.activity = activity;
    progressPaint.setColor(0xFF19FAE1);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    MainActivity a = activity;
    if (!a.isReady) {
      // the load step runs on its own thread: show its progress until it is done
      float left = getWidth() * 0.2F;
      float y = getHeight() * 0.5F;
      // The bar covers loadStep / 24 of a track 60% of the width long: loadStep 12 fills half of
      // it, 24 all of it.
      canvas.drawRect(left, y - 8.0F, left + getWidth() * 0.6F * a.loadStep / 24.0F, y + 8.0F, progressPaint);
      // Schedules the next redraw after 50 ms so the bar keeps moving with no other trigger.
      postInvalidateDelayed(50L);
      return;
    }
    // The activity's handler redraws only while frameDone is true, so clearing it here holds off
    // further redraws until it is set again.
    a.frameDone = false;
    canvas.drawBitmap(a.backgroundBitmap, a.sideMargin, a.topMargin, null);

    // the needle turns about its foot: -60 degrees at LOW_DB to +60 degrees at HIGH_DB
    float level = Math.max(LOW_DB, Math.min(HIGH_DB, a.currentDb));
    // Puts the spinner bitmap's centre column on needleX and its top barHeight above bottomY, so
    // the rotation below turns it about its foot at (needleX, bottomY).
    a.drawMatrix.setTranslate(a.needleX - a.spinnerSize * 0.5F, a.bottomY - a.barHeight);
    // The angle in degrees works out to level - 80: 20 dB gives -60, 80 dB stands upright, 140 dB
    // gives +60, and the clamp above holds louder or quieter readings at these stops.
    a.drawMatrix.postRotate((level - LOW_DB) / (HIGH_DB - LOW_DB) * 120.0F - 60.0F, a.needleX, a.bottomY);
    canvas.drawBitmap(a.spinnerBitmap, a.drawMatrix, null);

    drawCentred(canvas, String.format("%.1f dB%s", a.currentDb, WEIGHTINGS[a.weightMode]), a.readoutY1, a.cyanTextPaint);
    drawCentred(canvas, String.format("AVG %.1f", a.averageDb), a.readoutY2, a.greenTextPaint);
    // minDb and maxDb keep the ±999 values from resetStatistics until a level has been counted, so
    // dashes are shown instead of them.
    drawCentred(canvas, a.sampleCount == 0 ? "MIN --  MAX --"
        : String.format("MIN %.1f  MAX %.1f", a.minDb, a.maxDb), a.readoutY3, a.skyTextPaint);

    // panelView 1 gives ten octave bars, each labelled; any other value above 0 gives the thirty
    // third-octave bars with every third one labelled.
    if (panelView == 0) {
      drawGraph(canvas);
    } else if (panelView == 1) {
      drawBars(canvas, a.octaveCalLevels, a.octaveMax, 1);
    } else {
      drawBars(canvas, a.bandCalLevels, a.bandMax, 3);
    }

    // Each image reflects the value its button's tap produces, so these choices must cover the
    // same values tap cycles through.
    drawButton(canvas, a.weightMode == 0 ? a.buttonBitmap1 : a.weightMode == 1 ? a.buttonBitmap19 : a.buttonBitmap2, a.button1X, a.button1Y);
    drawButton(canvas, panelView == 0 ? a.buttonBitmap3 : panelView == 1 ? a.buttonBitmap17 : a.buttonBitmap4, a.button2X, a.button2Y);
    drawButton(canvas, a.averagingMode == 0 ? a.buttonBitmap5 : a.buttonBitmap6, a.button3X, a.button3Y);
    drawButton(canvas, a.holding ? a.buttonBitmap8 : a.buttonBitmap7, a.button4X, a.button4Y);
    drawButton(canvas, a.buttonBitmap9, a.button5X, a.button5Y);
    drawButton(canvas, a.outputMode == 0 ? a.buttonBitmap11 : a.buttonBitmap12, a.button6X, a.button6Y);
    drawButton(canvas, calOpen ? a.buttonBitmap14 : a.buttonBitmap13, a.button7X, a.button7Y);
    drawButton(canvas, a.buttonBitmap15, a.button8X, a.button8Y);

    // Drawn last so the overlay lies on top of the panels and buttons.
    if (calOpen) {
      drawCalibration(canvas);
    }
  }

  private void drawCentred(Canvas canvas, String text, float y, Paint paint) {
    // Centres the text on displayCenterX by moving it left by half its measured width.
    canvas.drawText(text, activity.displayCenterX - paint.measureText(text) * 0.5F, y, paint);
  }

  private void drawButton(Canvas canvas, Bitmap bitmap, float x, float y) {
    canvas.drawBitmap(bitmap, x, y, null);
  }

  /**
   * Maps LOW_DB to bottom and HIGH_DB to bottom - height, clamped between them: 80 dB lands
   * halfway up, and the -999 starting maxima sit on the bottom line.
   */
  private float levelY(float level, float bottom, float height) {
    return bottom - Math.max(0.0F, Math.min(1.0F, (level - LOW_DB) / (HIGH_DB - LOW_DB))) * height;
  }

  /** The levels of outputBuffer, oldest at the left, read while the frame is kept out. */
  private void drawGraph(Canvas canvas) {
    MainActivity a = activity;
    // Grid lines at 40, 60, 80, 100 and 120 dB, each labelled at panelX.
    for (int db = 40; db <= 120; db += 20) {
      float y = levelY(db, a.graphBottom, a.graphHeight);
      canvas.drawLine(a.graphLeft, y, a.graphLeft + a.graphWidth, y, a.translucentGreyPaint);
      canvas.drawText(Integer.toString(db), a.panelX, y + a.graphTextSize * 0.35F, a.graphTextPaint);
    }
    // outputMode 0 labels the span 20 s; its other value, 2, labels it 200 s.
    canvas.drawText(a.outputMode == 0 ? "20 s" : "200 s", a.graphLeft, a.graphBottom + a.graphTextSize * 1.5F, a.graphTextPaint);
    // Raises outputLocked, then spins until outputBusy drops, so the ring is read while no writer
    // is marked busy; outputLocked is lowered once the path is built.
    a.outputLocked = true;
    while (a.outputBusy) {
      Thread.yield();
    }
    // At most the ring's 200 slots are drawn, and fewer while it is still filling.
    int count = Math.min(a.outputCount, 200);
    a.path.reset();
    for (int j = 0; j < count; j++) {
      // The slot just before outputIndex is read last, so it holds the newest value. Adding 200
      // keeps the index non-negative: outputIndex 5 and count 10 read slots 195 to 199, then 0 to
      // 4.
      float value = a.outputBuffer[(a.outputIndex - count + j + 200) % 200];
      // The newest point always lands on the right edge (199 / 199). With count 100 the first
      // point starts 100 / 199 of the way across, so a short history fills in from the right.
      float x = a.graphLeft + a.graphWidth * (200 - count + j) / 199.0F;
      float y = levelY(value, a.graphBottom, a.graphHeight);
      // The first point starts a fresh subpath; the reset above has dropped the previous frame's
      // line.
      if (j == 0) {
        a.path.moveTo(x, y);
      } else {
        a.path.lineTo(x, y);
      }
    }
    a.outputLocked = false;
    canvas.drawPath(a.path, a.tealStrokePaint);
    // Prints the current level at the graph's top right, three text sizes in from its right edge.
    canvas.drawText(String.format("%.1f", a.currentDb), a.graphLeft + a.graphWidth - a.graphTextSize * 3.0F, a.graphTop, a.graphValuePaint);
  }

  /** One bar per level, with its maximum as a line; every step-th bar is labelled by its octave. */
  private void drawBars(Canvas canvas, float[] levels, float[] maxima, int step) {
    MainActivity a = activity;
    // Ten or thirty bars share histWidth equally.
    float width = a.histWidth / levels.length;
    for (int i = 0; i < levels.length; i++) {
      float left = a.histLeft + i * width;
      // Inset one pixel on each side so neighbouring bars stay apart; a bar whose level is at or
      // below LOW_DB has no height.
      canvas.drawRect(left + 1.0F, levelY(levels[i], a.histBottom, a.histHeight), left + width - 1.0F, a.histBottom, a.histValuePaint);
      float max = levelY(maxima[i], a.histBottom, a.histHeight);
      canvas.drawLine(left, max, left + width, max, a.skyStrokePaint);
      // With step 1 every bar gets its own label. With step 3 only bars 1, 4, 7 and so on are
      // labelled, the middle third of each octave, with OCTAVE_LABELS[i / 3], so bar 4 reads 63.
      if (i % step == step / 2) {
        canvas.drawText(OCTAVE_LABELS[i / step], left, a.histBottom + a.histTextSize * 1.2F, a.histTextPaint);
      }
    }
    for (int db = 40; db <= 120; db += 20) {
      canvas.drawText(Integer.toString(db), a.panelX, levelY(db, a.histBottom, a.histHeight), a.histTextPaint);
    }
  }

  private void drawCalibration(Canvas canvas) {
    MainActivity a = activity;
    // The shadow is drawn first and offset by 4 px, so the panel drawn over it leaves only its
    // lower and right edges showing.
    canvas.drawRect(a.dialogLeft + 4.0F, a.dialogTop + 4.0F, a.calRightX + 4.0F, a.calBottomY + 4.0F, a.dialogShadowPaint);
    canvas.drawRect(a.dialogLeft, a.dialogTop, a.calRightX, a.calBottomY, a.dialogBackgroundPaint);
    canvas.drawRect(a.dialogLeft, a.dialogTop, a.calRightX, a.calBottomY, a.dialogLinePaint);
    float titleY = a.calRow1Y + a.calTitleTextSize * 1.2F;
    canvas.drawText("Calibration", a.calColumn1X + 8.0F, titleY, a.calTitleHighlightPaint);
    // While a measurement runs, the title names the point being measured.
    if (a.calDialogOpen) {
      canvas.drawText("Measuring point " + a.calPointIndex, a.calColumn2X, titleY, a.calBlueTextPaint);
    }
    float[] rows = {a.calRow2Y, a.calRow3Y, a.calRow4Y};
    float[] expected = {a.calExpected1, a.calExpected2, a.calExpected3};
    float[] measured = {a.calMeasured1, a.calMeasured2, a.calMeasured3};
    // Rows for points 1 to 3. A point shows its typed value once calPointCount reaches it and its
    // measured value once calPointsMeasured does; otherwise a prompt is shown.
    for (int n = 1; n <= 3; n++) {
      float y = rows[n - 1] + a.calLabelTextSize * 1.5F;
      // The row under measurement is drawn with the highlight paint.
      boolean active = a.calDialogOpen && a.calPointIndex == n;
      canvas.drawText("Point " + n, a.calColumn1X + 8.0F, y, active ? a.calLabelHighlightPaint : a.calLabelPaint);
      if (a.calPointCount >= n) {
        canvas.drawText(String.format("%.1f", expected[n - 1]), a.calColumn2X, y, a.calValuePaint);
      } else {
        canvas.drawText("type dB", a.calColumn2X, y, a.calSmallPaint);
      }
      if (a.calPointsMeasured >= n) {
        canvas.drawText(String.format("%.1f", measured[n - 1]), a.calColumn3X, y, a.calValuePaint);
      } else {
        canvas.drawText("measure", a.calColumn3X, y, a.calSmallPaint);
      }
    }
    drawDialogButton(canvas, "Set CAL", a.setButtonX, a.setButtonY, a.setButtonWidth, a.setButtonHeight, a.setTextX);
    drawDialogButton(canvas, "Clear CAL", a.clearButtonX, a.clearButtonY, a.clearButtonWidth, a.clearButtonHeight, a.clearTextX);
    drawDialogButton(canvas, "Cancel", a.cancelButtonX, a.cancelButtonY, a.cancelButtonWidth, a.cancelButtonHeight, a.cancelTextX);
  }

  private void drawDialogButton(Canvas canvas, String text, float x, float y, float width, float height, float textX) {
    canvas.drawRect(x, y, x + width, y + height, activity.dialogButtonPaint);
    // The baseline sits 0.35 text sizes below the button's middle, which places the letters about
    // centred vertically.
    canvas.drawText(text, textX, y + height * 0.5F + activity.dialogTextSize * 0.35F, activity.calButtonPaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Only presses count, and only after loading, when the layout values that tap compares against
    // have been set.
    if (event.getAction() == MotionEvent.ACTION_DOWN && activity.isReady) {
      tap(event.getX(), event.getY());
      invalidate();
    }
    // Returns true for every event so the view keeps receiving the rest of each gesture.
    return true;
  }

  private static boolean inside(float x, float y, float left, float top, float width, float height) {
    // Left and top edges are inside, right and bottom edges outside, so two rectangles that touch
    // never both match.
    return x >= left && x < left + width && y >= top && y < top + height;
  }

  private boolean onButton(float x, float y, float buttonX, float buttonY) {
    return inside(x, y, buttonX, buttonY, activity.iconWidth, activity.iconHeight);
  }

  /** One tap acts: a button of the screen, else a cell or button of the calibration overlay. */
  public void tap(float x, float y) {
    MainActivity a = activity;
    // Buttons are tested before the overlay, so a button acts even while the overlay is open, and
    // only the first matching button acts.
    if (onButton(x, y, a.button1X, a.button1Y)) {
      // Cycles 0, 1, 2 and back to 0, matching WEIGHTINGS.
      a.weightMode = (a.weightMode + 1) % 3;
    } else if (onButton(x, y, a.button2X, a.button2Y)) {
      panelView = (panelView + 1) % 3;
    } else if (onButton(x, y, a.button3X, a.button3Y)) {
      a.averagingMode = 1 - a.averagingMode;
    } else if (onButton(x, y, a.button4X, a.button4Y)) {
      a.holding = !a.holding;
    } else if (onButton(x, y, a.button5X, a.button5Y)) {
      a.resetStatistics();
    } else if (onButton(x, y, a.button6X, a.button6Y)) {
      // Toggles between 0 and 2; 1 is never produced here.
      a.outputMode = a.outputMode == 0 ? 2 : 0;
    } else if (onButton(x, y, a.button7X, a.button7Y)) {
      // Only opens the overlay; it closes through Cancel or a successful Set CAL.
      calOpen = true;
    } else if (onButton(x, y, a.button8X, a.button8Y)) {
      showInfo();
    } else if (calOpen) {
      tapCalibration(x, y);
    }
  }

  private void tapCalibration(float x, float y) {
    MainActivity a = activity;
    // Row n runs from its own top to the next row's top, and the third ends at calBottomY. The
    // typed-value column runs from calColumn2X to calColumn3X and the measure column from
    // calColumn3X to calRightX.
    float[] rowTops = {a.calRow2Y, a.calRow3Y, a.calRow4Y, a.calBottomY};
    for (int n = 1; n <= 3; n++) {
      if (y >= rowTops[n - 1] && y < rowTops[n]) {
        if (x >= a.calColumn2X && x < a.calColumn3X) {
          askExpected(n);
        } else if (x >= a.calColumn3X && x < a.calRightX) {
          // Marks point n for measuring from now; calDialogOpen also highlights its row and adds
          // the title line in drawCalibration.
          a.calPointIndex = n;
          a.menuStartMillis = System.currentTimeMillis();
          a.menuFlag = false;
          a.calDialogOpen = true;
        }
      }
    }
    // Checked after the rows and independently of them.
    if (inside(x, y, a.setButtonX, a.setButtonY, a.setButtonWidth, a.setButtonHeight)) {
      setCalibration();
    } else if (inside(x, y, a.clearButtonX, a.clearButtonY, a.clearButtonWidth, a.clearButtonHeight)) {
      // Clear CAL restores the identity curve 0·x² + 1·x + 0 and zeroes both counts. The typed and
      // measured values stay in their fields, and the overlay stays open.
      a.calX2Coeff = 0.0F;
      a.calXCoeff = 1.0F;
      a.calCoeff = 0.0F;
      a.calPointCount = 0;
      a.calPointsMeasured = 0;
    } else if (inside(x, y, a.cancelButtonX, a.cancelButtonY, a.cancelButtonWidth, a.cancelButtonHeight)) {
      // Cancel closes the overlay and lowers calDialogOpen but keeps the current coefficients.
      calOpen = false;
      a.calDialogOpen = false;
    }
  }

  /** The expected level of point n, typed into a dialog. */
  private void askExpected(int n) {
    EditText editText = new EditText(activity);
    // The signed and decimal flags allow values such as -12.5 to be typed.
    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
    // The OK listener is given the zero-based index n - 1 of the point.
    new AlertDialog.Builder(activity)
        .setTitle("Expected level of point " + n + " (dB)")
        .setView(editText)
        .setPositiveButton("OK", new ValueInputListener(activity, editText, n - 1))
        .setNegativeButton("Cancel", new CancelClickListener(1))
        .show();
  }

  /**
   * Fits the curve from measured to expected through the points both have: one point an offset,
   * two a line, three a quadratic.
   */
  private void setCalibration() {
    MainActivity a = activity;
    // Only points that are both typed and measured count: 3 typed and 2 measured fit a line.
    int points = Math.min(a.calPointCount, a.calPointsMeasured);
    float x1 = a.calMeasured1, x2 = a.calMeasured2, x3 = a.calMeasured3;
    float y1 = a.calExpected1, y2 = a.calExpected2, y3 = a.calExpected3;
    // With no such point, a centred toast is shown and both the overlay and the coefficients stay
    // as they are.
    if (points == 0) {
      a.toast = Toast.makeText(a, "Type and measure at least one point!", Toast.LENGTH_SHORT);
      a.toast.setGravity(Gravity.CENTER, 0, 0);
      a.toast.show();
      return;
    }
    float square = 0.0F;
    float slope = 1.0F;
    if (points >= 2) {
      // The chord slope of points 1 and 2: measured 50 and 70 with expected 55 and 80 give 25 / 20
      // = 1.25.
      slope = (y2 - y1) / (x2 - x1);
    }
    if (points == 3) {
      // Uses divided differences. With a third point 90 → 90, the chord to it is 35 / 40 = 0.875,
      // so square = (0.875 - 1.25) / 20 = -0.01875, and the slope becomes 1.25 + 0.01875·120 =
      // 3.5.
      square = ((y3 - y1) / (x3 - x1) - slope) / (x3 - x2);
      slope -= square * (x1 + x2);
    }
    a.calX2Coeff = square;
    a.calXCoeff = slope;
    // The constant makes the curve pass through point 1. A lone point 50 → 55 gives the offset 5,
    // the line above gives 55 - 62.5 = -7.5, and the quadratic gives 55 - 175 + 46.875 = -73.125.
    a.calCoeff = y1 - slope * x1 - square * x1 * x1;
    // Only a successful fit closes the overlay.
    calOpen = false;
  }

  /** The info dialog: four links and Close. */
  private void showInfo() {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    String[] texts = {"Privacy policy", "More apps", "Patreon", "Buy me a coffee"};
    for (int i = 0; i < 4; i++) {
      TextView textView = new TextView(activity);
      textView.setText(texts[i]);
      textView.setTextSize(20.0F);
      textView.setPadding(40, 20, 40, 20);
      // Each row gets its own listener, told its index 0 to 3.
      textView.setOnClickListener(new LinkClickListener(activity, textView, i));
      layout.addView(textView);
    }
    new AlertDialog.Builder(activity)
        .setTitle("Info")
        .setView(layout)
        .setNegativeButton("Close", new CancelClickListener(0))
        .show();
  }
}
