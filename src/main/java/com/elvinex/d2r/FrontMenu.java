/*
 * Runs the pause menu as a view built fresh on each open and laid over the game frame, removed
 * again on close. Open holds the game through Host and lets go of the pad; close undoes both and
 * restores immersive mode. While the menu is shown, key and motion take controller input and move
 * a highlight over the rows list filled by build. Confirm clicks the focused row. Sliders and
 * choice rows write straight into the pad's preferences and call reloadSettings, so changes apply
 * while the menu stays open.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The pause menu: a plain vertical list on a dark panel over the game frame, above the pad. While
 * it is open the game is held and every controller key and stick push goes to it.
 */
final class FrontMenu {
  /**
   * What the menu asks of the activity: whether it may open, holding the game, the optional
   * entries and their actions, and the docked mode.
   */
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

  /**
   * The on-screen pad as the menu drives it: its preference file, sliders, presets and layout
   * editing.
   */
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

  /** The save transfer; each answers a toast text, "!" first marking an error. */
  interface Saves {
    String exportNow();
    String importNext();
  }

  /** Ranges of the pad's two percent sliders, as the pad clamps them: opacity, size. */
  private static final int[][] SLIDER_RANGE = {{5, 100}, {60, 160}};

  private final Activity a;
  private final Host host;
  private final Pad pad;
  private final FrameLayout frame;
  private final Map<String, String> packs; // skin pack titles, null when the APK carries none
  private final List<View> rows = new ArrayList<>(); // the rows the focus moves over
  /**
   * The menu's root view while open, null while closed; isOpen and every input method test it.
   */
  private View shown;
  /**
   * focus indexes rows; pushed is the last stick direction seen, -1, 0 or 1.
   */
  private int focus, pushed;

  FrontMenu(Activity activity, Host host, Pad pad, FrameLayout frame) {
    a = activity;
    this.host = host;
    this.pad = pad;
    this.frame = frame;
    Map<String, String> p = null;
    // Any failure while reading the themes leaves packs null, so the Skin row is left out.
    try {
      p = new PadTheme(activity.getAssets()).packs;
    } catch (Exception e) {
      // No themes: no skin choice.
    }
    packs = p == null || p.isEmpty() ? null : p;
  }

  void open() {
    // Nothing happens until the host is ready, and a second open while one is shown is ignored.
    if (!host.ready() || shown != null) return;
    // Every pad control is let go before the game is held.
    pad.releaseAll();
    host.hold(true);
    shown = build();
    frame.addView(shown, new FrameLayout.LayoutParams(-1, -1));
    // build always adds Resume as its first row, so index 0 exists for mark.
    focus = pushed = 0;
    mark();
  }

  void close() {
    if (shown == null) return;
    frame.removeView(shown);
    shown = null;
    // The rows belong to the view just removed; the next build fills the list again.
    rows.clear();
    host.hold(false);
    host.immersive();
  }

  void back() {
    // Back first leaves layout editing without saving, else toggles the menu.
    if (pad.editing()) pad.endEdit(false);
    else if (shown != null) close();
    else open();
  }

  boolean isOpen() {
    return shown != null;
  }

  boolean key(KeyEvent e) {
    if (shown == null) return false;
    // Key releases and repeats are swallowed so they do not reach the game, but only presses act.
    if (e.getAction() != KeyEvent.ACTION_DOWN) return true;
    int k = e.getKeyCode();
    // byLetter swaps the two face buttons: with it A confirms and B cancels, without it B confirms
    // and A cancels.
    int confirm = PauseMenu.byLetter ? KeyEvent.KEYCODE_BUTTON_A : KeyEvent.KEYCODE_BUTTON_B;
    int cancel = PauseMenu.byLetter ? KeyEvent.KEYCODE_BUTTON_B : KeyEvent.KEYCODE_BUTTON_A;
    if (k == KeyEvent.KEYCODE_DPAD_UP) move(-1);
    else if (k == KeyEvent.KEYCODE_DPAD_DOWN) move(1);
    else if (k == confirm) rows.get(focus).performClick();
    else if (k == cancel || k == KeyEvent.KEYCODE_BUTTON_START || k == KeyEvent.KEYCODE_BACK) close();
    return true;
  }

