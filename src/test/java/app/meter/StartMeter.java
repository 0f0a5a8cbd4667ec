/*
 * A runnable entry point written as a Robolectric test. It loads a WAV file into the looping
 * Microphone and builds the activity without waiting for loading. After each simulated second it
 * prints the levels the activity exposes, then draws the meter view to a PNG through
 * MeterScreenTest.draw. readWav walks the file's RIFF chunks, checks the format fields and returns
 * the data chunk as little-endian shorts.
 */
package app.meter;

import android.graphics.Bitmap;

import com.keuwl.splmeter.MainActivity;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not a test: runs the app under Robolectric with the microphone fed (looped)
 * from the 16-bit mono 44.1 kHz WAV file named by -Dwav, prints the levels shown each second for
 * -Dseconds (5) and saves the screen as the PNG file -Dpng (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMeter {
  @Test
  public void run() throws Exception {
    new Microphone(readWav(System.getProperty("wav"))).plugIn();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Each pass runs one second of frames before printing, so the first line already reflects a
    // full second of input.
    int seconds = Integer.parseInt(System.getProperty("seconds", "5"));
    for (int s = 1; s <= seconds; s++) {
      Microphone.run(1000);
      System.out.printf("%d s: level %.1f dB, average %.1f, min %.1f, max %.1f, octaves %s%n", s,
          activity.currentDb, activity.averageDb, activity.minDb, activity.maxDb, Arrays.toString(activity.octaveCalLevels));
    }
    Bitmap screen = MeterScreenTest.draw(activity);
    String png = System.getProperty("png", "target/screen.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen saved as " + png);
  }

  /** The samples of a 16-bit mono 44.1 kHz PCM WAV file. */
  static short[] readWav(String path) throws Exception {
    ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
    // Skips the 12-byte RIFF header (tag, size and form type) to reach the first chunk.
    bytes.position(12);
    while (bytes.remaining() >= 8) {
      int id = bytes.getInt();
      int size = bytes.getInt();
      // In the format chunk, offset 2 holds the channel count, 4 the sample rate and 14 the bits
      // per sample, so a stereo, 48 kHz or 8-bit file is rejected.
      if (id == 0x20746d66 && (bytes.getShort(bytes.position() + 2) != 1
          || bytes.getInt(bytes.position() + 4) != 44100 || bytes.getShort(bytes.position() + 14) != 16)) {
        throw new IllegalArgumentException(path + ": not 16-bit mono 44.1 kHz");
      }
      if (id == 0x61746164) {
        // The chunk size is clamped to the bytes left, so a truncated file still gives its
        // samples, and halving drops an odd last byte. asShortBuffer starts at the current
        // position and keeps the little-endian order.
        short[] samples = new short[Math.min(size, bytes.remaining()) / 2];
        bytes.asShortBuffer().get(samples);
        return samples;
      }
      // Other chunks are skipped by their size plus one pad byte when the size is odd, because
      // RIFF keeps chunks on even offsets.
      bytes.position(bytes.position() + size + (size & 1));
    }
    throw new IllegalArgumentException(path + ": no data chunk");
  }
}
