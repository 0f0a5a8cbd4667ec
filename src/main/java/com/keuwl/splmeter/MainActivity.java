/*
 * Sets up the meter. It reads the screen size, builds the FFT buffers, the third-octave band
 * edges, the A and C weighting gains and the Hann window, and resets the statistics. It then
 * installs the view and starts two MeterTask kinds: the load step on its own thread and kind 1 on
 * the main handler. Its public fields are the state shared by the tasks, MeterView and the dialog
 * listeners. The handler redraws after each message handled while frameDone is set. The recorder
 * is created once RECORD_AUDIO is granted, and onDestroy stops audio and drops pending messages.
 */
package com.keuwl.splmeter;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.Toast;

import app.meter.MeterTask;
import app.meter.MeterView;

import java.util.Arrays;

/**
 * The meter's one activity. It holds the state that the tasks, the screen and the listeners share,
 * builds the analysis tables, and starts the load step, the frames and the recorder.
 */
public class MainActivity extends Activity {
  // screen
  public int screenWidth;
  public int screenHeight;
  public int screenDensity;
  public MeterView meterView;
  public Toast toast;

  // audio input and the sample ring
  public AudioRecord audioRecord;
  public volatile boolean audioRunning;
  public Thread audioThread;
  public short[] audioBuffer;
  public int halfBufferSize;
  /**
   * Half of fftSize gives binCount and the window table's length, so 16384 yields 8192 bins.
   */
  public int fftSize = 16384;
  public int sampleRateDivisor = 1;
  public float[] sampleRing;
  public volatile int sampleIndex;
  public int sampleSubCount;

  // analysis tables and buffers
  public double binWidth;
  public int binCount;
  public double[] realPart;
  public double[] imagPart;
  public float[] binMagnitudes;
  public int windowMode = 1;
  public double[] windowCoefficients;
  public volatile boolean windowReady;
  public float[] weightsA;
  public float[] weightsC;
  public float[] bandEdges = new float[31];
  public float[] bandLevels = new float[30];
  public float[] bandDb = new float[30];
  public float[] octaveDb = new float[10];
  public float[] octaveCalLevels = new float[10];
  public float[] bandCalLevels = new float[30];
  public float[] octaveMax = new float[10];
  public float[] bandMax = new float[30];
  public float[][] powerHistory = new float[30][11];
  public long[] historyTimes = new long[11];
  public int historyIndex;
  public boolean historyInit = true;

  // settings that the frame reads
  public int weightMode;
  public int averagingMode;
  public boolean holding;
  /**
   * 0 or 2 as toggled by the screen's button; the graph labels its span 20 s or 200 s accordingly.
   */
  public int outputMode;
  // White noise at -30 dBFS reads about 94 dB Z: each band about 97.1 dB before dbOffset, and
  // ten equal octaves sum to 10 dB more before sumOffset.
  public float dbOffset = 3.14F;
  public float sumOffset = 10.0F;
  public int frameIntervalMs = 100;
  public float averageWindowMs = 1000.0F;

  // levels and statistics
  public Handler handler;
  public volatile boolean frameDone;
  public boolean firstFrame = true;
  public long startMillis;
  public long frameMillis;
  public long resetTime;
  public long timerStart;
  public long timerElapsed;
  public float currentDb;
  public float averageDb;
  public float averageDbAlt;
  public float minDb;
  public float maxDb;
  public float levelSum;
  public float levelSumAlt;
  public int sampleCount;

  // the history graph's ring
  public float[] outputBuffer = new float[200];
  public int outputIndex;
  public int outputCount;
  public float outputAccum;
  public int outputSubCount;
  public int outputAverageCount = 10;
  /**
   * The handshake of MeterView.drawGraph: it raises outputLocked, then waits while outputBusy is
   * true.
   */
  public volatile boolean outputLocked;
  public volatile boolean outputBusy;

  // calibration
  public float calX2Coeff;
  /**
   * calXCoeff 1 with calX2Coeff and calCoeff at 0 is the identity curve, which Clear CAL restores.
   */
  public float calXCoeff = 1.0F;
  public float calCoeff;
  public float calExpected1;
  public float calExpected2;
  public float calExpected3;
  public float calMeasured1;
  public float calMeasured2;
  public float calMeasured3;
  /**
   * The count of typed expected values and the count of measured points; Set CAL fits only as many
   * points as the smaller count.
   */
  public int calPointCount;
  public int calPointsMeasured;
  public int calPointIndex;
  /**
   * True while a calibration point is being measured; set by a tap in the measure column.
   */
  public boolean calDialogOpen;
  public boolean menuFlag;
  public long menuStartMillis;
  public long menuOpenMillis;
  public float menuDelay = 1.0F;
  public float measureDuration = 3.0F;

