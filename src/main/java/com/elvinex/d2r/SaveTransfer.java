package com.elvinex.d2r;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

/** SKELETON: save transfer (issue 9). */
final class SaveTransfer implements FrontMenu.Saves {
  static SaveTransfer forGame(Activity a, String dataDir) { return new SaveTransfer(); }

  static boolean allFilesAccess(Context c) { return Environment.isExternalStorageManager(); }

  String applyPending() { return null; }

  @Override public String exportNow() { return null; }

  @Override public String importNext() { return null; }
}
