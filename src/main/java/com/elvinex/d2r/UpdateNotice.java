package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The update notice: the newest release from the release API of the host's repository, shown
 * over the held game when it is newer than the installed version; the Updates dialog of the pause
 * menu; the notice that the game files are too old for the app.
 */
final class UpdateNotice {
  interface Host {
    Activity activity();
    String appName();
    String repoSlug();
    String currentVersion();
    int requiredGameFiles();
    File gameFilesStamp();
    int gameFilesBaseline();
    String gameFilesFeatures(int have, int need);
    SharedPreferences prefs();
    String text(String key, Object... args);
    void crumb(String line);
    void immersive();
    boolean canShowNotice();
    boolean holdGame(boolean on);
  }

  private static final String AT_START = "upd_at_start";
  private static final String LAST = "upd_last_check";
  private static final String CLOSED = "upd_closed";
  private static final long DAY = 24L * 60 * 60 * 1000;
  private static final long RETRY_MS = 3000;

  private final Host host;
  private final Handler main = new Handler(Looper.getMainLooper());
  private Dialog shown;
  private Runnable retry;
  private boolean gone;

  UpdateNotice(Host host) {
    this.host = host;
  }

  /** At the game's start: the game-files notice, or a quiet check at most once a day. */
  void start() {
    int need = host.requiredGameFiles();
    int have = gameFiles();
    if (have < need) {
      whenFree(() -> gameFilesNotice(have, need));
      return;
    }
    SharedPreferences p = host.prefs();
    if (!p.getBoolean(AT_START, true)
        || System.currentTimeMillis() - p.getLong(LAST, 0) < DAY) return;
    fetch((rel, e) -> {
      if (rel == null) {
        host.crumb("update check failed: " + e);
      } else if (newer(rel) && !version(rel).equals(p.getString(CLOSED, ""))) {
        whenFree(() -> notice(rel));
      }
    });
  }

  /** The pause menu's Updates dialog: the installed version, "check at start", Check now. */
  void checkNow() {
    Activity a = host.activity();
    SharedPreferences p = host.prefs();
    LinearLayout box = new LinearLayout(a);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(48, 24, 48, 0);
    TextView version = new TextView(a);
    version.setText(host.text("upd_version_line", host.currentVersion()));
    box.addView(version);
    if (host.requiredGameFiles() > 0) {
      TextView files = new TextView(a);
      files.setText(gameFilesLine());
      box.addView(files);
    }
    Switch atStart = new Switch(a);
    atStart.setText(host.text("upd_check_start"));
    atStart.setChecked(p.getBoolean(AT_START, true));
    atStart.setOnCheckedChangeListener((v, on) -> p.edit().putBoolean(AT_START, on).apply());
    box.addView(atStart);
    TextView status = new TextView(a);
    box.addView(status);
    close();
    AlertDialog d = new AlertDialog.Builder(a)
        .setTitle(host.text("upd_heading"))
        .setView(box)
        .setPositiveButton(host.text("upd_check_now"), null)
        .setNegativeButton(host.text("upd_close"), null)
        .show();
    shown = d;
    Button check = d.getButton(AlertDialog.BUTTON_POSITIVE);
    check.setOnClickListener(v -> {
      check.setEnabled(false);
      status.setText(host.text("upd_checking"));
      fetch((rel, e) -> {
        check.setEnabled(true);
        if (rel == null) status.setText(host.text("upd_failed", reason(e)));
        else if (!newer(rel)) status.setText(host.text("upd_latest"));
        else notice(rel);
      });
    });
  }

  /** Closes what is shown and stops the pending retries. */
  void dismiss() {
    gone = true;
    main.removeCallbacks(retry);
    close();
  }

  private void close() {
    if (shown != null) shown.dismiss();
    shown = null;
  }

  /** Runs show once the host can take a notice, asking again every few seconds. */
  private void whenFree(Runnable show) {
    main.removeCallbacks(retry);
    retry = () -> {
      if (host.canShowNotice()) show.run();
      else main.postDelayed(retry, RETRY_MS);
    };
    retry.run();
  }

