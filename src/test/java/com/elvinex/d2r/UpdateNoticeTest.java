package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class UpdateNoticeTest {
  private HttpServer server;
  /**
   * Volatile because the server's handler thread reads it while a test thread may replace it.
   */
  private volatile String release;

  @Before
  public void serve() throws Exception {
    release = new String(Files.readAllBytes(Paths.get("stubs/server/www/release.json")),
        StandardCharsets.UTF_8);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18731), 0);
    server.createContext("/repos/", x -> {
      byte[] b = release.getBytes(StandardCharsets.UTF_8);
      // The length is the UTF-8 byte count, not the character count, so multi-byte text still
      // matches the body.
      x.sendResponseHeaders(200, b.length);
      try (OutputStream o = x.getResponseBody()) {
        o.write(b);
      }
    });
    server.start();
  }

  @After
  public void stop() {
    // Guards against the second test, which stops the server itself and sets the field to null.
    if (server != null) server.stop(0);
  }

  /** Runs the looper (and its clock) until the condition holds, at most 15 s of looper time. */
  private static boolean until(BooleanSupplier ok) throws InterruptedException {
    for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      // The real sleep gives the server and background threads time to progress between looper
      // steps.
      Thread.sleep(20);
    }
    // Checked once more so a condition that became true on the last step still counts.
    return ok.getAsBoolean();
  }

  private static AlertDialog shownTitled(String title) {
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    // Yields null unless the latest dialog is showing with exactly this title, so it serves both
    // as a wait condition and as a "nothing shown" check.
    return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString()) ? d : null;
  }

  @Test
  public void aNewerReleaseIsShownAfterTheStartHoldsTheGameAndCloseKeepsItAway() throws Exception {
    // The window focus a device gives the started game (canShowNotice asks for it).
    DmActivity a = StartApp.start().windowFocusChanged(true).get();
    String title = a.getString(R.string.upd_title);
    assertTrue(until(() -> shownTitled(title) != null));
    AlertDialog d = shownTitled(title);
    assertTrue(shadowOf(d).getMessage().toString().startsWith(
        a.getString(R.string.upd_message, "0.2.27", "0.2.26")));
    assertTrue(StartApp.engineLog().toString(), StartApp.engineSaid("nativeHold on"));
    d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    StartApp.idle();
    List<String> log = StartApp.engineLog();
    // Closing the notice must make releasing the hold the engine's last call.
    assertEquals("nativeHold off", log.get(log.size() - 1));

    // Another start a day later checks again, and the closed release stays away.
    a.getSharedPreferences("front", 0).edit().remove("upd_last_check").commit();
    // Clears the first run's dialogs so only a dialog from the second launch can match.
    ShadowAlertDialog.reset();
    DmActivity b = StartApp.launch().windowFocusChanged(true).get();
    // The stored check time shows the second check has run; the sleep and idle then let any dialog
    // it would post appear.
    assertTrue(until(() -> b.getSharedPreferences("front", 0).contains("upd_last_check")));
    Thread.sleep(200);
    StartApp.idle();
    assertEquals(null, shownTitled(title));
  }

  @Test
  public void checkNowSaysLatestForTheSameVersionAndOfflineWithoutTheServer() throws Exception {
    // Serving the running version makes the check report "latest".
    release = release.replace("0.2.27", "0.2.26");
    DmActivity a = StartApp.start().get();
    checkNowSays(a, a.getString(R.string.upd_latest));
    // With nothing listening on the port, the check fails as offline; null keeps stop() from
    // stopping it again.
    server.stop(0);
    server = null;
    checkNowSays(a, a.getString(R.string.upd_failed, a.getString(R.string.upd_err_offline)));
  }

  /** The pause menu's Updates → Check now, until the dialog says want. */
  private static void checkNowSays(DmActivity a, String want) throws Exception {
    a.checkUpdates();
    AlertDialog d = shownTitled(a.getString(R.string.upd_heading));
    // The positive button is "Check now"; the result then appears as a TextView somewhere in the
    // dialog's view tree.
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(want, until(() -> StartApp.find(d.getWindow().getDecorView(), TextView.class)
        .stream().anyMatch(t -> want.equals(t.getText().toString()))));
  }
}
