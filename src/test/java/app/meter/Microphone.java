/*
 * Implements Robolectric's AudioRecordSource, so an AudioRecord the app creates reads from a
 * looping sample array, paced against the wall clock from the first read. Tests build it from
 * tone() or file samples and call plugIn before building the activity, then advance time with the
 * static run. The samples may be replaced at any time, and the next read continues at the same
 * running position in the new array.
 */
package app.meter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Feeds Robolectric's recorder from a loop of 44.1 kHz samples, as fast as a microphone would, and
 * lets the app's frames run in app time and real time together (MeterTask times its settling and
 * the calibration with the wall clock).
 */
public final class Microphone implements ShadowAudioRecord.AudioRecordSource {
  /**
   * Volatile so that a swap made in a test is seen by whichever thread reads; each read copies the
   * reference once.
   */
  public volatile short[] samples;
  private long position;
  private long startNanos;

  public Microphone(short[] samples) {
    this.samples = samples;
  }

  /** Grants the permission and plugs this microphone in; call before the activity starts. */
  public Microphone plugIn() {
    Application application = RuntimeEnvironment.getApplication();
    shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ShadowAudioRecord.setSource(this);
    return this;
  }

  @Override
  public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
    if (startNanos == 0L) {
      startNanos = System.nanoTime();
    }
    // A read is due when its last sample would have been recorded: with 88200 shorts already read
    // and 4410 asked for, it waits until 2.1 s after the first read.
    long due = startNanos + (position + sizeInShorts) * 1_000_000_000L / 44100L;
    long wait = due - System.nanoTime();
    if (wait > 0L) {
      try {
        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
      } catch (InterruptedException e) {
        // An interrupted wait reports 0 shorts read instead of throwing.
        return 0;
      }
    }
    short[] loop = samples;
    for (int i = 0; i < sizeInShorts; i++) {
      // The index wraps modulo the current array's length, so a one-second tone repeats and a
      // swapped array keeps the running position.
      audioData[offsetInShorts + i] = loop[(int) ((position + i) % loop.length)];
    }
    position += sizeInShorts;
    return sizeInShorts;
  }

  /** One second of a sine of the given frequency and amplitude. */
  public static short[] tone(double frequency, double amplitude) {
    short[] samples = new short[44100];
    for (int i = 0; i < samples.length; i++) {
      samples[i] = (short) Math.round(amplitude * Math.sin(2.0 * Math.PI * frequency * i / 44100.0));
    }
    return samples;
  }

  /** Runs the main looper's frames for the given time, app time and real time alike. */
  public static void run(long millis) {
    // Each 50 ms step first sleeps in real time, so the reader can deliver audio, then idles the
    // main looper for 50 ms of app time. Times that are not multiples of 50 round up, e.g. 120
    // runs three steps.
    for (long t = 0; t < millis; t += 50) {
      try {
        Thread.sleep(50L);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50L));
    }
  }
}