  /** Gets the newest release off the main thread; done gets it, or null and the error. */
  private void fetch(BiConsumer<JSONObject, Exception> done) {
    String api = System.getenv("DM_UPDATE_API");
    String url = (api != null ? api : "https://api.github.com")
        + "/repos/" + host.repoSlug() + "/releases/latest";
    new Thread(() -> {
      JSONObject rel = null;
      Exception err = null;
      try {
        rel = new JSONObject(new String(DmActivity.httpGet(url, 1 << 20), StandardCharsets.UTF_8));
        host.prefs().edit().putLong(LAST, System.currentTimeMillis()).apply();
      } catch (IOException | JSONException e) {
        err = e;
      }
      JSONObject r = rel;
      Exception e = err;
      main.post(() -> { if (!gone) done.accept(r, e); });
    }, "dm-update").start();
  }

  private String reason(Exception e) {
    if (e instanceof UnknownHostException || e instanceof ConnectException
        || e instanceof SocketTimeoutException) return host.text("upd_err_offline");
    String m = e.getMessage() != null ? e.getMessage() : e.toString();
    if (m.startsWith("HTTP 403 ") || m.startsWith("HTTP 429 ")) return host.text("upd_err_limit");
    return m;
  }

  /** The release's version: its tag without a leading "v". */
  private static String version(JSONObject rel) {
    String tag = rel.optString("tag_name").trim();
    return tag.startsWith("v") || tag.startsWith("V") ? tag.substring(1) : tag;
  }

  /** Whether the release is a higher dotted version than the installed one. */
  private boolean newer(JSONObject rel) {
    String[] a = version(rel).split("\\.");
    String[] b = host.currentVersion().split("\\.");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      long x = part(a, i);
      long y = part(b, i);
      if (x != y) return x > y;
    }
    return false;
  }

  // The leading digits of the i-th part, 0 when there are none.
  private static long part(String[] parts, int i) {
    String d = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
    return d.isEmpty() ? 0 : Long.parseLong(d);
  }

  /** The notice of a newer release. Close remembers it, so the start does not show it again. */
  private void notice(JSONObject rel) {
    String v = version(rel);
    String msg = host.text("upd_message", v, host.currentVersion());
    String notes = (rel.optString("name").trim() + "\n" + rel.optString("body").trim()).trim();
    if (!notes.isEmpty()) msg += "\n\n" + host.text("upd_whats_new") + "\n" + notes;
    String url = rel.optString("html_url");
    show(new AlertDialog.Builder(host.activity())
        .setTitle(host.text("upd_title"))
        .setMessage(msg)
        .setPositiveButton(host.text("upd_open"), (d, w) -> open(url))
        .setNegativeButton(host.text("upd_close"),
            (d, w) -> host.prefs().edit().putString(CLOSED, v).apply()));
  }

  private void gameFilesNotice(int have, int need) {
    show(new AlertDialog.Builder(host.activity())
        .setTitle(host.text("gf_title"))
        .setMessage(host.text("gf_message", have, need, host.gameFilesFeatures(have, need))
            + "\n\n" + host.text("gf_howto"))
        .setPositiveButton(host.text("upd_open"),
            (d, w) -> open("https://github.com/" + host.repoSlug() + "/releases/latest"))
        .setNegativeButton(host.text("upd_close"), null));
  }

  /** Shows a notice over the held game and releases the game when it closes. */
  private void show(AlertDialog.Builder b) {
    close();
    boolean held = host.holdGame(true); // false: the menu owns the pause
    shown = b.setOnDismissListener(d -> {
      if (shown == d) shown = null;
      if (held) host.holdGame(false);
      host.immersive();
    }).show();
  }

  private void open(String url) {
    try {
      host.activity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException e) {
      host.crumb("no app opens " + url);
    }
  }

  /** The game files' version: the stamp's number, else the baseline. */
  private int gameFiles() {
    File f = host.gameFilesStamp();
    if (f != null && f.isFile()) {
      try {
        return Integer.parseInt(DmActivity.readSmall(f).trim());
      } catch (IOException | NumberFormatException e) {
        host.crumb("game files stamp: " + e);
      }
    }
    return host.gameFilesBaseline();
  }

  private String gameFilesLine() {
    int need = host.requiredGameFiles();
    int have = gameFiles();
    File f = host.gameFilesStamp();
    if (f == null || !f.isFile()) {
      return have > 0 ? host.text("gf_line_nostamp", have) : host.text("gf_line_none");
    }
    return have >= need ? host.text("gf_line_ok", have) : host.text("gf_line_old", have, need);
  }
}
