package com.elvinex.d2r;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Crash reports and logs. The app's logs and the session marker live in files/dm; the report and
 * the logs the player can reach in Download/&lt;DATA_DIR&gt; (logs in its "logs" folder).
 */
final class CrashLog {
  /** Told on the report's thread once the last run's report is written. */
  interface Written {
    void done(File report, String why);
  }

  private static final int TAIL = 64 * 1024;
  private static Process logcat;

  private CrashLog() {}

  private static File dir(Context c) {
    File d = new File(c.getFilesDir(), "dm");
    d.mkdirs();
    return d;
  }

  private static File marker(Context c) { return new File(dir(c), "session"); }

  private static File publicDir() {
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        DmActivity.DATA_DIR);
  }

  private static File publicLogs() { return new File(publicDir(), "logs"); }

  private static String now() {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
  }

  private static void write(File f, String s) {
    try {
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      Log.e("dm", "crash log: " + f + ": " + e);
    }
  }

  /** Marks the session as in the foreground ("fg") or the background ("bg"). */
  static void session(Context c, String state) { write(marker(c), state + " " + now()); }

  /** Marks the session as ended normally. */
  static void sessionEnd(Context c) { write(marker(c), "end " + now()); }

  /**
   * Reads the marker the last run left and starts a new one. A foreground death answers a line
   * and writes a report on a thread of its own, then calls done; a background death is only the
   * line; a normal end or no marker answers null.
   */
  static String checkPrevious(Context c, Written done) {
    File m = marker(c);
    String last = null;
    try {
      if (m.isFile()) last = new String(Files.readAllBytes(m.toPath()), StandardCharsets.UTF_8);
    } catch (IOException ignored) {
    }
    write(m, "start " + now());
    if (last == null) return null;
    if (last.startsWith("bg")) {
      return "last run ended in the background (" + last + "): the system may end a process there";
    }
    if (!last.startsWith("fg")) return null;
    String why = "last run ended in the foreground without a normal end (" + last + ")";
    // The last run's logcat, kept from the new run's one.
    File log = new File(dir(c), "logcat-last.txt");
    if (!new File(dir(c), "logcat.txt").renameTo(log)) log = bootLog(c);
    File from = log;
    new Thread(() -> {
      writeNow(c, why, null, from);
      done.done(report(c), why);
    }, "dm-crashlog").start();
    return why + "; report: " + report(c).getAbsolutePath();
  }

  /** Writes the report at once, replacing the previous one. */
  static void writeNow(Context c, String what, String stack, File log) {
    StringBuilder b = new StringBuilder(what).append('\n');
    if (stack != null) b.append(stack).append('\n');
    b.append("time: ").append(now()).append('\n')
        .append("device: ").append(DmActivity.hardwareSummary()).append('\n')
        .append("app: ").append(c.getPackageName()).append(' ').append(BuildConfig.VERSION_NAME)
        .append(" (").append(BuildConfig.VERSION_CODE).append(")\n")
        .append("---- log: ").append(log).append(" ----\n");
    if (log != null && log.isFile()) {
      try (RandomAccessFile r = new RandomAccessFile(log, "r")) {
        long from = Math.max(0, r.length() - TAIL);
        byte[] tail = new byte[(int) (r.length() - from)];
        r.seek(from);
        r.readFully(tail);
        b.append(new String(tail, StandardCharsets.UTF_8));
      } catch (IOException e) {
        b.append("(unreadable: ").append(e).append(")\n");
      }
    } else {
      b.append("(none)\n");
    }
    write(report(c), b.toString());
  }

  static String stackTrace(Throwable e) {
    StringWriter w = new StringWriter();
    e.printStackTrace(new PrintWriter(w));
    return w.toString();
  }

  /** The report the player can reach. */
  static File report(Context c) { return new File(publicDir(), "crash-report.txt"); }

  /** The log the Java side and the engine's first lines go to before the engine's own log. */
  static File bootLog(Context c) { return new File(dir(c), "boot.log"); }

  /** The settings' "logs" switch. */
  static boolean logsOn(Context c) {
    return c.getSharedPreferences("doom_graphics", Context.MODE_PRIVATE)
        .getBoolean("d3_logs", true);
  }

  /** Runs logcat for this process into files/dm/logcat.txt. */
  static void startLiveLogcat(Context c) {
    File f = new File(dir(c), "logcat.txt");
    f.delete();
    try {
      logcat = new ProcessBuilder("logcat", "-v", "threadtime",
          "--pid=" + android.os.Process.myPid(), "-f", f.getAbsolutePath()).start();
    } catch (IOException e) {
      Log.w("dm", "live logcat not started: " + e);
    }
  }

  static void stopLiveLogcat() {
    if (logcat != null) logcat.destroy();
    logcat = null;
  }

  /** Deletes the public copies of the logs (the logs switch is off). */
  static void dropLogs(Context c) {
    File[] fs = publicLogs().listFiles();
    if (fs != null) for (File f : fs) f.delete();
    publicLogs().delete();
  }

  /** Copies the internal logs to the public folder when logs are on. */
  static void mirrorBootLogs(Context c) {
    if (!logsOn(c)) return;
    File[] fs = dir(c).listFiles();
    if (fs == null) return;
    publicLogs().mkdirs();
    for (File f : fs) {
      if (!f.isFile() || !(f.getName().endsWith(".log") || f.getName().endsWith(".txt"))) continue;
      try {
        Files.copy(f.toPath(), new File(publicLogs(), f.getName()).toPath(),
            StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        Log.w("dm", "log copy: " + f + ": " + e);
      }
    }
  }
}
