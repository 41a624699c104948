package com.elvinex.d2r;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The app's start under Robolectric, its host: does the device's part (all-files access, a
 * SurfaceView holder with a valid Surface and its surfaceChanged), makes the game's data folder
 * as a player would, runs DmActivity and answers "Later" to the textures question. Run it with
 * {@code mvn test -Dtest=StartApp}: it writes target/start.png and prints the engine's log.
 * Tests start the app through {@link #start}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class StartApp {
  /** The Download folder the game reads its data from. */
  static File downloads() {
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
  }

  /** Grants what a player grants and makes the game's data folder. */
  static void device(boolean dataFolder) {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager())
        .setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
    shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
    ShadowEnvironment.addExternalDir("emulated");
    if (dataFolder) new File(downloads(), DmActivity.DATA_DIR).mkdirs();
  }

  /** Runs DmActivity from its launch to the started game (or to what stops it on the way). */
  static ActivityController<DmActivity> start() {
    device(true);
    return launch();
  }

  /** Runs DmActivity on a device prepared by the caller. */
  static ActivityController<DmActivity> launch() {
    ShadowLog.clear();
    ActivityController<DmActivity> c =
        Robolectric.buildActivity(DmActivity.class).setup().windowFocusChanged(true);
    SurfaceView v = find(c.get().getWindow().getDecorView(), SurfaceView.class).get(0);
    ShadowSurfaceView.FakeSurfaceHolder holder = surface(v);
    idle();
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    if (ask != null && ask.isShowing()) {
      ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Later"
      idle();
    }
    // A SurfaceView a start error screen took off the window gets no surfaceChanged.
    if (v.isAttachedToWindow()) holder.emitSurfaceChanged(1, v.getWidth(), v.getHeight());
    idle();
    return c;
  }

  /** The host's part: the game's SurfaceView gets a holder with a valid Surface. */
  static ShadowSurfaceView.FakeSurfaceHolder surface(SurfaceView v) {
    ShadowSurfaceView sv = Shadow.extract(v);
    // Robolectric's own holder has no Surface; an ImageReader's is a valid one.
    Surface surface = ImageReader.newInstance(64, 64, PixelFormat.RGBA_8888, 2).getSurface();
    ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
      @Override public Surface getSurface() { return surface; }
    };
    for (SurfaceHolder.Callback cb : sv.getFakeSurfaceHolder().getCallbacks()) holder.addCallback(cb);
    try {
      Field f = ShadowSurfaceView.class.getDeclaredField("fakeSurfaceHolder");
      f.setAccessible(true);
      f.set(sv, holder);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    return holder;
  }

  static void idle() {
    ShadowLooper.idleMainLooper();
  }

  /** The engine stand-in's log lines. */
  static List<String> engineLog() {
    List<String> out = new ArrayList<>();
    for (ShadowLog.LogItem i : ShadowLog.getLogs()) if ("engine".equals(i.tag)) out.add(i.msg);
    return out;
  }

  /** Whether the engine logged a line that starts with prefix. */
  static boolean engineSaid(String prefix) {
    for (String l : engineLog()) if (l.startsWith(prefix)) return true;
    return false;
  }

  static <T extends View> List<T> find(View root, Class<T> type) {
    List<T> out = new ArrayList<>();
    if (type.isInstance(root)) out.add(type.cast(root));
    if (root instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) root;
      for (int i = 0; i < g.getChildCount(); i++) out.addAll(find(g.getChildAt(i), type));
    }
    return out;
  }

  /** Draws the activity's window into a PNG. */
  static void screenshot(DmActivity a, File png) throws Exception {
    View root = a.getWindow().getDecorView();
    Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new android.graphics.Canvas(b));
    png.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(png)) {
      b.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  @Test
  public void run() throws Exception {
    ActivityController<DmActivity> c = start();
    // A second of the game running: the pad's counter gets its first frame stats.
    for (int i = 0; i < 10; i++) {
      ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
      Thread.sleep(20);
    }
    screenshot(c.get(), new File("target/start.png"));
    System.out.println("---- engine log ----");
    for (String l : engineLog()) System.out.println(l);
    for (ShadowLog.LogItem i : ShadowLog.getLogs()) {
      if ("dm".equals(i.tag)) System.out.println("dm: " + i.msg);
    }
    Log.i("StartApp", "screenshot: target/start.png");
  }
}
