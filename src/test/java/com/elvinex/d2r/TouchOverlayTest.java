package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class TouchOverlayTest {
  @Test
  public void theArtDumpWritesEveryButtonIdleAndPressedAndFinishes() throws IOException {
    DmActivity a = dump();
    File dir = new File(a.getFilesDir(), "dm/artdump");
    assertTrue(a.isFinishing());
    // Two images per button, idle and pressed, give 30 files.
    assertEquals(30, dir.list().length);
    Bitmap idle = png(new File(dir, "button0_idle.png"));
    Bitmap lit = png(new File(dir, "button0_pressed.png"));
    // Half the width is used for both x and y, so the centre of a square image.
    int c = idle.getWidth() / 2;
    // The pressed image differs from the idle one at the centre.
    assertNotEquals(idle.getPixel(c, c), lit.getPixel(c, c));
  }

  @Test
  public void anUnwritableFolderIsLoggedAndTheActivityFinishes() throws IOException {
    File dm = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dm");
    dm.mkdirs();
    // delete only removes an empty folder or a file; the file made next then blocks the dump from
    // making its folder.
    new File(dm, "artdump").delete();
    assertTrue(new File(dm, "artdump").createNewFile()); // a file where the folder should be
    ShadowLog.clear();
    assertTrue(dump().isFinishing());
    // The logged message starts with the exception's class name.
    assertTrue(ShadowLog.getLogsForTag("dm").stream()
        .anyMatch(l -> l.msg.startsWith("art dump: java.io.IOException")));
  }

  private static DmActivity dump() {
    Intent i = new Intent(RuntimeEnvironment.getApplication(), DmActivity.class)
        .putExtra("dmArtDump", true);
    // create() alone is enough: the dump runs and finishes the activity there.
    return Robolectric.buildActivity(DmActivity.class, i).create().get();
  }

  @Test
  public void twoFingersGoToTheEngineAsOneTouchAndLiftAsCountZero() {
    DmActivity a = StartApp.start().get();
    String[] labels = new String[15];
    Arrays.fill(labels, "b");
    // The overlay is given 15 button labels and 5 more strings.
    TouchOverlay o = new TouchOverlay(a, labels, new String[] {"1", "2", "3", "4", "5"});
    o.setInputEnabled(true);
    o.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
    // The pointer index 1 sits in the bits shifted left by 8, so this second pointer goes down and
    // later comes up.
    o.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2));
    o.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), 2));
    o.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1));
    List<String> log = StartApp.engineLog();
    assertTrue(log.toString(),
        log.contains("nativeTouch count=2 id=0 x=10.00 y=20.00 id=1 x=30.00 y=40.00"));
    // The final up is sent as a touch with no pointers.
    assertEquals("nativeTouch count=0", log.get(log.size() - 1));
  }

  private static Bitmap png(File f) throws IOException {
    byte[] b = Files.readAllBytes(f.toPath());
    // A copy goes under target so the image can be looked at by hand.
    Files.write(new File("target", f.getName()).toPath(), b); // to look at
    return BitmapFactory.decodeByteArray(b, 0, b.length);
  }

  private static MotionEvent touch(int action, int n) {
    PointerProperties[] p = new PointerProperties[n];
    PointerCoords[] c = new PointerCoords[n];
    for (int i = 0; i < n; i++) {
      p[i] = new PointerProperties();
      p[i].id = i;
      c[i] = new PointerCoords();
      c[i].x = 10 + 20 * i;
      c[i].y = 20 + 20 * i;
    }
    // Times, metaState, buttons, flags, device id and source are all 0, with precision 1.
    return MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
  }
}
