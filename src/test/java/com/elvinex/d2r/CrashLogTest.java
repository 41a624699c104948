/*
 * Tests the report left after a run that did not end normally. Each test first seeds what a last
 * run would leave under files/dm: a session marker, and sometimes a logcat tail. It then starts
 * the app through StartApp and checks three things: the file CrashLog.report points at, the latest
 * toast, and the lines the engine logged. An unfinished "fg" marker gives one report holding the
 * log's tail, a "bg" marker gives only a log line, and an "end" marker gives nothing.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class CrashLogTest {
  private final Context app = RuntimeEnvironment.getApplication();

  /** Leaves what a last run left and makes the next start a new process's. */
  private void lastRun(String name, String text) throws Exception {
    File f = new File(app.getFilesDir(), "dm/" + name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes());
    // crashHandlerInstalled is static and so outlives a test's activity in this JVM; clearing it
    // makes the next start handle the seeded files as a new process would.
    Field h = DmActivity.class.getDeclaredField("crashHandlerInstalled");
    h.setAccessible(true);
    h.set(null, false);
  }

  private static boolean until(BooleanSupplier ok) throws InterruptedException {
    // Up to 60 checks 50 ms apart, about 3 s, idling the app between them; the final check is
    // returned so a late success still passes.
    for (int i = 0; i < 60 && !ok.getAsBoolean(); i++) {
      Thread.sleep(50);
      StartApp.idle();
    }
    return ok.getAsBoolean();
  }

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()));
  }

  @Test
  public void aForegroundDeathIsReportedOnceWithTheLogTail() throws Exception {
    // Over 70000 characters, so the first line falls outside the tail the report keeps while the
    // last line stays in it.
    lastRun("logcat.txt", "FIRST\n" + "x".repeat(70000) + "\nLAST LINE\n");
    lastRun("session", "fg 2024-01-01 10:00:00");
    ActivityController<DmActivity> c = StartApp.start();
    File report = CrashLog.report(app);
    // The toast comes after the report is written, so it is polled for; it must name the report's
    // path.
    assertTrue(until(() -> ShadowToast.getTextOfLatestToast() != null));
    assertTrue(ShadowToast.getTextOfLatestToast().contains(report.getAbsolutePath()));
    assertTrue(StartApp.engineSaid("nativeLog line=last run ended in the foreground"));
    String r = read(report);
    assertTrue(r, r.startsWith("last run ended in the foreground without a normal end (fg "));
    assertTrue(r, r.contains(DmActivity.hardwareSummary()) && r.contains(BuildConfig.VERSION_NAME));
    assertTrue(r.endsWith("xx\nLAST LINE\n"));
    assertFalse(r.contains("FIRST"));
    // A normal end is not reported.
    c.get().finish();
    // A normal finish leaves an "end ..." marker in session; seeding it as the last run must make
    // the next launch write no report.
    c.pause().stop().destroy();
    report.delete();
    String end = read(new File(app.getFilesDir(), "dm/session"));
    assertTrue(end, end.startsWith("end "));
    lastRun("session", end);
    StartApp.launch();
    // Gives the app time to write a report it should not write.
    Thread.sleep(400);
    StartApp.idle();
    assertFalse(report.exists());
  }

  @Test
  public void aBackgroundDeathIsOnlyALine() throws Exception {
    // A session still marked "bg" ends in a log line only: no report file and no toast.
    lastRun("session", "bg 2024-01-01 10:00:00");
    StartApp.start();
    assertTrue(StartApp.engineSaid("nativeLog line=last run ended in the background"));
    Thread.sleep(400);
    StartApp.idle();
    assertFalse(CrashLog.report(app).exists());
    assertNull(ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void theStartErrorScreenShowsItsReport() throws Exception {
    // With device(false) the start fails; the error screen, the content's first child, ends with
    // the report's path.
    StartApp.device(false);
    DmActivity a = StartApp.launch().get();
    File report = CrashLog.report(a);
    TextView t = (TextView) ((android.view.ViewGroup) a.findViewById(android.R.id.content))
        .getChildAt(0);
    assertTrue(t.getText().toString().endsWith(report.getAbsolutePath()));
    // The report is written after the screen appears, so its existence is polled for.
    assertTrue(until(report::exists));
    assertTrue(read(report).startsWith("start error: " + a.getString(R.string.d3_start_missing_data)));
  }

  @Test
  public void logsAreMirroredAndDroppedWhenSwitchedOff() throws Exception {
    ActivityController<DmActivity> c = StartApp.start();
    // Pausing and stopping is what leaves logs/engine.log beside the report.
    c.pause().stop();
    File logs = new File(CrashLog.report(app).getParentFile(), "logs");
    assertTrue(until(() -> new File(logs, "engine.log").exists()));
    // commit, not apply, so the switch is stored before the next launch reads it; with d3_logs off
    // and a clean "end" marker that launch deletes the logs folder.
    app.getSharedPreferences("doom_graphics", 0).edit().putBoolean("d3_logs", false).commit();
    lastRun("session", "end");
    StartApp.launch();
    assertFalse(logs.exists());
  }
}
