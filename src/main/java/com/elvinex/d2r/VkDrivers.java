package com.elvinex.d2r;

import android.app.Activity;
import android.content.res.AssetManager;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Graphics driver packages: folders under files/drivers/&lt;name&gt; holding a .so, which one the
 * engine starts with, and what the engine reports about the one that runs.
 */
final class VkDrivers {
  final GearHost host;

  VkDrivers(GearHost host) {
    this.host = host;
  }

  private DmActivity activity() {
    return (DmActivity) host.activity();
  }

  private File dir() {
    return new File(host.activity().getFilesDir(), "drivers");
  }

  /** Points the engine at the packages, extracts the bundled ones and imports the player's. */
  void prepare() {
    Activity a = host.activity();
    env("DM_NATIVE_LIB_DIR", a.getApplicationInfo().nativeLibraryDir);
    env("DM_DRIVERS_DIR", dir().getAbsolutePath());
    extractBundled(dir());
    DmActivity.importDrivers(host.driverImportDir(), dir());
  }

  /** Copies the bundled packages (assets/drivers/&lt;name&gt;/) missing here and not removed. */
  void extractBundled(File dir) {
    AssetManager am = host.activity().getAssets();
    Set<String> removed =
        host.gamePrefs().getStringSet("driver_removed", Collections.emptySet());
    try {
      String[] names = am.list("drivers");
      for (String n : names == null ? new String[0] : names) {
        File out = new File(dir, n);
        if (removed.contains(n) || DmActivity.hasDriverLib(out)) continue;
        out.mkdirs();
        for (String f : am.list("drivers/" + n)) {
          try (InputStream in = am.open("drivers/" + n + "/" + f)) {
            Files.copy(in, new File(out, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
          }
        }
        writeOrigin(out, "bundled", "assets/drivers/" + n);
      }
    } catch (IOException e) {
      Log.e("dm", "bundled driver packages: " + e);
    }
  }

  /** Sets DM_VK_DRIVER to the package to start with; a package with a problem is not used. */
  void choose() {
    String name = host.forcedDriver();
    if (name == null) name = host.gamePrefs().getString("driver", null);
    if (name == null) name = host.defaultDriver(this);
    String why = name.isEmpty() ? null : problem(name);
    if (why != null) {
      host.crumb("driver: " + name + " not used (" + why + ": " + reasonText(why)
          + "), the system driver runs");
      name = "";
    }
    env("DM_VK_DRIVER", name.isEmpty() ? null : name);
  }

  /** The installed package names. */
  String[] packages() {
    return activity().driverPackages();
  }

  /** Null when the package can run here, else a reason code for {@link #reasonText}. */
  String problem(String name) {
    if (!DmActivity.hasDriverLib(new File(dir(), name))) return "missing";
    String re = gpuPattern(name);
    if (!re.isEmpty() && !Pattern.compile(re).matcher(DmActivity.gpuModel()).find()) return "gpu";
    return DmActivity.kgsl() ? null : "no_kgsl";
  }

  // The "gpu" pattern of the package's meta.json, else of its manifest entry, else "".
  private String gpuPattern(String name) {
    try {
      String re = new JSONObject(DmActivity.readSmall(new File(new File(dir(), name), "meta.json")))
          .optString("gpu", "");
      if (!re.isEmpty()) return re;
    } catch (Exception ignored) {
    }
    try {
      JSONArray pk = new JSONObject(DmActivity.readSmall(new File(dir(), "manifest.json")))
          .getJSONArray("packages");
      for (int i = 0; i < pk.length(); i++) {
        JSONObject o = pk.getJSONObject(i);
        if (name.equals(o.optString("name"))) return o.optString("gpu", "");
      }
    } catch (Exception ignored) {
    }
    return "";
  }

  /** The label of a package: the name in its meta.json, else its folder name. */
  String label(String name) {
    return activity().driverLabel(name);
  }

  /** A reason code of {@link #problem} or of the engine's status, in words. */
  String reasonText(String why) {
    Activity a = host.activity();
    switch (why) {
      case "missing":
        return Ui.t(a, "пакет не установлен", "the package is not installed");
      case "gpu":
        return Ui.t(a, "собран для другого GPU", "built for another GPU");
      case "no_kgsl":
        return Ui.t(a, "нет GPU с kgsl, а пакеты собраны для него",
            "no kgsl GPU, which the packages are built for");
      case "":
        return Ui.t(a, "драйвер не запустился", "the driver did not start");
      default:
        return Ui.t(a, "движок: ", "engine: ") + why;
    }
  }

  /** The engine's driver status: chosen package, running driver, reason[, detail]; or null. */
  String[] status() {
    String s = host.driverStatus();
    return s == null ? null : s.split("\t", -1);
  }

  /** Logs the engine's driver status once it has one (a few seconds at most), then runs then. */
  void gameStarted(View v, Runnable then) {
    new Runnable() {
      int tries;

      @Override
      public void run() {
        String[] st = status();
        if (st == null && ++tries < 8) {
          v.postDelayed(this, 500);
          return;
        }
        host.crumb(st == null ? "driver: the engine reports no driver status"
            : "driver: chosen=" + (st[0].isEmpty() ? "system" : st[0]) + " running=" + st[1]
                + (st[2].isEmpty() ? "" : " reason=" + st[2])
                + (st.length > 3 ? " detail=" + st[3] : ""));
        then.run();
      }
    }.run();
  }

  /** Whether the chosen package did not run and the system driver took over. */
  boolean graphicsFailed() {
    String[] st = status();
    return st != null && !st[0].isEmpty() && "system".equals(st[1]);
  }

  /** The installed package the manifest's "auto" pattern picks for this GPU, else "". */
  String gpuDefault() {
    String n = DmActivity.autoDriverForGpu(dir());
    return n == null ? "" : n;
  }

  static String hardwareSummary() {
    return DmActivity.hardwareSummary();
  }

  /** The kind and path of where a package came from (its .dm_origin file), null without one. */
  static String[] readOrigin(File dir) {
    try {
      String[] s = DmActivity.readSmall(new File(dir, ".dm_origin")).split("\n", 2);
      return s.length == 2 ? s : new String[] {s[0], ""};
    } catch (IOException e) {
      return null;
    }
  }

  static void writeOrigin(File dir, String kind, String path) {
    try (OutputStream o = new FileOutputStream(new File(dir, ".dm_origin"))) {
      o.write((kind + "\n" + path).getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      Log.e("dm", "driver origin " + dir + ": " + e);
    }
  }

  // Sets an environment variable for the engine, or unsets it when v is null.
  private static void env(String k, String v) {
    try {
      if (v == null) {
        Os.unsetenv(k);
      } else {
        Os.setenv(k, v, true);
      }
    } catch (ErrnoException e) {
      Log.e("dm", "env " + k + ": " + e);
    }
  }
}