  boolean motion(MotionEvent e) {
    if (shown == null) return false;
    float hat = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
    // The hat axis wins when pushed; otherwise the left stick's Y is used, with 0.5 as the
    // threshold either way.
    float y = hat != 0f ? hat : e.getAxisValue(MotionEvent.AXIS_Y);
    int dir = y <= -0.5f ? -1 : y >= 0.5f ? 1 : 0;
    // One row per push: the stick has to come back before it moves again.
    if (dir != 0 && dir != pushed) move(dir);
    pushed = dir;
    return true;
  }

  private void move(int d) {
    // Focus stops at the ends instead of wrapping: up on row 0 stays on row 0.
    focus = Math.max(0, Math.min(rows.size() - 1, focus + d));
    mark();
  }

  private void mark() {
    for (int i = 0; i < rows.size(); i++) rows.get(i).setBackgroundColor(i == focus ? 0x40FFFFFF : 0);
    View v = rows.get(focus);
    // Asking for the row's rectangle makes the surrounding ScrollView scroll it into view.
    v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()));
  }

  private View build() {
    LinearLayout list = new LinearLayout(a);
    list.setOrientation(LinearLayout.VERTICAL);
    list.setPadding(24, 16, 24, 16);
    // The title and the Controls heading are plain text and not in rows, so focus skips them.
    TextView title = text(list, host.gameName());
    title.setTextSize(22);
    button(list, t("Продолжить", "Resume"), this::close);
    button(list, t("Настройки", "Settings"), host::gameSettings);
    if (host.hasMods()) button(list, t("Моды", "Mods"), host::mods);
    // Textures closes the menu before handing over.
    if (host.hasTextures()) button(list, host.texturesLabel(), () -> {
      close();
      host.textures();
    });
    button(list, t("Выгрузить сохранения", "Export saves"), () -> toast(host.saves().exportNow()));
    button(list, t("Загрузить сохранения", "Import saves"), () -> toast(host.saves().importNext()));
    if (host.updates()) button(list, t("Обновления", "Updates"), host::checkUpdates);
    if (host.modeKind() == 1) {
      Switch sw = new Switch(a);
      sw.setTextColor(0xFFFFFFFF);
      sw.setChecked(host.docked());
      sw.setText(mode(sw.isChecked()));
      // A refused change puts the switch back and its label follows the state it ends in.
      sw.setOnClickListener(v -> {
        // The click has already flipped it; a refused change flips it back.
        if (!host.setDocked(sw.isChecked())) sw.setChecked(!sw.isChecked());
        sw.setText(mode(sw.isChecked()));
      });
      add(list, sw);
    }
    text(list, t("Управление", "Controls")).setPadding(0, 24, 0, 0);
    SharedPreferences p = a.getSharedPreferences(pad.prefsName(), 0);
    String[] keys = pad.sliderKeys();
    int[] defs = pad.sliderDefaults();
    // Slider i takes its range from SLIDER_RANGE[i]; the first is named Opacity and the second
    // Size.
    for (int i = 0; i < keys.length; i++) {
      String key = keys[i], name = i == 0 ? t("Прозрачность", "Opacity") : t("Размер", "Size");
      int min = SLIDER_RANGE[i][0], max = SLIDER_RANGE[i][1];
      // A stored value outside the range is shown clamped; the bar counts from min, so a size of
      // 100 sets max 100 and progress 40.
      int was = Math.max(min, Math.min(max, p.getInt(key, defs[i])));
      TextView label = text(list, name + ": " + was + " %");
      SeekBar s = new SeekBar(a);
      s.setMax(max - min);
      s.setProgress(was - min);
      s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar sb, int v, boolean user) {
          label.setText(name + ": " + (min + v) + " %");
          // Each step is saved and the pad reloaded at once, so the change is visible while
          // dragging.
          p.edit().putInt(key, min + v).apply();
          pad.reloadSettings();
        }

        @Override
        public void onStartTrackingTouch(SeekBar sb) {}

        @Override
        public void onStopTrackingTouch(SeekBar sb) {}
      });
      add(list, s);
    }
    String[] presets = pad.presets();
    if (presets != null) {
      String[] labels = new String[presets.length];
      for (int i = 0; i < presets.length; i++) {
        // Only the game's own preset is called built-in; every other preset reads as taken from
        // the theme.
        labels[i] = DoomPadView.PRESET_GAME.equals(presets[i])
            ? t("встроенная", "built-in") : t("из темы", "from the theme");
      }
      choice(list, t("Раскладка", "Layout"), p, "preset", presets, labels);
    }
    if (packs != null) {
      String[] keys2 = PadSkin.packKeys(a, packs).toArray(new String[0]);
      String[] labels = new String[keys2.length];
      for (int i = 0; i < keys2.length; i++) labels[i] = PadSkin.label(a, packs, keys2[i]);
      choice(list, t("Скин", "Skin"), p, "skin", keys2, labels);
    }
    button(list, t("Изменить раскладку", "Edit layout"), () -> {
      close();
      pad.startEdit(this::open);
    });
    button(list, t("Сбросить раскладку", "Reset layout"), pad::resetLayout);
    button(list, t("Выйти из игры", "Quit"), host::quit);

    ScrollView scroll = new ScrollView(a);
    scroll.setBackgroundColor(0xF0101010);
    scroll.addView(list);
    FrameLayout root = new FrameLayout(a);
    root.setBackgroundColor(0x80000000);
    root.setClickable(true); // the pad under it gets no touches
    float dp = a.getResources().getDisplayMetrics().density;
    // The panel is 420 dp wide, centred and full height, over a dimmed backdrop.
    root.addView(scroll, new FrameLayout.LayoutParams((int) (420 * dp), -1, Gravity.CENTER));
    return root;
  }

  /** A row that steps through the choices, stored in the pad's pref and applied at once. */
  private void choice(LinearLayout list, String name, SharedPreferences p, String pref,
      String[] keys, String[] labels) {
    // A one-element array so the click listener can change the index; -1 when the pref is unset or
    // not among keys, shown as default.
    int[] at = {Arrays.asList(keys).indexOf(p.getString(pref, ""))};
    Button b = button(list, name + ": " + (at[0] < 0 ? t("как задано", "default") : labels[at[0]]),
        null);
    b.setOnClickListener(v -> {
      // From -1 the first click picks keys[0]; with two keys the index then runs 0, 1, 0.
      at[0] = (at[0] + 1) % keys.length;
      p.edit().putString(pref, keys[at[0]]).apply();
      pad.reloadSettings();
      b.setText(name + ": " + labels[at[0]]);
    });
  }

  private Button button(LinearLayout list, String label, Runnable run) {
    Button b = new Button(a);
    b.setText(label);
    b.setAllCaps(false);
    b.setTextColor(0xFFFFFFFF);
    b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    // A null run leaves the button without a listener so the caller can set its own.
    if (run != null) b.setOnClickListener(v -> run.run());
    add(list, b);
    return b;
  }

  private void add(LinearLayout list, View row) {
    list.addView(row);
    rows.add(row);
  }

  private TextView text(LinearLayout list, String s) {
    TextView v = new TextView(a);
    v.setText(s);
    v.setTextColor(0xFFFFFFFF);
    list.addView(v);
    return v;
  }

  private String mode(boolean docked) {
    return docked ? t("Режим: стационарный", "Mode: docked") : t("Режим: портативный", "Mode: handheld");
  }

  private void toast(String m) {
    // A leading "!" marks an error text and is not shown.
    Toast.makeText(a, m.startsWith("!") ? m.substring(1) : m, Toast.LENGTH_LONG).show();
  }

  private String t(String ru, String en) {
    return Ui.t(a, ru, en);
  }
}
