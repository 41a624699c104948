package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class DmActivityTest {
  @Test
  public void startsTheEngineWithTheDataFolderAndBuildsPadAndMenu() {
    DmActivity a = StartApp.start().get();
    String src = new File(StartApp.downloads(), DmActivity.DATA_DIR).getAbsolutePath();
    assertTrue(StartApp.engineLog().toString(),
        StartApp.engineLog().stream().anyMatch(l -> l.startsWith("nativeStart ")
            && l.contains("source=" + src + " ") && l.endsWith("-> 0")));
    assertTrue(a.ready());
    assertNotNull(a.frontMenu());
    assertFalse(StartApp.find(a.getWindow().getDecorView(), D3PadView.class).isEmpty());
  }

  @Test
  public void aMissingDataFolderShowsTheStartError() {
    StartApp.device(false);
    DmActivity a = StartApp.launch().get();
    assertFalse(a.ready());
    TextView t = (TextView) ((android.view.ViewGroup) a.findViewById(android.R.id.content))
        .getChildAt(0);
    assertTrue(t.getText().toString(),
        t.getText().toString().startsWith(a.getString(R.string.d3_start_missing_data)));
  }

  @Test
  public void backLeavesTheBootFailureScreen() throws Exception {
    DmActivity a = StartApp.start().get();
    java.lang.reflect.Method fail = DmActivity.class.getDeclaredMethod("showNativeFailure", int.class);
    fail.setAccessible(true);
    java.lang.reflect.Field code = DmActivity.class.getDeclaredField("bootFailure");
    code.setAccessible(true);
    try {
      Thread engine = new Thread(() -> {
        try {
          fail.invoke(null, -1);
        } catch (ReflectiveOperationException e) {
          throw new AssertionError(e);
        }
      });
      engine.start();
      engine.join();
      StartApp.idle();
      TextView t = (TextView) ((android.view.ViewGroup) a.findViewById(android.R.id.content))
          .getChildAt(0);
      assertTrue(t.getText().toString(),
          t.getText().toString().startsWith(a.getString(R.string.dmAndroidHostStopped)));
      a.onBackPressed();
      assertTrue(a.isFinishing());
      assertFalse(a.frontMenu().isOpen());
    } finally {
      code.setInt(null, 0); // the failure is final for the process; the next test starts anew
      // The report is written into this test's Download, not the next one's.
      for (Thread t : Thread.getAllStackTraces().keySet()) {
        if (t.getName().equals("dm-crashlog")) t.join();
      }
    }
  }
}
