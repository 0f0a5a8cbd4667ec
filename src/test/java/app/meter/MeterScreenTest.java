package app.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.keuwl.splmeter.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeterScreenTest {
  static MainActivity start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    for (int i = 0; i < 200 && !activity.isReady; i++) {
      Microphone.run(50);
    }
    assertTrue("the load step finishes", activity.isReady);
    return activity;
  }

  @Test
  public void startLoadsAndDrawsTheScreen() {
    MainActivity activity = start();
    assertEquals(24, activity.loadStep);
    assertEquals((int) activity.contentWidth, activity.backgroundBitmap.getWidth());
    assertEquals((int) activity.iconSize, activity.buttonBitmap19.getWidth());
    assertNotNull(activity.buttonBitmap9);

    MeterView view = activity.meterView;
    Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(screen));
    assertEquals(0xFF1B1F24, screen.getPixel((int) activity.sideMargin + 2, (int) activity.topMargin + 2));
  }
}
