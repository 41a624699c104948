package com.elvinex.d2r;

import android.content.Context;

import java.io.File;

/** SKELETON: crash reports and logs (issue 7). */
final class CrashLog {
  interface Written {
    void done(File report, String why);
  }

  static void session(Context c, String state) {}

  static void sessionEnd(Context c) {}

  static String checkPrevious(Context c, Written done) { return null; }

  static void writeNow(Context c, String what, String stack, File log) {}

  static String stackTrace(Throwable e) { return String.valueOf(e); }

  static File report(Context c) { return new File(c.getFilesDir(), "crash-report.txt"); }

  static File bootLog(Context c) { return new File(c.getFilesDir(), "dm/boot.log"); }

  static boolean logsOn(Context c) { return true; }

  static void startLiveLogcat(Context c) {}

  static void stopLiveLogcat() {}

  static void dropLogs(Context c) {}

  static void mirrorBootLogs(Context c) {}
}
