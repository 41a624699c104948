package com.elvinex.d2r;

import android.app.Activity;
import android.view.View;

import java.io.File;
import java.io.IOException;

/** SKELETON: touch controls overlay (issue 11). */
final class TouchOverlay extends View {
  TouchOverlay(Activity a, String[] gameLabels, String[] navLabels) {
    super(a);
  }

  void dumpArt(File dir) throws IOException {}

  void setSafeInsets(int left, int right, int bottom) {}

  void setInputEnabled(boolean on) {}

  void cancelTouches() {}
}