  // the load step's progress, layout, paints and images
  public volatile int loadStep;
  /**
   * MeterView draws the meter and accepts taps only once this is true.
   */
  public volatile Boolean isReady = Boolean.FALSE;
  public float topMargin, sideMargin, contentWidth, contentHeight;
  public float labelSize, titleY, meterWidth, meterX, displayCenterX, bottomY, barHeight;
  public float spinnerPadding, spinnerSize, gapSize, needleX;
  public float smallTextSize, tinyTextSize, labelTextSize, readoutY1, readoutY2, readoutY3;
  public float panelX, panelY, panelWidth, panelHeight;
  public float graphTextSize, graphLeft, graphWidth, graphTop, graphHeight, graphBottom;
  public float histTextSize, histLeft, histWidth, histTop, histHeight, histBottom;
  public float iconWidth, iconHeight;
  public float button1X, button2X, button3X, button4X, button5X, button6X, button7X, button8X;
  public float button1Y, button2Y, button3Y, button4Y, button5Y, button6Y, button7Y, button8Y;
  public float infoX, infoY, infoWidth, infoHeight, infoGap;
  public int menuUnit;
  public float menuTextSize, menuItemWidth, menuLeft, menuTextX, menuBottom;
  public float option1X, option1Y, option1Width, option1Height, option1TextX;
  public float option2X, option2Y, option2Width, option2Height, option2TextX;
  public float option3X, option3Y, option3Width, option3Height, option3TextX;
  public float option4X, option4Y, option4Width, option4Height, option4TextX;
  public float option5X, option5Y, option5Width, option5Height, option5TextX;
  public float option6X, option6Y, option6Width, option6Height, option6TextX;
  public float option7X, option7Y, option7Width, option7Height, option7TextX;
  public float smallLabelSize;
  public float dialogLeft, dialogWidth, dialogTop, dialogHeight, dialogTextSize;
  public float setButtonX, setButtonY, setButtonWidth, setButtonHeight, setTextX;
  public float clearButtonX, clearButtonY, clearButtonWidth, clearButtonHeight, clearTextX;
  public float cancelButtonX, cancelButtonY, cancelButtonWidth, cancelButtonHeight, cancelTextX;
  public float calColumn1X, calColumn2X, calColumn3X, calRightX;
  public float calRow1Y, calRow2Y, calRow3Y, calRow4Y, calBottomY;
  public float calTitleTextSize, calSmallTextSize, calValueTextSize, calLabelTextSize;
  public float calRedTextSize, calBlueTextSize, calResultTextSize;
  public Matrix drawMatrix;
  public Path path;
  public Paint calButtonPaint, cyanTextPaint, greenTextPaint, skyTextPaint, greyTextPaint;
  public Paint skyStrokePaint, whiteStrokePaint, creamPaint, darkLinePaint, blackLinePaint;
  public Paint labelPaint, narrowLabelPaint, blackPaint, greyPaint, translucentGreyPaint;
  public Paint blackStrokePaint, tealStrokePaint, translucentBluePaint, bluePaint;
  public Paint graphTextPaint, histTextPaint, graphValuePaint, histValuePaint, tintPaint;
  public Paint menuTextPaint, menuHighlightPaint, menuBackgroundPaint, menuSmallTextPaint;
  public Paint menuSmallHighlightPaint, menuBorderPaint, smallLabelPaint;
  public Paint dialogBackgroundPaint, dialogButtonPaint, dialogTextPaint, dialogDisabledPaint;
  public Paint dialogShadowPaint, dialogLinePaint, calTitlePaint, calTitleHighlightPaint;
  public Paint calSmallPaint, calSmallHighlightPaint, calValuePaint, calLabelPaint;
  public Paint calLabelHighlightPaint, calRedLinePaint, calBlueLinePaint, calRedTextPaint;
  public Paint calBlueTextPaint, calResultPaint;
  public Bitmap backgroundBitmap, spinnerBitmap;
  public Bitmap buttonBitmap1, buttonBitmap2, buttonBitmap3, buttonBitmap4, buttonBitmap5;
  public Bitmap buttonBitmap6, buttonBitmap7, buttonBitmap8, buttonBitmap9, buttonBitmap10;
  public Bitmap buttonBitmap11, buttonBitmap12, buttonBitmap13, buttonBitmap14, buttonBitmap15;
  public Bitmap buttonBitmap16, buttonBitmap17, buttonBitmap18, buttonBitmap19;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    screenWidth = metrics.widthPixels;
    screenHeight = metrics.heightPixels;
    screenDensity = metrics.densityDpi;

