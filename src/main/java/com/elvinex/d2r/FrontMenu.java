package com.elvinex.d2r;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/** SKELETON: the pause menu (issue 3). */
final class FrontMenu {
  interface Host {
    boolean ready();
    void hold(boolean on);
    void gameSettings();
    boolean hasMods();
    void mods();
    boolean hasTextures();
    String texturesLabel();
    void textures();
    Saves saves();
    boolean updates();
    void checkUpdates();
    void quit();
    void immersive();
    String gameName();
    int modeKind();
    boolean docked();
    boolean setDocked(boolean on);
  }

  interface Owner {
    FrontMenu frontMenu();
  }

  interface Pad {
    void reloadSettings();
    String prefsName();
    String[] sliderKeys();
    int[] sliderDefaults();
    String[] presets();
    View view();
    void releaseAll();
    void startEdit(Runnable done);
    boolean editing();
    void endEdit(boolean save);
    void resetLayout();
  }

  interface Saves {
    String exportNow();
    String importNext();
  }

  FrontMenu(Activity activity, Host host, Pad pad, FrameLayout frame) {
  }

  void open() {
  }

  void back() {
  }

  boolean isOpen() {
    return false;
  }

  boolean key(KeyEvent e) {
    return false;
  }

  boolean motion(MotionEvent e) {
    return false;
  }
}
