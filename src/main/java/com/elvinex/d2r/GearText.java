package com.elvinex.d2r;

import android.content.Context;

/** The driver section's texts by key, in the language {@link Ui} picks. */
final class GearText {
  private static final String[][] TEXTS = {
      {"gear_driver_system", "Системный (драйвер производителя)", "System (the maker's driver)"},
      {"gear_driver_system_short", "системный", "system"},
      {"gear_driver_active", "Сейчас работает: %s", "Running now: %s"},
      {"gear_driver_active_fallback",
          "%s не запустился, работает системный драйвер", "%s did not start; the system driver runs"},
  };

  private GearText() {}

  /** The text of key, formatted with args; the key itself when it has no text. */
  static String s(Context c, String key, Object... args) {
    for (String[] t : TEXTS) {
      if (t[0].equals(key)) {
        String f = Ui.t(c, t[1], t[2]);
        return args.length == 0 ? f : String.format(f, args);
      }
    }
    return key;
  }
}
