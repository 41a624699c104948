package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.system.Os;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class FrontMenuTest {
  private DmActivity a;
  private FrontMenu m;

  @Before
  public void start() {
    a = StartApp.start().get();
    m = a.frontMenu();
  }

  /**
   * Searches the whole decor tree and returns the first Button whose text equals label; it is
   * static so SaveTransferTest can reuse it, and it throws so that a missing row fails the test
   * with its label.
   */
  static Button row(DmActivity a, String label) {
    for (Button b : StartApp.find(a.getWindow().getDecorView(), Button.class)) {
      if (b.getText().toString().equals(label)) return b;
    }
    throw new AssertionError("no row " + label);
  }

  /**
   * Down then up, then the main looper is idled so work posted by the key runs before the caller
   * asserts.
   */
  private void key(int code) {
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    StartApp.idle();
  }

  @Test
  public void holdsTheGameWhileOpenAndComesBackAfterTheEditor() {
    m.open();
    assertTrue(m.isOpen());
    assertTrue(StartApp.engineSaid("nativeHold on"));
    // Cleared so the "nativeHold off" line can only come from the back press.
    ShadowLog.clear();
    a.onBackPressed();
    assertFalse(m.isOpen());
    assertTrue(StartApp.engineSaid("nativeHold off"));
    // Reopens the menu after the back press closed it.
    m.back();
    assertTrue(m.isOpen());
    // Opening the layout editor sets the menu aside; endEdit(true) below must bring it back.
    row(a, "Edit layout").performClick();
    FrontMenu.Pad pad = StartApp.find(a.getWindow().getDecorView(), D3PadView.class).get(0);
    assertFalse(m.isOpen());
    assertTrue(pad.editing());
    pad.endEdit(true);
    assertTrue(m.isOpen());
  }

  /** Whether the engine's last hold was on. */
  private static boolean held() {
    // engineLog builds a new list on each call, so removeIf leaves the logged lines alone; with no
    // hold line at all, get(-1) throws.
    List<String> log = StartApp.engineLog();
    log.removeIf(l -> !l.startsWith("nativeHold "));
    return log.get(log.size() - 1).equals("nativeHold on");
  }

  @Test
  public void texturesAndTheSettingsEditorRunWithTheMenuAside() throws Exception {
    m.open();
    row(a, a.texturesLabel()).performClick();
    assertFalse(m.isOpen());
    assertTrue(held());
    row(a, "Cancel").performClick(); // the overlay's
    for (int i = 0; i < 20; i++) { // the conversion's thread sees the cancel
      Thread.sleep(50);
      // Each round moves the looper a whole second on.
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
    // After the cancel, the engine is no longer held and the menu stays closed.
    assertFalse(held() || m.isOpen());
    m.open();
    row(a, "Settings").performClick();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    for (Button b : StartApp.find(d.getWindow().getDecorView(), Button.class)) {
      // Clicks the settings dialog's button labelled with the d3_edit string, which starts pad
      // editing.
      if (b.getText().toString().equals(a.getString(R.string.d3_edit))) b.performClick();
    }
    FrontMenu.Pad pad = StartApp.find(a.getWindow().getDecorView(), D3PadView.class).get(0);
    assertTrue(pad.editing());
    assertFalse(m.isOpen());
    pad.endEdit(true);
    assertTrue(m.isOpen());
  }

  @Test
  public void aModeSavedBeforeTheStartIsTheEnginesMode() {
    // Written before the relaunch, which keeps the same prefs.
    a.getSharedPreferences("doom_graphics", 0).edit().putBoolean("handheld", true).commit();
    a = StartApp.launch().get(); // the next start
    a.frontMenu().open();
    // row throws if no row carries exactly this label, so this line alone checks the label.
    row(a, "Mode: handheld");
    assertTrue(StartApp.engineSaid("nativeOpmode -> 0"));
  }

  /** Opens a menu row's dialog, clicks its views that match, and saves. */
  private void saveDialog(String menuRow, java.util.function.Predicate<CompoundButton> click) {
    m.open();
    row(a, menuRow).performClick();
    StartApp.idle();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    // Only the compound buttons that the predicate accepts are clicked, each once, in tree order.
    for (CompoundButton b : StartApp.find(d.getWindow().getDecorView(), CompoundButton.class)) {
      if (click.test(b)) b.performClick();
    }
    // The positive button saves the dialog; idle lets what it posts run.
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    StartApp.idle();
  }

  @Test
  public void settingsSaveTellsTheEngineNowOrAtTheNextStart() {
    saveDialog("Settings", b -> b.getId() == 8500 || b.getId() == 8002); // 30 fps, wide
    // The fps limit is stored at once and also sent to the engine as a cap.
    assertEquals(30, a.getSharedPreferences("doom_graphics", 0).getInt("fps_limit", -1));
    assertTrue(StartApp.engineSaid("nativeSetCap hz=30"));
    a = StartApp.launch().get(); // the next start
    // The wide flag and the rate reach the engine only through the environment set at the next
    // start; Os.getenv reads the process environment here.
    assertEquals("1", Os.getenv("DM_D3_WIDE"));
    assertEquals("30", Os.getenv("DM_PRESENT_MAX_HZ"));
  }

  @Test
  public void theModsSavedGoToTheNextStart() {
    String goblins = a.getString(R.string.d3_buff_goblins);
    String bags = a.getString(R.string.d3_buff_bags);
    // Ticks just the two mods whose text matches the goblins and bags strings.
    saveDialog("Mods", b -> b.getText().toString().equals(goblins)
        || b.getText().toString().equals(bags));
    a = StartApp.launch().get();
    m = a.frontMenu();
    // The saved mods are joined with commas, in this order.
    assertEquals("goblins,bags", Os.getenv("DM_D3_BUFFS"));
    // Clicking each ticked CheckBox clears every mod.
    saveDialog("Mods", b -> b instanceof CheckBox && ((CheckBox) b).isChecked());
    a = StartApp.launch().get();
    // With no mod saved, the variable is unset rather than empty.
    assertNull(Os.getenv("DM_D3_BUFFS"));
  }

  @Test
  public void confirmFollowsTheFaceButtonLayout() {
    for (boolean byLetter : new boolean[] {true, false}) {
      // The static layout flag on PauseMenu also decides which face button confirms in this menu.
      PauseMenu.byLetter = byLetter;
      int confirm = byLetter ? KeyEvent.KEYCODE_BUTTON_A : KeyEvent.KEYCODE_BUTTON_B;
      m.open();
      // A hat push down moves from Resume to Settings.
      MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
      MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
      pc.setAxisValue(MotionEvent.AXIS_HAT_Y, 1f);
      // One joystick pointer with HAT_Y at 1 moves the focus down one row.
      a.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
          new MotionEvent.PointerProperties[] {pp}, new MotionEvent.PointerCoords[] {pc},
          0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
      key(confirm);
      AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
      // Confirm opened the focused row's dialog, and the menu stays open under it.
      assertTrue(d.isShowing() && m.isOpen());
      d.dismiss();
      // A + B - confirm gives the other of the two buttons; for example confirm=A gives B, and
      // that button closes the menu.
      key(KeyEvent.KEYCODE_BUTTON_A + KeyEvent.KEYCODE_BUTTON_B - confirm);
      assertFalse(m.isOpen());
    }
  }

  @Test
  public void aSliderWritesThePadsPref() {
    m.open();
    // A progress of 45 is not stored raw: the pref reads 50.
    StartApp.find(a.getWindow().getDecorView(), SeekBar.class).get(0).setProgress(45);
    assertEquals(50, a.getSharedPreferences("doom_controls", 0).getInt("d3_opacity", -1));
  }

  @Test
  @SuppressWarnings("removal")
  public void quitEndsTheGame() {
    m.open();
    // Allows every permission but turns System.exit into an exception, so Quit's exit can be seen
    // without ending the test JVM.
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkPermission(Permission p) {}
      @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    });
    try {
      row(a, "Quit").performClick();
      fail("no exit");
    } catch (SecurityException e) {
      // The game exits with status 0.
      assertEquals("exit 0", e.getMessage());
    } finally {
      // Runs even when the assertion fails, so later tests run with no manager installed.
      System.setSecurityManager(null);
    }
    // Quit also tells the engine to quit.
    assertTrue(StartApp.engineSaid("nativeQuit"));
  }
}
