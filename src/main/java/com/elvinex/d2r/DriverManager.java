/*
 * Builds and runs the driver dialog, which lists each installed package with the reason it cannot
 * run, then the engine's current driver and frame timings. Import zip opens the system file
 * picker; the activity's result comes back through the static picked, which installs the zips and
 * refreshes the open dialog through the static open field. Download fetches the manifest on a
 * worker thread, offers the packages not installed, then fetch downloads, checks and installs the
 * chosen one. Both paths end in changed, which rebuilds the list and runs the refresh callback
 * given to the constructor.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The driver manager dialog: the installed packages and why one cannot run, the engine's driver
 * line and frame stats, and Import zip, Download and Close.
 */
final class DriverManager {
  /**
   * The dialog now on screen, so the static picked can refresh it; null while none is showing.
   */
  private static DriverManager open;
  private final VkDrivers drivers;
  private final GearHost host;
  private final Runnable refresh;
  private LinearLayout box;
  private AlertDialog dlg;

  DriverManager(VkDrivers drivers, Runnable refresh) {
    this.drivers = drivers;
    this.host = drivers.host;
    this.refresh = refresh;
  }

  void show() {
    Activity a = host.activity();
    box = new LinearLayout(a);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(48, 24, 48, 0);
    list();
    ScrollView sv = new ScrollView(a);
    sv.addView(box);
    // The buttons get null listeners here and real ones after show, so a click on Import or
    // Download does not dismiss the dialog.
    dlg = new AlertDialog.Builder(a)
        .setTitle(Ui.t(a, "Драйверы", "Drivers"))
        .setView(sv)
        .setPositiveButton(Ui.t(a, "Импорт zip", "Import zip"), null)
        .setNeutralButton(Ui.t(a, "Скачать", "Download"), null)
        .setNegativeButton(Ui.t(a, "Закрыть", "Close"), null)
        .setOnDismissListener(d -> {
          // Cleared only if no newer dialog has taken the field since this one opened.
          if (open == this) open = null;
          host.immersive();
        })
        .show();
    open = this;
    // Import and Download keep the dialog open.
    dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> host.activity()
        .startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, host.driverMultiPick()),
            host.driverZipRequest()));
    // Download runs its network work on its own thread, so the click returns at once.
    dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> download());
  }

  // Fills the dialog: one line a package, then the engine's driver line and frame stats.
  private void list() {
    Activity a = host.activity();
    box.removeAllViews();
    String[] names = drivers.packages();
    if (names.length == 0) line(Ui.t(a, "Пакетов нет", "No packages installed"));
    for (String n : names) {
      String why = drivers.problem(n);
      line(drivers.label(n) + (why == null ? "" : " — " + drivers.reasonText(why)));
    }
    // Engine status is asked for only once the game has started; an empty package name drops the
    // label part, and an empty reason drops the bracket.
    String[] st = host.started() ? drivers.status() : null;
    if (st != null) {
      line(Ui.t(a, "Драйвер движка: ", "Engine driver: ")
          + (st[0].isEmpty() ? "" : drivers.label(st[0]) + " → ")
          + ("system".equals(st[1]) ? GearText.s(a, "gear_driver_system_short") : st[1])
          + (st[2].isEmpty() ? "" : " (" + drivers.reasonText(st[2]) + ")"));
    }
    // A negative GPU time means none was measured: {59.6, 16.8, 33.2, -1} shows "60 fps, 16.8 ms
    // (max 33.2 ms)".
    float[] f = host.started() ? host.frameStats() : null;
    if (f != null) {
      line(String.format(Locale.ROOT, "%.0f fps, %.1f ms (max %.1f ms)", f[0], f[1], f[2])
          + (f[3] >= 0 ? String.format(Locale.ROOT, ", GPU %.1f ms", f[3]) : ""));
    }
  }

  private void line(String s) {
    TextView t = new TextView(host.activity());
    t.setText(s);
    box.addView(t);
  }

  // Shows a change: the dialog's list and the refresh it was given.
  private void changed() {
    // The list is rebuilt only while the dialog shows, but the refresh callback runs either way.
    if (dlg.isShowing()) list();
    refresh.run();
  }

  // Fetches the manifest, keeps it as files/drivers/manifest.json and offers what is not installed.
  private void download() {
    Activity a = host.activity();
    // A non-empty DM_DRIVER_MANIFEST environment variable takes the place of the host's manifest
    // address.
    String env = System.getenv("DM_DRIVER_MANIFEST");
    String url = env != null && !env.isEmpty() ? env : host.driverManifestUrl();
    File dir = new File(a.getFilesDir(), "drivers");
    new Thread(() -> {
      try {
        // The manifest is read with a 1 MiB limit passed to httpGet.
        byte[] m = DmActivity.httpGet(url, 1 << 20);
        // Parsing comes before the write, so a reply with no "packages" array is never kept as
        // manifest.json and ends in the error toast.
        JSONArray pk = new JSONObject(new String(m, StandardCharsets.UTF_8))
            .getJSONArray("packages");
        dir.mkdirs();
        Files.write(new File(dir, "manifest.json").toPath(), m);
        List<JSONObject> offer = new ArrayList<>();
        for (int i = 0; i < pk.length(); i++) {
          JSONObject o = pk.getJSONObject(i);
          // A listed package is offered only when its folder under files/drivers has no driver
          // library by hasDriverLib.
          if (!DmActivity.hasDriverLib(new File(dir, o.getString("name")))) offer.add(o);
        }
        // Dialogs and toasts are built back on the UI thread.
        a.runOnUiThread(() -> offer(url, offer));
      } catch (Exception e) {
        a.runOnUiThread(() -> toast(a, Ui.t(a, "Список драйверов не загрузился: ",
            "The driver list did not load: ") + e.getMessage()));
      }
    }).start();
  }

  private void offer(String base, List<JSONObject> offer) {
    Activity a = host.activity();
    if (offer.isEmpty()) {
      toast(a, Ui.t(a, "Все пакеты списка уже установлены", "Every listed package is installed"));
      return;
    }
    String[] names = new String[offer.size()];
    // A package with no name is listed as an empty line.
    for (int i = 0; i < names.length; i++) names[i] = offer.get(i).optString("name");
    new AlertDialog.Builder(a)
        .setTitle(Ui.t(a, "Скачать", "Download"))
        .setItems(names, (d, w) -> fetch(base, offer.get(w)))
        .setNegativeButton(Ui.t(a, "Отмена", "Cancel"), null)
        .show();
  }

  // Downloads a package (url relative to the manifest), checks its sha256 and installs it.
  private void fetch(String base, JSONObject o) {
    Activity a = host.activity();
    String name = o.optString("name");
    new Thread(() -> {
      String msg;
      try {
        // The package address is resolved against the manifest's own address, so a relative path
        // lands beside the manifest and an absolute one stands as is.
        String u = new URL(new URL(base), o.getString("url")).toString();
        byte[] z = DmActivity.httpGet(u, 256 << 20);
        // The hash is compared ignoring case; a mismatch throws before anything is unzipped into
        // files/drivers.
        if (!DmActivity.sha256(z).equalsIgnoreCase(o.getString("sha256"))) {
          throw new IOException(Ui.t(a, "sha256 не совпадает, пакет отклонён",
              "sha256 does not match, the package is refused"));
        }
        File out = new File(new File(a.getFilesDir(), "drivers"), name);
        DmActivity.unzipDriver(new ByteArrayInputStream(z), out);
        DmActivity.markDriver(out, DmActivity.DRIVER_FROM_NET);
        VkDrivers.writeOrigin(out, "manifest", u);
        msg = Ui.t(a, "Установлен: ", "Installed: ") + drivers.label(name);
      } catch (Exception e) {
        msg = name + ": " + e.getMessage();
      }
      // A final copy of the message, for the lambda below.
      String said = msg;
      a.runOnUiThread(() -> {
        toast(a, said);
        changed();
      });
    }).start();
  }

  /** Installs the zips picked for request 4712 (data null: none), says so, refreshes the list. */
  static void picked(GearHost host, Intent data) {
    // A cancelled picker gives null data: nothing happens and no toast is shown.
    if (data == null) return;
    Activity a = host.activity();
    List<Uri> uris = new ArrayList<>();
    // Several picks come as ClipData; a single pick may come only as the intent's data.
    ClipData c = data.getClipData();
    if (c != null) {
      for (int i = 0; i < c.getItemCount(); i++) uris.add(c.getItemAt(i).getUri());
    } else if (data.getData() != null) {
      uris.add(data.getData());
    }
    StringBuilder said = new StringBuilder();
    for (Uri u : uris) {
      // A trailing ".zip" is dropped ignoring case: "Turnip.ZIP" becomes the package "Turnip".
      String name = fileName(a, u).replaceFirst("(?i)\\.zip$", "");
      // The copy in the import folder is the package's source, as for the player's own zips.
      File zip = new File(host.driverImportDir(), name + ".zip");
      File out = new File(new File(a.getFilesDir(), "drivers"), name);
      // The zip is copied into the import folder first and unpacked from that copy; if copying or
      // unpacking fails, the copy is deleted.
      try (InputStream in = a.getContentResolver().openInputStream(u)) {
        zip.getParentFile().mkdirs();
        Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try (InputStream z = new FileInputStream(zip)) {
          DmActivity.unzipDriver(z, out);
        }
        DmActivity.markDriver(out, DmActivity.DRIVER_FROM_USER);
        VkDrivers.writeOrigin(out, "import", zip.getPath());
        said.append(Ui.t(a, "Добавлен: ", "Added: ")).append(host.drivers().label(name));
      } catch (IOException e) {
        zip.delete();
        said.append(name).append(": ").append(e.getMessage());
      }
      // One line per picked file; the final trim drops the last newline.
      said.append('\n');
    }
    toast(a, said.toString().trim());
    // With no driver dialog open, neither the list nor the refresh callback is run.
    if (open != null) open.changed();
  }

  // The picked file's name, from its provider or its path.
  private static String fileName(Activity a, Uri u) {
    try (Cursor c = a.getContentResolver()
        .query(u, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      // When the provider gives no display name or the query throws, the last segment of the URI
      // path is used.
      if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
    } catch (RuntimeException ignored) {
    }
    return new File(u.getPath()).getName();
  }

  private static void toast(Activity a, String s) {
    Toast.makeText(a, s, Toast.LENGTH_LONG).show();
  }
}
