package com.elvinex.d2r;

import android.content.Context;

/** The language of the port's own texts. */
final class Ui {
  private Ui() {}

  /**
   * Russian when the settings' UI language (doom_graphics ui_lang) is "ru", or when it is empty
   * (follow the system) and the system language is Russian.
   */
  static boolean ru(Context c) {
    String l = c.getSharedPreferences("doom_graphics", Context.MODE_PRIVATE).getString("ui_lang", "");
    if (!l.isEmpty()) return "ru".equals(l);
    return "ru".equals(c.getResources().getConfiguration().getLocales().get(0).getLanguage());
  }

  /** The Russian or the English text, as {@link #ru} says. */
  static String t(Context c, String ru, String en) {
    return ru(c) ? ru : en;
  }
}
