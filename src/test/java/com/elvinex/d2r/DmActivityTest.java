/*
 * Tests DmActivity's start and the calls the engine makes into it. Covered are the engine start
 * with the data folder, the start error without it, the boot failure screen, the engine's text
 * input, the frame cap with its game state and the driver fallback restart. fromTheEngine calls a
 * private static method on a thread of its own and then idles the app so that what it posts runs.
 * Per-process statics (bootFailure, and the PaceVote and GameStateHint instances) are reset by
 * reflection so that later tests start clean.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.GameState;
import android.app.IGameManagerService;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.system.Os;
import android.view.Display;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class DmActivityTest {
  @Test
  public void startsTheEngineWithTheDataFolderAndBuildsPadAndMenu() {
    DmActivity a = StartApp.start().get();
    // The source is the data folder under StartApp's Download; the nativeStart line must carry it
    // and end with a result of 0.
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
    // device(false) leaves out the data folder, so the start error screen is the content's first
    // child.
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
    // bootFailure is static; the finally block clears it.
    Field code = DmActivity.class.getDeclaredField("bootFailure");
    code.setAccessible(true);
    try {
      // Failure code -1 must show the stopped screen.
      fromTheEngine("showNativeFailure", new Class<?>[] {int.class}, -1);
      TextView t = (TextView) ((android.view.ViewGroup) a.findViewById(android.R.id.content))
          .getChildAt(0);
      assertTrue(t.getText().toString(),
          t.getText().toString().startsWith(a.getString(R.string.dmAndroidHostStopped)));
      // Back must finish the activity without opening the menu.
      a.onBackPressed();
      assertTrue(a.isFinishing());
      assertFalse(a.frontMenu().isOpen());
    } finally {
      code.setInt(null, 0); // the failure is final for the process; the next test starts anew
      // The report is written into this test's Download, not the next one's.
      for (Thread t : Thread.getAllStackTraces().keySet()) {
        // Joining the crash-log thread keeps its report from landing in the next test's folder.
        if (t.getName().equals("dm-crashlog")) t.join();
      }
    }
  }

  /** Calls a static method of DmActivity on a thread of its own, as the engine does. */
  static void fromTheEngine(String name, Class<?>[] types, Object... args) throws Exception {
    Method m = DmActivity.class.getDeclaredMethod(name, types);
    m.setAccessible(true);
    Thread engine = new Thread(() -> {
      try {
        m.invoke(null, args);
      } catch (ReflectiveOperationException e) {
        // Reflection failures are wrapped in an AssertionError on the engine thread.
        throw new AssertionError(e);
      }
    });
    engine.start();
    // Joining first and then idling runs what the call posted to the main thread before the caller
    // checks.
    engine.join();
    StartApp.idle();
  }

  @Test
  public void theEnginesTextInputAnswersOkOrCancel() throws Exception {
    DmActivity a = StartApp.start().get();
    Class<?>[] types = {long.class, String.class, String.class, String.class, String.class,
        int.class, int.class, int.class};
    // The id, 7, is the one the answer carries back in nativeTextResult.
    fromTheEngine("showNativeInput", types, 7L, "", "", "", "", 16, 1, -1); // a name
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    EditText input = StartApp.find(d.getWindow().getDecorView(), EditText.class).get(0);
    // A single letter is too short: the field shows the error and OK is disabled.
    input.setText("L");
    assertEquals(a.getString(R.string.dmNameTooShort), String.valueOf(input.getError()));
    assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    input.setText("Mira");
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    StartApp.idle();
    // OK answers ok=true with the typed text; Cancel on a second dialog answers ok=false for id 8.
    assertTrue(StartApp.engineSaid("nativeTextResult id=7 ok=true text=Mira"));
    fromTheEngine("showNativeInput", types, 8L, "", "", "", "", 16, 1, -1);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    StartApp.idle();
    assertTrue(StartApp.engineSaid("nativeTextResult id=8 ok=false"));
  }

  @Test
  public void theFrameCapPicksTheDisplayModeAndTheStateIsPublishedWhileInFront()
      throws Exception {
    // The device's part: a 120 Hz display with a 60 Hz mode, and a GameManager service.
    Display d = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
        .getDisplay(0);
    int w = d.getMode().getPhysicalWidth();
    int h = d.getMode().getPhysicalHeight();
    // Two modes of the same size, id 0 at 120 Hz and id 1 at 60 Hz.
    ShadowDisplayManager.setSupportedModes(0, new Display.Mode(0, w, h, 120f),
        new Display.Mode(1, w, h, 60f));
    List<String> states = new ArrayList<>();
    // The game service is faked to record each state's loading flag and mode.
    ShadowServiceManager.addBinderService("game", IGameManagerService.class,
        new IGameManagerService.Default() {
          @Override public void setGameState(String pkg, GameState s, int user) {
            states.add(s.isLoading() + " " + s.getMode());
          }
        });
    // Each is one per process, and an earlier test's activity, never destroyed, holds it.
    for (Class<?> c : new Class<?>[] {PaceVote.class, GameStateHint.class}) {
      // Both instances are cleared so this launch creates its own.
      Field f = c.getDeclaredField("instance");
      f.setAccessible(true);
      f.set(null, null);
    }
    StartApp.device(true);
    // commit stores the cap of 60 before the launch reads it.
    RuntimeEnvironment.getApplication().getSharedPreferences("doom_graphics", 0).edit()
        .putInt("fps_limit", 60).commit();
    ActivityController<DmActivity> c = StartApp.launch();
    WindowManager.LayoutParams lp = c.get().getWindow().getAttributes();
    // The vote over the two rates gives 60, so the window asks for mode id 1.
    assertTrue(StartApp.engineSaid("nativeVote rates=2 -> 60.00"));
    assertEquals(1, lp.preferredDisplayModeId);
    // One state is published on start: not loading, mode 2.
    assertEquals(List.of("false 2"), states); // playing, interruptible
    c.pause();
    // After pausing and 2 s of idling, the mode request is back to 0 and no new state is sent;
    // resuming restores mode 1 and sends one more state.
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertEquals(0, lp.preferredDisplayModeId);
    assertEquals(1, states.size());
    c.resume();
    StartApp.idle();
    assertEquals(1, lp.preferredDisplayModeId);
    assertEquals(2, states.size());
  }

  @Test
  @SuppressWarnings("removal")
  public void aDriverFallbackRestartsInANewProcess() throws Exception {
    // A fixed pid, so the restart intent's pid extra can be checked.
    ShadowProcess.setPid(4242001);
    DmActivity a = StartApp.start().get();
    // On a kgsl device the app hands the engine a package; this machine has no kgsl.
    Os.setenv("DM_VK_DRIVER", "turnip", true);
    Field code = DmActivity.class.getDeclaredField("bootFailure");
    code.setAccessible(true);
    try {
      // Failure code -6 with a driver package set must start DmRestart, carrying the old pid.
      fromTheEngine("showNativeFailure", new Class<?>[] {int.class}, -6);
      Intent restart = shadowOf(a).getNextStartedActivity();
      assertEquals(DmRestart.class.getName(), restart.getComponent().getClassName());
      assertEquals(4242001, restart.getIntExtra("pid", 0));
      // DmRestart runs under a pid of its own, so the kill of the old pid can be told apart.
      ShadowProcess.setPid(4242002); // DmRestart's own process
      // Allows every permission but turns an exit into an exception, so the test can catch
      // DmRestart's exit and check its status.
      System.setSecurityManager(new SecurityManager() {
        @Override public void checkPermission(Permission p) {}
        @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
      });
      ActivityController<DmRestart> r = Robolectric.buildActivity(DmRestart.class, restart);
      try {
        // Creating DmRestart must exit with status 0.
        r.create();
        fail("no exit");
      } catch (SecurityException e) {
        assertEquals("exit 0", e.getMessage());
      } finally {
        System.setSecurityManager(null);
      }
      // Before exiting it must kill the old pid and start DmActivity in a new task.
      assertTrue(ShadowProcess.wasKilled(4242001));
      Intent again = shadowOf(r.get()).getNextStartedActivity();
      assertEquals(DmActivity.class.getName(), again.getComponent().getClassName());
      assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    } finally {
      // Clears the failure and the driver variable for later tests.
      code.setInt(null, 0);
      Os.unsetenv("DM_VK_DRIVER");
    }
  }
}