    // With fftSize 16384 and divisor 1, each bin is 44100 / 16384 ≈ 2.69 Hz wide, so bin 8191 lies
    // near 22 kHz.
    binWidth = 44100.0 / sampleRateDivisor / fftSize;
    binCount = fftSize / 2;
    sampleRing = new float[fftSize + 1];
    realPart = new double[fftSize];
    imagPart = new double[fftSize];
    binMagnitudes = new float[binCount];
    // third-octave band edges: band n is centred on 1000 * 10^((n - 16) / 10) Hz
    for (int n = 0; n < 31; n++) {
      // Each edge lies half a tenth of a decade from the neighbouring centres. Band 16 runs from
      // about 891 to 1122 Hz around 1000 Hz, band 0 is centred near 25 Hz and band 29 near 20 kHz.
      bandEdges[n] = (float) (1000.0 * Math.pow(10.0, (n - 16.5) / 10.0));
    }
    // A- and C-weighting gains of each bin (IEC 61672 poles); the frame adds the 2.0 and 0.06 dB
    weightsA = new float[binCount];
    weightsC = new float[binCount];
    for (int i = 0; i < binCount; i++) {
      // f2 is the squared frequency of bin i; bin 0 gets gain 0 in both tables.
      double f2 = i * binWidth * i * binWidth;
      double c = 12194.0 * 12194.0 * f2 / ((f2 + 20.6 * 20.6) * (f2 + 12194.0 * 12194.0));
      weightsC[i] = (float) c;
      // At 1 kHz the A gain is about 0.794 (-2.0 dB) and the C gain about 0.993 (-0.06 dB), which
      // the added 2.0 and 0.06 dB bring back to 0 dB.
      weightsA[i] = (float) (c * f2 / Math.sqrt((f2 + 107.7 * 107.7) * (f2 + 737.9 * 737.9)));
    }
    // symmetric Hann window: coefficient i scales samples i and fftSize - 1 - i
    windowCoefficients = new double[fftSize / 2];
    for (int i = 0; i < fftSize / 2; i++) {
      // i = 0 gives 0, and the values rise toward 1 as i nears fftSize / 2.
      windowCoefficients[i] = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / (fftSize - 1));
    }
    // Set only after the whole table is filled; since the flag is volatile, a thread that reads it
    // as true also sees the finished table.
    windowReady = true;
    // Runs once here so the minimum, maximum and band maxima start from their ±999 values before
    // any frame.
    resetStatistics();

    // The screen redraws after each frame; a frame that has used historyInit clears it.
    handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
        if (frameDone) {
          historyInit = false;
          meterView.invalidate();
        }
      }
    };
    // meterView is assigned before either task is started, so they and the handler find it set.
    setContentView(meterView = new MeterView(this));
    new Thread(new MeterTask(this, 2)).start();
    handler.post(new MeterTask(this, 1));

    // Without the permission, createRecorder runs from onRequestPermissionsResult once it is
    // granted; a refusal leaves audioRecord null, which onDestroy allows for.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
      createRecorder();
    } else {
      requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 1);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Any request code is accepted; only the first result, for RECORD_AUDIO, is checked.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      createRecorder();
    }
  }

  /** The microphone at 44.1 kHz, mono, 16 bit; the reader takes half the buffer's bytes in samples. */
  public void createRecorder() {
    int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    // getMinBufferSize counts bytes and each 16-bit sample takes two, so 4096 bytes hold 2048
    // samples. The recorder is created here but not started.
    halfBufferSize = bufferSize / 2;
    audioBuffer = new short[halfBufferSize];
    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT, bufferSize);
  }

  /** Starts the average, minimum, maximum and the band maxima afresh. */
  public void resetStatistics() {
    levelSum = 0.0F;
    levelSumAlt = 0.0F;
    sampleCount = 0;
    averageDb = 0.0F;
    averageDbAlt = 0.0F;
    // These values lie outside any real level, so the first counted level replaces both.
    minDb = 999.0F;
    maxDb = -999.0F;
    Arrays.fill(octaveMax, -999.0F);
    Arrays.fill(bandMax, -999.0F);
    // Both timers restart from now.
    timerStart = resetTime = System.currentTimeMillis();
    timerElapsed = 0L;
    // Asks the next frame to start its history again; the handler clears the flag after that
    // frame.
    historyInit = true;
  }

  @Override
  protected void onDestroy() {
    // Cleared first; the flag is volatile, so the audio thread sees the change.
    audioRunning = false;
    // Passing null removes every pending callback and message, so no queued frame runs after
    // destruction.
    handler.removeCallbacksAndMessages(null);
    if (audioRecord != null) {
      // stop is called only while recording; release always frees the recorder.
      if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
        audioRecord.stop();
      }
      audioRecord.release();
    }
    super.onDestroy();
  }
}
