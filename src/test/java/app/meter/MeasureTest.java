/*
 * Drives the meter with sine tones from Microphone and checks the numbers the activity exposes:
 * level changes, frequency weighting, response and hold modes, graph averaging and how spectrum
 * bins are split among bands. Each test plugs the microphone in before building the activity and
 * advances frames in real and looper time through Microphone.run. A test may assign
 * microphone.samples partway through to step the input. The @After method destroys the activity so
 * recording stops between tests.
 */
package app.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.keuwl.splmeter.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
  private Microphone microphone;
  private ActivityController<MainActivity> controller;

  /**
   * Plugs the microphone in before setup, so the recorder already has its source when the activity
   * starts reading. The microphone is kept in a field so tests can swap its samples later.
   */
  private MainActivity start(double frequency, double amplitude) {
    microphone = new Microphone(Microphone.tone(frequency, amplitude)).plugIn();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    return controller.get();
  }

  @After
  public void stopRecording() {
    controller.destroy();
  }

  @Test
  public void toneLevelSettlesAndRisesTwentyDbForTenTimesTheAmplitude() {
    MainActivity activity = start(1000.0, 3000.0);
    // After 600 ms recording runs but statistics are still empty; after another 1200 ms, 1.8 s in
    // all, they have started.
    Microphone.run(600);
    assertTrue("recording", activity.audioRunning);
    assertEquals("no statistics before 1.2 s", 0, activity.sampleCount);
    Microphone.run(1200);
    assertTrue(activity.sampleCount > 0);
    float quiet = activity.currentDb;
    for (int octave = 0; octave < 10; octave++) {
      assertTrue("1 kHz octave loudest", octave == 5 || activity.octaveCalLevels[octave] < activity.octaveCalLevels[5]);
    }
    microphone.samples = Microphone.tone(1000.0, 30000.0);
    Microphone.run(800);
    // Ten times the amplitude is 20 × log10(10) = 20 dB more, and the check accepts anything from
    // 17.5 to 22.5 dB.
    assertEquals(20.0, activity.currentDb - quiet, 2.5);
    assertTrue(activity.maxDb > activity.averageDb && activity.averageDb > activity.minDb);
  }

  @Test
  public void weightingAtALowTone() {
    MainActivity activity = start(50.0, 10000.0);
    Microphone.run(1000);
    float[] levels = new float[3];
    // Modes run from 2 down to 0, each for 200 ms before its level is read, so mode 0 (A) and mode
    // 1 (C) are both compared with mode 2; band 3 is read as the band that holds 50 Hz.
    for (int mode = 2; mode >= 0; mode--) {
      activity.weightMode = mode;
      Microphone.run(200);
      levels[mode] = activity.bandCalLevels[3];
    }
    // A is 30.2 dB and C 1.3 dB down at 50 Hz
    assertEquals(-30.2, levels[0] - levels[2], 1.0);
    assertEquals(-1.3, levels[1] - levels[2], 0.3);
  }

  @Test
  public void slowResponseKeepsAStepInItsWindowAndHoldKeepsTheLevel() {
    MainActivity activity = start(1000.0, 30000.0);
    Microphone.run(1500);
    float loud = activity.currentDb;
    microphone.samples = Microphone.tone(1000.0, 3000.0);
    Microphone.run(800);
    assertEquals("fast: the step is gone", -20.0, activity.currentDb - loud, 2.5);

    activity.averagingMode = 1;
    microphone.samples = Microphone.tone(1000.0, 30000.0);
    Microphone.run(800);
    assertTrue("slow: the step's transient still weighs", activity.currentDb > loud + 5.0F);
    Microphone.run(2000);
    assertEquals(loud, activity.currentDb, 1.0F);

    // With holding set, currentDb must not move at all (zero tolerance) even though the input
    // drops 20 dB for a full second.
    activity.holding = true;
    float held = activity.currentDb;
    microphone.samples = Microphone.tone(1000.0, 3000.0);
    Microphone.run(1000);
    assertEquals(held, activity.currentDb, 0.0F);
  }

  @Test
  public void graphSpeedAveragesTenFramesIntoOneEntry() {
    MainActivity activity = start(1000.0, 3000.0);
    Microphone.run(2000);
    int entries = activity.outputCount;
    assertTrue(entries > 0);
    // The newest graph entry sits at outputIndex - 1 and must match the current level within 0.2
    // dB.
    assertEquals(activity.currentDb, activity.outputBuffer[activity.outputIndex - 1], 0.2F);
    // Output mode 2 makes one entry per ten frames, so 2 s at that speed must add between one and
    // three entries.
    activity.outputMode = 2;
    Microphone.run(2000);
    int slowEntries = activity.outputCount - entries;
    assertTrue("one entry per ten frames: " + slowEntries, slowEntries >= 1 && slowEntries <= 3);
    assertEquals(activity.currentDb, activity.outputBuffer[activity.outputIndex - 1], 0.2F);
  }

  @Test
  public void bandsShareEachEdgeBinByItsOverlap() {
    MainActivity activity = start(1122.0, 8000.0);
    // 1122 Hz lies on the edge of bands 16 and 17, 19 kHz in the last band
    short[] samples = Microphone.tone(1122.0, 8000.0);
    short[] high = Microphone.tone(19000.0, 8000.0);
    for (int i = 0; i < samples.length; i++) {
      samples[i] += high[i];
    }
    microphone.samples = samples;
    Microphone.run(1500);
    // Each band edge in Hz divided by binWidth gives a fractional bin position, e.g. an edge at
    // 1122 Hz with 10 Hz bins lies at 112.2.
    float[] edges = new float[31];
    for (int n = 0; n < 31; n++) {
      edges[n] = (float) (activity.bandEdges[n] / activity.binWidth);
    }
    // Each band's level times its width in bins should add back to the raw bin sum from edge 15 to
    // edge 19 within 2%. That holds only if the 1122 Hz tone's edge bin is shared between bands 16
    // and 17 by its overlap.
    double bands = 0.0;
    for (int band = 15; band < 19; band++) {
      bands += activity.bandLevels[band] * (edges[band + 1] - edges[band]);
    }
    assertEquals(1.0, bands / binSum(activity, edges[15], edges[19]), 0.02);
    // limit is the 22 kHz cut-off in bins; the last band's upper edge, edges[30], lies beyond it.
    float limit = (float) (22000.0 / activity.binWidth);
    // the last band is the mean up to 22 kHz, scaled by its full width over that
    double last = activity.bandLevels[29] * (limit - edges[29]) * (limit - edges[29]) / (edges[30] - edges[29]);
    assertEquals(1.0, last / binSum(activity, edges[29], limit), 0.02);
  }

  private static double binSum(MainActivity activity, float from, float to) {
    double sum = 0.0;
    // Only whole bins strictly inside the rounded edges are summed: from 10.4 to 14.6 rounds to 10
    // and 15 and adds bins 11 to 14.
    for (int bin = Math.round(from) + 1; bin < Math.round(to); bin++) {
      sum += activity.binMagnitudes[bin];
    }
    return sum;
  }
}
