/*
 * Checks on a started DmActivity that the pad places controls from the theme layout its size
 * picks, and that skins draw. at turns a control's PadTheme position into pad pixels. tapSendsUp
 * touches that point and looks for the engine line of the up key. skin writes the skin pref and
 * reloads the pad, and pixel draws the whole pad to sample one point. The two layout tests differ
 * only in screen width, 800dp against 711dp, where layoutFor gives 1 and 0. The plain-pack test
 * compares one point's colour across the classic skin, the plain pack idle and pressed, and the
 * plain pack after its skill icons load.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The "switch" preset (D3PadView's default) places the theme's layouts; the plain pack draws. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class PadThemeTest {
  @Test
  public void wideScreenPlacesTheWideLayout() throws Exception {
    // At 800dp wide, layoutFor returns 1.
    dpadFollows(1);
  }

  @Test
  @Config(qualifiers = "w711dp-h400dp-land")
  public void regularScreenPlacesTheRegularLayout() throws Exception {
    dpadFollows(0);
  }

  @Test
  public void plainPackDrawsFromItsAtlasAndClassicAsBefore() throws Exception {
    DmActivity a = StartApp.start().get();
    D3PadView pad = StartApp.find(a.getWindow().getDecorView(), D3PadView.class).get(0);
    float[] p = at(new PadTheme(a.getAssets()), 1, "a", pad, 0.04f); // below the word
    // Sampled under the default skin so it can be compared after switching back to classic.
    int classic = pixel(pad, p);
    skin(pad, "plain");
    int idle = pixel(pad, p);
    touch(pad, MotionEvent.ACTION_DOWN, p);
    int pressed = pixel(pad, p);
    touch(pad, MotionEvent.ACTION_UP, p);
    near(0xC8D0DC, idle); // the atlas's idle and pressed shapes
    near(0xFFA820, pressed);
    skin(pad, PadSkin.CLASSIC);
    // Switching back to classic restores the exact pixel.
    assertEquals(classic, pixel(pad, p));
    skin(pad, "plain");
    ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS); // the skill icons come in
    // Once the skill icons arrive, the same point no longer shows the idle shape.
    assertNotEquals(idle, pixel(pad, p));
  }

  /** A touch just above the d-pad's centre presses up where the screen's layout puts it only. */
  private static void dpadFollows(int layout) throws Exception {
    DmActivity a = StartApp.start().get();
    D3PadView pad = StartApp.find(a.getWindow().getDecorView(), D3PadView.class).get(0);
    // The pad's size alone picks the layout.
    assertEquals(layout, PadSkin.layoutFor(pad.getWidth(), pad.getHeight()));
    PadTheme t = new PadTheme(a.getAssets());
    // 1 - layout picks the other of 0 and 1, whose d-pad spot must not press up.
    assertFalse(tapSendsUp(pad, at(t, 1 - layout, "dpad", pad, -0.1f)));
    assertTrue(tapSendsUp(pad, at(t, layout, "dpad", pad, -0.1f)));
  }

  /** Where the layout places the control, dy view heights lower. */
  private static float[] at(PadTheme t, int layout, String name, D3PadView v, float dy) {
    // index finds the control's slot in that layout by its name.
    PadTheme.Ctl c = t.layouts[layout][t.index(layout, name)];
    float h = v.getHeight();
    // x is a fraction of the width plus an offset in view heights, and y is in heights; for
    // example ax=0.5, x=0.1, y=0.5, dy=-0.1 on an 800x400 pad gives (440, 160).
    return new float[]{c.ax * v.getWidth() + c.x * h, (c.y + dy) * h};
  }

  private static boolean tapSendsUp(D3PadView pad, float[] p) {
    // Cleared so only this tap's lines are searched.
    ShadowLog.clear();
    touch(pad, MotionEvent.ACTION_DOWN, p);
    touch(pad, MotionEvent.ACTION_UP, p);
    return StartApp.engineSaid("nativePadKey dev=32000 key=19 down");
  }

  private static void touch(D3PadView pad, int action, float[] p) {
    long t = SystemClock.uptimeMillis();
    pad.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p[0], p[1], 0));
  }

  private static void skin(D3PadView pad, String pack) {
    // commit() stores the pack before reloadSettings reads it.
    pad.getContext().getSharedPreferences(DoomPadView.PREFS, Context.MODE_PRIVATE).edit()
        .putString("skin", pack).commit();
    pad.reloadSettings();
  }

  private static int pixel(D3PadView pad, float[] p) {
    Bitmap b = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
    pad.draw(new Canvas(b));
    // Casting truncates, so the sampled pixel is the one containing the point.
    return b.getPixel((int) p[0], (int) p[1]);
  }

  /**
   * Each of red, green and blue must lie within 7 of the target; alpha is ignored.
   */
  private static void near(int rgb, int argb) {
    String m = Integer.toHexString(argb);
    assertTrue(m, Math.abs(Color.red(argb) - (rgb >> 16 & 0xff)) < 8);
    assertTrue(m, Math.abs(Color.green(argb) - (rgb >> 8 & 0xff)) < 8);
    assertTrue(m, Math.abs(Color.blue(argb) - (rgb & 0xff)) < 8);
  }
}
