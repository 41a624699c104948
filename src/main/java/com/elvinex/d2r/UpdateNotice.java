package com.elvinex.d2r;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.File;

/** SKELETON: the update notice (issue 8). */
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

  UpdateNotice(Host host) {}

  void start() {}

  void checkNow() {}

  void dismiss() {}
}
