/*
 * Tests D3PadView, the touch layer over the game surface, by feeding it synthetic MotionEvents.
 * The checks read the calls the engine logged, through StartApp.engineLog and engineSaid. Each
 * test calls start, which launches the app, stores a layout and a menu-swipe setting in
 * doom_controls and reloads the pad. It also closes an open menu or map and clears the log.
 * Helpers reach private members of DoomPadView by reflection: the control list ctls and the editor
 * button rectangles of edButton. drawn renders the pad into a bitmap, which also lays its controls
 * out.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class D3PadViewTest {
  /**
   * Set by start; each test calls start before touching these.
   */
  private ActivityController<DmActivity> c;
  private DmActivity a;
  private D3PadView pad;

  /** Starts the game with the touch layout and the stand-in's menu and map closed. */
  private void start(String layout, int menuSwipe) {
    c = StartApp.start();
    a = c.get();
    pad = StartApp.find(a.getWindow().getDecorView(), D3PadView.class).get(0);
    a.getSharedPreferences("doom_controls", 0).edit().putString("d3_layout", layout)
        .putInt("d3_menu_swipe", menuSwipe).apply();
    // The prefs were only applied, so the pad must be told to read them again.
    pad.reloadSettings();
    // If the engine reports the menu or map open, each is sent its key through the pad's device so
    // every test begins with both closed.
    if (DmActivity.nativeD3UiMenuOpen()) DmActivity.nativePadKey(DoomPadView.PAD_DEVICE, 111, true);
    if (DmActivity.nativeD3UiMapOpen()) DmActivity.nativePadKey(DoomPadView.PAD_DEVICE, 41, true);
    // Clears what setup logged, so later checks see only the test's own calls.
    ShadowLog.clear();
  }

  private void touch(int action, float x, float y) {
    long t = SystemClock.uptimeMillis();
    // Down time and event time are the same, with no meta state.
    pad.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
  }

  /** Taps the pad's control of that name where the pad has placed it. */
  private void tapCtl(String name) throws ReflectiveOperationException {
    drawn(); // the pad lays its controls out when it first draws
    java.lang.reflect.Field f = DoomPadView.class.getDeclaredField("ctls");
    // ctls is private; each entry with a matching name gets a tap at the first two values box
    // gives for it.
    f.setAccessible(true);
    for (Object o : (List<?>) f.get(pad)) {
      DoomPadView.Ctl k = (DoomPadView.Ctl) o;
      if (k.name.equals(name)) tap(pad.box(k)[0], pad.box(k)[1]);
    }
  }

  private void tap(float x, float y) {
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
  }

  /** Pad pixels to the game's render pixels, as "x=.. y=..". */
  private String render(float x, float y) {
    SurfaceView s = a.gameSurface();
    int[] rs = a.d3RenderSize();
    // Offsets from the surface's corner are scaled by render size over surface size; a surface 800
    // px wide at left 0 with a render width of 1600 maps x=400 to x=800.00.
    return String.format(Locale.ROOT, "x=%.2f y=%.2f", (x - s.getLeft()) * rs[0] / s.getWidth(),
        (y - s.getTop()) * rs[1] / s.getHeight());
  }

  private long count(String line) {
    return StartApp.engineLog().stream().filter(line::equals).count();
  }

  @Test
  public void aFingerOnTheGroundWalksFromTheHeroWithDepth() {
    start("touch", 0);
    SurfaceView s = a.gameSurface();
    // q is a quarter of the surface height; the hero point sits at the horizontal centre and 0.53
    // of the height down.
    float q = s.getHeight() / 4f;
    float hx = s.getLeft() + s.getWidth() / 2f, hy = s.getTop() + s.getHeight() * 0.53f;
    // The finger 0.4q right and 0.2q down yields x=0.40 but y=0.2/0.72, about 0.28, so the
    // vertical offset is scaled up for depth. Only the start of the last line is compared.
    touch(MotionEvent.ACTION_DOWN, hx + 0.4f * q, hy + 0.2f * q);
    List<String> log = StartApp.engineLog();
    assertTrue(log.toString(), log.get(log.size() - 1).startsWith(String.format(Locale.ROOT,
        "nativePadAxes dev=32000 x=0.40 y=%.2f ", 0.2f / 0.72f)));
    touch(MotionEvent.ACTION_UP, hx + 0.4f * q, hy + 0.2f * q);
    // Lifting the finger sets both axes back to zero.
    assertTrue(StartApp.engineSaid("nativePadAxes dev=32000 x=0.00 y=0.00"));
  }

  @Test
  public void plusOpensTheMenuAndATapReachesItInRenderPixels() throws Exception {
    start("touch", 0);
    tapCtl("plus");
    // Tapping "plus" sends its key down to the engine; the tap that follows must arrive exactly
    // once as a menu tap in render pixels.
    assertTrue(StartApp.engineSaid("nativePadKey dev=32000 key=61 down -> true"));
    tap(400, 180);
    assertEquals(1, count("nativeD3UiTap " + render(400, 180) + " -> true"));
  }

  @Test
  public void oneFingerPansTheOpenMap() throws Exception {
    start("touch", 0);
    tapCtl("minus"); // the stand-in's map
    touch(MotionEvent.ACTION_DOWN, 400, 250);
    touch(MotionEvent.ACTION_MOVE, 430, 230);
    touch(MotionEvent.ACTION_UP, 430, 230);
    SurfaceView s = a.gameSurface();
    int[] rs = a.d3RenderSize();
    // A drag of +30, -20 pad pixels arrives as one pan, scaled to render pixels as in render.
    assertEquals(1, count(String.format(Locale.ROOT, "nativeD3UiMapPan dx=%.2f dy=%.2f -> true",
        30f * rs[0] / s.getWidth(), -20f * rs[1] / s.getHeight())));
  }

  @Test
  public void aMenuSwipePressesItsDpadKeyOnce() throws Exception {
    start("touch", 1);
    tapCtl("plus");
    touch(MotionEvent.ACTION_DOWN, 340, 180);
    // Moves 20 px at a time from x=340 to 460, a 120 px swipe to the right.
    for (int x = 360; x <= 460; x += 20) touch(MotionEvent.ACTION_MOVE, x, 185);
    touch(MotionEvent.ACTION_UP, 460, 185);
    // Idles 200 ms so what the pad posts after the swipe runs before counting; the swipe must give
    // exactly one key down and one key up, and no menu tap.
    ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
    assertEquals(1, count("nativePadKey dev=32000 key=22 down -> true"));
    assertEquals(1, count("nativePadKey dev=32000 key=22 up -> true"));
    assertFalse(StartApp.engineSaid("nativeD3UiTap"));
  }

  /** Taps the editor panel's k-th button. */
  private void tapPanel(int k) throws ReflectiveOperationException {
    java.lang.reflect.Method m = DoomPadView.class.getDeclaredMethod("edButton", int.class);
    m.setAccessible(true);
    // edButton is private and returns the k-th panel button's rectangle; its centre is tapped.
    RectF r = (RectF) m.invoke(pad, k);
    tap(r.centerX(), r.centerY());
  }

  @Test
  public void addListsTheControlsThePlayerHidFirst() throws Exception {
    start("gamepad", 0);
    // In the editor, the right stick is selected and hidden, and then Add must list it first,
    // under its label.
    pad.startEdit(null);
    tapCtl("stick_r");
    tapPanel(3); // Hide
    tapPanel(4); // Add…
    StartApp.idle();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Right stick", d.getListView().getAdapter().getItem(0));
  }

  private long drawn() {
    Bitmap b = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
    pad.draw(new Canvas(b));
    long sum = 0;
    for (int y = 0; y < b.getHeight(); y++) {
      // The alpha of every pixel is summed as a measure of how much the pad paints.
      for (int x = 0; x < b.getWidth(); x++) sum += b.getPixel(x, y) >>> 24;
    }
    return sum;
  }

  @Test
  public void opacityAndScaleAreTheSliders() {
    start("gamepad", 0);
    assertArrayEquals(new String[]{"d3_opacity", "d3_scale"}, pad.sliderKeys());
    long full = drawn();
    a.getSharedPreferences("doom_controls", 0).edit().putInt("d3_opacity", 40).apply();
    pad.reloadSettings();
    long faint = drawn();
    a.getSharedPreferences("doom_controls", 0).edit().putInt("d3_opacity", 100)
        .putInt("d3_scale", 150).apply();
    pad.reloadSettings();
    // At opacity 40 the sum must fall below 60% of the full one; at opacity 100 and scale 150 it
    // must exceed it.
    assertTrue(full + " " + faint, faint < full * 0.6);
    assertTrue(drawn() > full);
  }

  @Test
  public void iconsArePolledOnlyWhileResumed() {
    start("gamepad", 0);
    // 600 ms of idling lets the poll run, and the engine answers with serial 1 and 6 icons.
    ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
    assertTrue(StartApp.engineSaid("nativeD3IconSerial -> 1"));
    assertTrue(StartApp.engineSaid("nativeD3Icons -> 6"));
    c.pause();
    ShadowLog.clear();
    // Two paused seconds must bring no poll; after resuming, polling starts again.
    ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    assertFalse(StartApp.engineSaid("nativeD3IconSerial"));
    c.resume();
    ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
    assertTrue(StartApp.engineSaid("nativeD3IconSerial"));
  }

  private static SurfaceHolder holding(Surface s) {
    return (SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
        new Class<?>[]{SurfaceHolder.class}, (p, m, args) -> s);
  }

  @Test
  public void theOwnSurfaceDrawsAgainWhenReattachedBeforeItsLastThreadHasEnded() throws Exception {
    start("gamepad", 0);
    PadSurface ps = pad.attachSurface();
    ViewGroup parent = (ViewGroup) pad.getParent();
    parent.addView(ps);
    CountDownLatch drawing = new CountDownLatch(1), go = new CountDownLatch(1);
    Surface slow = new Surface() {
      @Override
      public boolean isValid() { // the draw thread is still in a frame
        drawing.countDown();
        try {
          go.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        return false;
      }
    };
    ps.surfaceChanged(holding(slow), 0, 10, 10);
    // Waits until the first draw thread is stuck in isValid.
    assertTrue(drawing.await(5, TimeUnit.SECONDS));
    // Detaches and reattaches while that thread is still stuck, then hands over a new 20x20
    // surface.
    parent.removeView(ps);
    parent.addView(ps);
    ps.surfaceChanged(holding(new Surface()), 0, 20, 20);
    // Frees the old thread; the log is then polled for up to 3 s until the new size is reported.
    go.countDown();
    long end = System.currentTimeMillis() + 3000;
    while (ShadowLog.getLogsForTag("dm").stream().noneMatch(l -> l.msg.startsWith("[java] pad surface 20x20"))
        && System.currentTimeMillis() < end) Thread.sleep(20);
    assertTrue(ShadowLog.getLogsForTag("dm").stream().anyMatch(l -> l.msg.startsWith("[java] pad surface 20x20")));
  }
}
