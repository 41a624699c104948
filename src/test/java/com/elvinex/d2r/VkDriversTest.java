/*
 * Tests driver packages: adding picked zip files through settings, downloading them from a local
 * HTTP server with a sha256 check, and the order of driver lines in the engine log. Picked zips
 * are built in memory by zip(), holding an empty libx.so entry and a meta.json with the given
 * text, and are delivered through the content resolver as a multi-item picker result. Downloads go
 * through download(), which clicks the manager's neutral button, selects the first offered name
 * and returns the toast that follows. await() polls with real sleeps and StartApp.idle() because
 * the network work runs off the main thread. texts() concatenates all TextView text under a view
 * to match the lists shown.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class VkDriversTest {
  @Test
  public void pickedZipsShowInTheSettingsDriverListWithWhyTheyAreHidden() throws Exception {
    DmActivity a = StartApp.start().get();
    a.showD3Settings();
    AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
    // Opens the driver manager from the settings dialog's "Manage drivers…" button; its positive
    // button then starts the picker.
    for (Button b : StartApp.find(settings.getWindow().getDecorView(), Button.class)) {
      if ("Manage drivers…".contentEquals(b.getText())) b.performClick();
    }
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
    // The picker must be started for a result with this request code, which the result delivery
    // below reuses.
    assertEquals(4712, pick.requestCode);
    Uri plain = Uri.parse("content://docs/picked.zip");
    Uri other = Uri.parse("content://docs/other-gpu.zip");
    shadowOf(a.getContentResolver()).registerInputStream(plain, zip("{\"name\":\"Picked\"}"));
    shadowOf(a.getContentResolver()).registerInputStream(other,
        zip("{\"name\":\"Other\",\"gpu\":\"^Model 9999$\"}"));
    // Two URIs in one ClipData stand for a multi-selection; both must be read and reported.
    ClipData c = ClipData.newRawUri("", plain);
    c.addItem(new ClipData.Item(other));
    Intent picked = new Intent();
    picked.setClipData(c);
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, picked);
    StartApp.idle();
    // Each added package shows its meta name and, in parentheses, the file name without .zip.
    assertEquals("Added: Picked (picked)\nAdded: Other (other-gpu)",
        ShadowToast.getTextOfLatestToast());
    // The still-open settings dialog must now list both packages as hidden, each with its reason.
    String t = texts(settings.getWindow().getDecorView());
    assertTrue(t, t.contains("Hidden (cannot run on this phone")
        && t.contains("- Picked (picked): no kgsl GPU, which the packages are built for")
        && t.contains("- Other (other-gpu): built for another GPU"));
  }

  @Test
  public void downloadInstallsAPackageAndRefusesAWrongSha256() throws Exception {
    DmActivity a = StartApp.start().get();
    // A one-element array so the handler lambda sees later changes; null means manifest.json is
    // served from disk like every other path.
    String[] manifest = {null};
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 18731), 0);
    s.createContext("/", x -> {
      String p = x.getRequestURI().getPath();
      byte[] b = manifest[0] != null && p.endsWith("/manifest.json") ? manifest[0].getBytes()
          : Files.readAllBytes(Paths.get("stubs/server/www" + p));
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      // Closing the exchange ends the response so the client sees a complete body.
      x.close();
    });
    s.start();
    try {
      // Counts calls of the refresh callback, which must run once per successful install.
      int[] refreshed = {0};
      new DriverManager(a.vkDrivers(), () -> refreshed[0]++).show();
      AlertDialog mgr = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("Installed: Placeholder driver (placeholder)", download(mgr, "placeholder"));
      File d = new File(a.getFilesDir(), "drivers/placeholder");
      // A downloaded package is marked by the DRIVER_FROM_NET file and an origin of "manifest".
      assertTrue(new File(d, DmActivity.DRIVER_FROM_NET).isFile());
      assertEquals("manifest", VkDrivers.readOrigin(d)[0]);
      assertTrue(texts(mgr.getWindow().getDecorView()).contains("Placeholder driver (placeholder)"
          + " — no kgsl GPU"));
      assertEquals(1, refreshed[0]);
      // Points at the same zip but with a digest that cannot match, so installing it must be
      // refused.
      manifest[0] = "{\"packages\":[{\"name\":\"bad\",\"url\":\"placeholder.zip\","
          + "\"sha256\":\"00\"}]}";
      assertEquals("bad: sha256 does not match, the package is refused", download(mgr, "bad"));
      // A refused package must leave no directory behind.
      assertFalse(new File(a.getFilesDir(), "drivers/bad").exists());
    } finally {
      // Stopped in finally so the port is free for other tests that bind it.
      s.stop(0);
    }
  }

  @Test
  public void theEngineDriverLineIsLoggedBeforeTheUpdateCheck() {
    DmActivity a = StartApp.start().get();
    List<String> log = StartApp.engineLog();
    String line = "nativeLog line=driver: chosen=system running=system";
    assertTrue(log.toString(), log.indexOf("nativeDriverStatus -> system") >= 0
        && log.indexOf(line) > log.indexOf("nativeDriverStatus -> system"));
    int[] at = {-1};
    // Records where the driver line is when the callback runs.
    a.vkDrivers().gameStarted(new View(a), () -> at[0] = StartApp.engineLog().lastIndexOf(line));
    // Equal to the final last index only if the driver line was the newest entry at the callback
    // and nothing was logged after it.
    assertEquals(StartApp.engineLog().size() - 1, at[0]);
  }

  // Clicks Download, picks name from the offered list and returns the toast that follows.
  private static String download(AlertDialog mgr, String name) throws InterruptedException {
    // Toast count and latest dialog are taken first so the waits below can detect new ones.
    int toasts = ShadowToast.shownToastCount();
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    mgr.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
    AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
    // The offered list must have this name first; only item 0 is ever clicked.
    assertEquals(name, list.getListView().getAdapter().getItem(0));
    shadowOf(list).clickOnItem(0);
    await(() -> ShadowToast.shownToastCount() > toasts);
    return ShadowToast.getTextOfLatestToast();
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    // At most 500 rounds of 20 ms, about 10 s; it returns silently on timeout and callers assert
    // afterwards.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      StartApp.idle();
    }
  }

  private static ByteArrayInputStream zip(String meta) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // Closing the stream before toByteArray writes the zip's central directory; without it the
    // archive cannot be read.
    try (ZipOutputStream z = new ZipOutputStream(b)) {
      z.putNextEntry(new ZipEntry("libx.so"));
      z.putNextEntry(new ZipEntry("meta.json"));
      z.write(meta.getBytes());
    }
    return new ByteArrayInputStream(b.toByteArray());
  }

  private static String texts(View root) {
    StringBuilder b = new StringBuilder();
    // Buttons are TextViews too, so their labels are included, one per line.
    for (TextView t : StartApp.find(root, TextView.class)) b.append(t.getText()).append('\n');
    return b.toString();
  }
}
