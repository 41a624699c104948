/*
 * Runs the pad's fps counter inside a started DmActivity and checks its text, its dot, the dot's
 * card and how the host view is removed. start launches the app, finds the D3PadView and reads its
 * private fps overlay by reflection. set then writes the two flags and makes the pad reload them.
 * The counter ticks on its own thread, so every check goes through await, which moves the main
 * looper on and also sleeps in real time. get reads the overlay's private fields (text, info,
 * host, level), and drawn paints the host into a bitmap to look for a colour.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The pad's fps counter on its own host view, its throttle dot and the dot's card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class FpsOverlayTest {
  static final String TEXT = "60 fps  16.7 ms (max 17)";
  DmActivity a;
  D3PadView pad;
  FpsOverlay fps;

  /**
   * Must run before set, which needs a and pad; fps is read only after the activity is set up,
   * when the pad already holds it.
   */
  void start(boolean counter, boolean dot) throws Exception {
    a = StartApp.start().get();
    pad = StartApp.find(a.getWindow().getDecorView(), D3PadView.class).get(0);
    fps = (FpsOverlay) get(pad, "fps");
    set(counter, dot);
  }

  /**
   * commit() stores both flags before reloadSettings reads them back; the counter's key is the
   * literal "fps", the dot's comes from FpsOverlay.PREF_DOT.
   */
  void set(boolean counter, boolean dot) {
    a.getSharedPreferences("doom_controls", 0).edit()
        .putBoolean("fps", counter).putBoolean(FpsOverlay.PREF_DOT, dot).commit();
    pad.reloadSettings();
  }

  @Test
  public void counterShowsWithTheDotAndALongPressOpensTheCard() throws Exception {
    start(true, true);
    // The dot colour checked here is the one theDotFollowsTheThermalStatus pairs with
    // THERMAL_STATUS_NONE, the default status at start.
    await(() -> TEXT.equals(get(fps, "text")) && drawn(0xff4caf50));
    longPress();
    // info is null when no card was ever made.
    PopupWindow card = (PopupWindow) get(fps, "info");
    assertTrue(card != null && card.isShowing());
    // Lifts the finger so no touch stays down on the pad.
    press(MotionEvent.ACTION_UP);

    // Taken before the counter is switched off, because afterwards the field reads null and the
    // old view could no longer be checked.
    View host = (View) get(fps, "host");
    set(false, true);
    // Switching the counter off must both detach the host view and clear the overlay's field.
    await(() -> host.getParent() == null && get(fps, "host") == null);
  }

  @Test
  public void withoutTheDotThePillIsPlainAndHasNoCard() throws Exception {
    start(true, false);
    await(() -> TEXT.equals(get(fps, "text")));
    // Neither colour the dot can take appears anywhere in the pill.
    assertFalse(drawn(0xff4caf50) || drawn(0xff9e9e9e));
    longPress();
    // With the dot off, a long press makes no card at all.
    assertNull(get(fps, "info"));
    press(MotionEvent.ACTION_UP);
  }

  @Test
  public void theDotFollowsTheThermalStatus() throws Exception {
    PowerManager pm = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
    int[] status = {PowerManager.THERMAL_STATUS_NONE, PowerManager.THERMAL_STATUS_LIGHT,
        PowerManager.THERMAL_STATUS_MODERATE};
    int[] color = {0xff4caf50, 0xffffc107, 0xfff44336};
    // Set before start so the overlay's first read already sees status[0].
    shadowOf(pm).setCurrentThermalStatus(status[0]);
    start(true, true);
    for (int k = 0; k < status.length; k++) {
      shadowOf(pm).setCurrentThermalStatus(status[k]);
      // Robolectric's thermal service takes no listener, so the status is read again on a sync.
      pad.reloadSettings();
      // Copies into effectively final locals for the lambda; the expected level is the index, so
      // NONE gives 0, LIGHT 1 and MODERATE 2.
      int want = k, c = color[k];
      await(() -> (int) get(fps, "level") == want && drawn(c));
    }
  }

  /** Holds a finger on the pad over the pill's dot past the long-press time. */
  void longPress() {
    press(MotionEvent.ACTION_DOWN);
    // 50 ms past the system long-press timeout, so the delayed long-press callback has already run
    // when this returns.
    ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
  }

  /** A touch on the pad over the pill's dot. */
  void press(int action) {
    long t = SystemClock.uptimeMillis();
    // Down time and event time are both now; x=30, y=10 are in pad pixels and metaState is 0.
    pad.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 30, 10, 0));
  }

  /** Whether the counter's host, drawn, holds a pixel of this colour. */
  boolean drawn(int argb) {
    // Read afresh on each call, because the overlay can drop its host.
    View h = (View) get(fps, "host");
    // A host that is missing or not laid out counts as not drawn; this lets await keep polling,
    // since createBitmap would throw on a zero size.
    if (h == null || h.getWidth() <= 0 || h.getHeight() <= 0) return false;
    Bitmap b = Bitmap.createBitmap(h.getWidth(), h.getHeight(), Bitmap.Config.ARGB_8888);
    h.draw(new Canvas(b));
    // Only an exact ARGB match counts, so blended edge pixels of another shade never pass.
    for (int y = 0; y < b.getHeight(); y++)
      for (int x = 0; x < b.getWidth(); x++) if (b.getPixel(x, y) == argb) return true;
    return false;
  }

  /** The counter ticks every 500 ms on its own thread: moves the clock up to 5 s on. */
  static void await(BooleanSupplier ok) throws InterruptedException {
    // At most 50 rounds of 100 ms looper time, 5 s in all; the 20 ms real sleep gives the
    // counter's thread wall-clock time to post its update, and the loop stops as soon as ok holds.
    for (int i = 0; i < 50 && !ok.getAsBoolean(); i++) {
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
      Thread.sleep(20);
    }
    // Asserted once more, so a timeout fails here instead of passing silently.
    assertTrue(ok.getAsBoolean());
  }

  /**
   * getDeclaredField sees only a class's own fields, so the loop climbs from the runtime class
   * through its superclasses; the first class that declares name wins.
   */
  static Object get(Object o, String name) {
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        // declared higher up
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    }
    // No class in the chain declares the field, so the test fails and names it.
    throw new AssertionError(name);
  }
}
