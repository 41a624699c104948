/*
 * Runs a native game library inside one Android activity, with BuildConfig.DM_GAME choosing the
 * edition at build time. Along the way it imports or checks game data, turns saved preferences
 * into process environment variables, loads libdm, and passes it the SurfaceView. After start it
 * forwards lifecycle, touch, key, gamepad and display events to static native methods. startHost
 * is the hub: onResume, surfaceChanged, import completion, the texture prompt and the archive
 * check all call it again, and it returns early until permissions, data, library, pads and a valid
 * surface are ready, so it must stay safe to call repeatedly. Settings dialogs write the
 * doom_graphics and doom_controls preferences. Values marked for the next start reach the game
 * only through applyDoomSettings before the library loads, while the rest are pushed live through
 * native setters. Vulkan driver packages under files/drivers are imported, pruned, listed and
 * chosen here together with VkDrivers.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.system.ErrnoException;
import android.system.Os;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elvinex.d2r.widget.HeroWidgetProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.lorvolin.port135557.Entry;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides the surface, display and input-device callbacks, it serves FrontMenu as both Host and
 * Owner, so the pause menu reads game state and triggers quit, hold, settings and saves through
 * this class.
 */
public class DmActivity extends Activity implements SurfaceHolder.Callback,
        DisplayManager.DisplayListener, InputManager.InputDeviceListener,
        FrontMenu.Host, FrontMenu.Owner {
  /**
   * Aspect mode 2 is the wide mode; XC2 uses this default in applyDoomSettings and
   * applyAspectLayout, while D3 defaults its saved "aspect" to 0 instead.
   */
  static final int ASPECT_DEFAULT = 2;
  /**
   * Together with D3_SEASON_LAST this bounds the season spinner in showD3Mods: 37 - 14 + 2 = 25
   * entries, with position 0 meaning no season.
   */
  static final int D3_SEASON_FIRST = 14;
  static final int D3_SEASON_LAST = 37;
  /**
   * Package directory names under files/drivers that defaultDriver picks from by GPU model; each
   * is offered only when the directory holds a .so library.
   */
  static final String DEFAULT_DRIVER = "turnip27";
  static final String DRIVER_A710 = "turnip27-a710";
  static final String DRIVER_A8XX = "turnip27-a8xx";
  /**
   * Empty marker files inside a package directory that userDriver reads to tell where the package
   * came from; importDrivers creates DRIVER_FROM_USER.
   */
  static final String DRIVER_FROM_NET = ".from-manifest";
  static final String DRIVER_FROM_USER = ".from-download";
  /**
   * Returned to driver code through driverHost.driverManifestUrl.
   */
  static final String DRIVER_MANIFEST_URL =
      "https://raw.githubusercontent.com/example-dev/doom-port/main/drivers/manifest.json";
  /**
   * Repository slug handed to UpdateNotice through Updates.repoSlug; only D3 builds create an
   * UpdateNotice.
   */
  static final String UPDATE_REPO = "example-dev/diablo3-port";
  /**
   * Non-zero once showNativeFailure has run; static and volatile because native code sets it from
   * its own thread, and startHost then shows the failure screen instead of starting for the rest
   * of the process.
   */
  private static volatile int bootFailure;
  /**
   * Set once nativeStart has returned in DOOM builds; from then on crumb and currentLog use the
   * native log instead of logcat and the boot log.
   */
  private static volatile boolean nativeLogReady;
  /**
   * Static because the default uncaught exception handler belongs to the process, so a recreated
   * activity must not install and chain it a second time.
   */
  private static boolean crashHandlerInstalled;
  /**
   * Makes showBootFailure launch DmRestart at most once per process; later calls with the same
   * failure only return.
   */
  private static boolean driverRestart;
  /**
   * The last start error reported, so startErrorReport writes no second report when the same
   * message is shown again, for example after onResume retries.
   */
  private static String lastStartError;
  /**
   * Breadcrumbs kept before the native log exists, at most 64, replayed by flushCrumbs after
   * nativeStart.
   */
  private final ArrayList<String> pendingCrumbs = new ArrayList<>();
  static final String FRONT_DATA_DIR = "Diablo3Mobile";
  /**
   * Edition flags: DOOM is also true for ETERNAL, XC2 and D3, so a DOOM check covers all four, and
   * only other DM_GAME values take the non-DOOM paths such as pack import and TouchOverlay.
   */
  static final boolean ETERNAL = "eternal".equals(BuildConfig.DM_GAME);
  static final boolean XC2 = "xc2".equals(BuildConfig.DM_GAME);
  static final boolean D3 = "d3".equals(BuildConfig.DM_GAME);
  static final boolean DOOM = "doom".equals(BuildConfig.DM_GAME) || ETERNAL || XC2 || D3;
  /**
   * Folder name under the public Download directory that holds this edition's game data, its
   * driver imports and saves.
   */
  static final String DATA_DIR = D3 ? "Diablo3Mobile" : XC2 ? "Xenoblade2Mobile" :
      ETERNAL ? "DOOM Eternal Mobile" : "DOOM Mobile";
  /**
   * Static native callbacks such as showNativeFailure and showNativeInput reach the live activity
   * through this without keeping a destroyed one alive; onCreate sets it and onDestroy clears it.
   */
  private static WeakReference<DmActivity> current = new WeakReference<>(null);
  private SurfaceView view;
  /**
   * True once System.loadLibrary("dm") has succeeded; every optional native call is guarded by it
   * because the symbols do not exist before.
   */
  private boolean libraryLoaded;
  /**
   * True while the import thread copies a pack; ensureImported returns false at once so a repeated
   * startHost does not start a second copy.
   */
  private boolean importing;
  /**
   * Set only after nativeStart returned a non-negative result; gates live setting changes, input
   * forwarding and focus states.
   */
  private boolean started;
  /**
   * True between onResume and onPause; startHost refuses to start while false, and openInput
   * cancels requests while false.
   */
  private boolean resumed;
  private DisplayManager displays;
  private InputManager inputs;
  /**
   * Non-null while a text entry dialog is showing; it blocks a second dialog and keeps key and
   * motion events away from the game.
   */
  private AlertDialog inputDialog;
  /**
   * Guard for the one-time legacy storage permission request in ensureFileAccess.
   */
  private boolean legacyStorageAsked;
  private TouchOverlay touchOverlay;
  private DoomPadView doomPad;
  private D3PadView d3Pad;
  private FrameLayout gameFrame;
  private FrontMenu front;
  private long gameStartedAt;
  /**
   * cpkVerified allows one archive check per process; cpkVerifying is true while the check thread
   * runs and keeps startHost waiting.
   */
  private boolean cpkVerified, cpkVerifying;
  /**
   * The device list last written to logcat, so updatePadVisibility only logs when the list
   * changes.
   */
  private String lastInputDevices;
  /**
   * The mp_pads value the running game was started with; value 2 keeps the on-screen D3 pad
   * visible even with a controller in use.
   */
  private int startedMpPads;
  /**
   * Created lazily by vkDrivers() around driverHost.
   */
  private VkDrivers vk;

  /**
   * Adapter handed to VkDrivers and DriverManager so they can read activity state, preferences and
   * native driver data without depending on this class directly.
   */
  final GearHost driverHost = new GearHost() {
    @Override public Activity activity() { return DmActivity.this; }
    @Override public String dataDirName() { return DATA_DIR; }
    @Override public SharedPreferences gamePrefs() { return doomPrefs(); }
    @Override public boolean libraryLoaded() { return libraryLoaded; }
    @Override public boolean started() { return started; }
    @Override public void crumb(String line) { DmActivity.this.crumb(line); }
    @Override public void immersive() { immersiveBars(); }
    @Override public VkDrivers drivers() { return vkDrivers(); }
    // Null before the library is loaded or when the native call throws, for instance when the
    // symbol is missing from the loaded library.
    @Override public String driverStatus() {
      if (!libraryLoaded) return null;
      try {
        return nativeDriverStatus();
      } catch (Throwable e) {
        return null;
      }
    }
    // Fills and returns the shared four-float driverStats array, so each call overwrites what an
    // earlier caller received; null before load or on a native error.
    @Override public float[] frameStats() {
      if (!libraryLoaded) return null;
      try {
        nativeFrameStats(driverStats);
        return driverStats;
      } catch (Throwable e) {
        return null;
      }
    }
    // The VkDrivers argument is not used; the choice comes from this activity's GPU probing in
    // defaultDriver.
    @Override public String defaultDriver(VkDrivers d) { return DmActivity.this.defaultDriver(); }
    @Override public boolean driverMultiPick() { return true; }
    @Override public String driverManifestUrl() { return DRIVER_MANIFEST_URL; }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Entry.show(this);
    // Only a debug build started with the boolean extra dmArtDump takes this path, and it finishes
    // before any listener or surface is set up.
    if (BuildConfig.DEBUG && getIntent().getBooleanExtra("dmArtDump", false)) {
      // Debug builds only: render the on-screen button art into files and exit.
      try {
        new TouchOverlay(this, null, null)
            .dumpArt(new File(getFilesDir(), "dm/artdump"));
      } catch (IOException e) {
        Log.e("dm", "art dump: " + e);
      }
      finish();
      return;
    }
    // Set before the listeners and the surface exist, so a native callback arriving later finds
    // this instance.
    current = new WeakReference<>(this);
    // Only D3 builds get update notices; updates() reports false and checkUpdates does nothing
    // elsewhere.
    if (D3) updates = new UpdateNotice(new Updates());
    if (DOOM) {
      // Installs the process crash handler and reports the previous run's outcome before any game
      // code runs.
      checkLastRun();
    }
    // Display changes feed updateRefresh and device changes feed updatePadVisibility; both
    // listeners are removed again in onDestroy.
    displays = getSystemService(DisplayManager.class);
    if (displays != null) {
      displays.registerDisplayListener(this, null);
    }
    inputs = getSystemService(InputManager.class);
    if (inputs != null) {
      inputs.registerInputDeviceListener(this, null);
    }
    // Keeps the screen on for as long as the game window is visible.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Use notch areas; game UI controls adapt to safe insets on top of the full-screen surface.
    getWindow().getAttributes().layoutInDisplayCutoutMode =
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    // Lets the content draw under the system bars, which immersiveBars then hides.
    getWindow().setDecorFitsSystemWindows(false);
    // No white flash while the game boots.
    getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));
    // The surface fills the frame; its holder callback reaches surfaceChanged, which passes the
    // surface on and calls startHost.
    view = new SurfaceView(this);
    view.getHolder().addCallback(this);
    gameFrame = new FrameLayout(this);
    gameFrame.addView(view, new FrameLayout.LayoutParams(-1, -1));
    // Re-apply the aspect layout whenever the frame's size changes.
    if (XC2 || D3) {
      gameFrame.setBackgroundColor(0xFF000000);
      // Only a real change of the frame's own size reapplies the layout, so changing the surface's
      // layout params inside applyAspectLayout does not retrigger it in a loop.
      gameFrame.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or_, ob) -> {
        if (r - l != or_ - ol || b - t != ob - ot) applyAspectLayout();
      });
    }
    setContentView(gameFrame);
    immersiveBars();
    // On API 33 and later the back gesture goes to backPressed through the OnBackInvokedDispatcher
    // instead of onBackPressed.
    if (DOOM && android.os.Build.VERSION.SDK_INT >= 33) {
      // Predictive back (Android 13+): the system back gesture must reach the game menu.
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::backPressed);
    }
  }

  // System Back on Doom: in-game it opens/walks the menu; otherwise (storage setup,
  // reimport, error screens) it really goes back. Other editions keep the default.
  private void backPressed() {
    // The menu handles Back only when it exists, the game has started and no boot failure was
    // reported; any other screen finishes the activity.
    if (front != null && started && bootFailure == 0) {
      front.back();
    } else {
      finish();
    }
  }

  @Override
  public void onBackPressed() {
    // DOOM builds route the older back key path to the same logic as the gesture callback.
    if (DOOM) {
      backPressed();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public FrontMenu frontMenu() { return front; }

  @Override
  public boolean ready() { return started; }

  @Override
  public void hold(boolean on) {
    // Nothing to hold before the library is loaded.
    if (!libraryLoaded) return;
    try {
      // The hold reaches the game only through this native call; a library without the symbol
      // leaves the game running and just logs.
      nativeHold(on);
    } catch (UnsatisfiedLinkError e) {
      Log.e("dm", "nativeHold missing: the game is not paused (" + e.getMessage() + ")");
    }
  }

  @Override
  public void gameSettings() { showDoomSettings(); }

  /**
   * Only D3 builds offer the mods dialog from the menu.
   */
  @Override
  public boolean hasMods() { return D3; }

  @Override
  public void mods() { showD3Mods(); }

  private D3Textures textures;
  private boolean texturesAsked;

  /**
   * The textures entry appears only in D3 builds, after startHost created the D3Textures helper,
   * and only when D3Textures.wanted agrees.
   */
  @Override
  public boolean hasTextures() { return D3 && textures != null && D3Textures.wanted(this); }

  @Override
  public String texturesLabel() { return textures != null ? textures.label() : null; }

  @Override
  public void textures() { if (textures != null) textures.fromMenu(); }

  private SaveTransfer saves;

  @Override
  public FrontMenu.Saves saves() {
    // Created on first use and reused afterwards; applyPendingImport relies on this instance being
    // a SaveTransfer.
    if (saves == null) saves = SaveTransfer.forGame(this, DATA_DIR);
    return saves;
  }

  /**
   * True only in D3 builds, where onCreate created the UpdateNotice.
   */
  @Override
  public boolean updates() { return updates != null; }

  @Override
  public void checkUpdates() { if (updates != null) updates.checkNow(); }

  private UpdateNotice updates;

  /**
   * UpdateNotice.Host for D3 builds: supplies names, version, preferences and strings, and decides
   * when a notice may appear and how the game is paused for it.
   */
  private final class Updates implements UpdateNotice.Host {
    @Override public Activity activity() { return DmActivity.this; }
    @Override public String appName() { return "Diablo III Mobile"; }
    @Override public String repoSlug() { return UPDATE_REPO; }
    /**
     * The version compared against releases, written here as a literal rather than read from the
     * package.
     */
    @Override public String currentVersion() { return "0.2.26"; }
    // D3 keeps no game-files stamp: no gate at all.
    @Override public int requiredGameFiles() { return 0; }
    @Override public File gameFilesStamp() { return null; }
    @Override public int gameFilesBaseline() { return 0; }
    @Override public String gameFilesFeatures(int have, int need) { return ""; }
    /**
     * Update state is kept in the "front" preferences file, separate from the game settings in
     * doom_graphics.
     */
    @Override public SharedPreferences prefs() { return getSharedPreferences("front", 0); }
    /**
     * Finds key in UPD_KEYS and returns the string resource at the same index in UPD_IDS,
     * formatted with args when there are any; "upd_close" at index 9 yields R.string.upd_close,
     * and an unknown key is returned as it is.
     */
    @Override public String text(String key, Object... args) {
      for (int i = 0; i < UPD_KEYS.length; i++) {
        if (UPD_KEYS[i].equals(key)) {
          return args.length == 0 ? getString(UPD_IDS[i]) : getString(UPD_IDS[i], args);
        }
      }
      return key;
    }
    @Override public void crumb(String line) { DmActivity.this.crumb(line); }
    @Override public void immersive() { immersiveBars(); }
    /**
     * A notice may appear only while the game is started, resumed, focused and not finishing, with
     * no text dialog, no open menu and no pad editing underway.
     */
    @Override public boolean canShowNotice() {
      return resumed && started && !isFinishing() && hasWindowFocus()
          && inputDialog == null && (front == null || !front.isOpen())
          && (d3Pad == null || !d3Pad.editing());
    }
    /**
     * Returns false while the menu is open because the menu already holds the pause; before
     * holding, pad buttons are released so none stay pressed during the pause.
     */
    @Override public boolean holdGame(boolean on) {
      if (on) {
        if (front != null && front.isOpen()) return false; // the menu owns the pause
        if (d3Pad != null) d3Pad.releaseAll();
      }
      DmActivity.this.hold(on);
      return true;
    }
  }

  /**
   * Parallel to UPD_IDS: both hold 23 entries, and the key at each index must match the resource
   * at the same index, or text() returns the wrong string.
   */
  private static final String[] UPD_KEYS = {
      "upd_heading", "upd_version_line", "upd_check_now", "upd_check_start", "upd_checking",
      "upd_title", "upd_message", "upd_whats_new", "upd_open", "upd_close", "upd_latest",
      "upd_failed", "upd_err_offline", "upd_err_limit",
      "gf_title", "gf_message", "gf_howto", "gf_note", "gf_guide",
      "gf_line_ok", "gf_line_nostamp", "gf_line_old", "gf_line_none"};
  private static final int[] UPD_IDS = {
      R.string.upd_heading, R.string.upd_version_line, R.string.upd_check_now,
      R.string.upd_check_start, R.string.upd_checking,
      R.string.upd_title, R.string.upd_message, R.string.upd_whats_new,
      R.string.upd_open, R.string.upd_close, R.string.upd_latest,
      R.string.upd_failed, R.string.upd_err_offline, R.string.upd_err_limit,
      R.string.gf_title, R.string.gf_message, R.string.gf_howto, R.string.gf_note,
      R.string.gf_guide, R.string.gf_line_ok, R.string.gf_line_nostamp,
      R.string.gf_line_old, R.string.gf_line_none};

  @Override
  public void quit() {
    // The order matters: the session is ended and logcat capture stopped, the native side is told
    // to quit, the boot logs are copied, and only then the task is removed and the process exits.
    Log.i("dm", "[java] quit from the pause menu");
    if (DOOM) CrashLog.sessionEnd(this);
    CrashLog.stopLiveLogcat();
    try {
      // nativeQuit is called only when the library was loaded.
      if (libraryLoaded) nativeQuit();
    } catch (UnsatisfiedLinkError ignored) {
      // Older library without the symbol: nothing to stop.
    }
    // The final logcat window must land before the process dies.
    if (DOOM && libraryLoaded) CrashLog.mirrorBootLogs(this);
    // No recents entry left pointing at a process that is about to die.
    finishAndRemoveTask();
    // Exits the whole process rather than only finishing the activity, so the native library's
    // state never outlives a quit.
    System.exit(0);
  }

  @Override
  public void immersive() { immersiveBars(); }

  /**
   * Applies a save import queued in SaveTransfer and shows its message; a leading "!" is removed
   * before display.
   */
  private void applyPendingImport() {
    String imp = ((SaveTransfer) saves()).applyPending();
    if (imp != null) Toast.makeText(this, imp.startsWith("!") ? imp.substring(1) : imp,
        Toast.LENGTH_LONG).show();
  }

  // The render size D3 is started with for the given aspect mode, Switch mode and screen.
  static int[] d3RenderSize(int aspect, boolean handheld, int sw, int sh,
      boolean nativeRes) {
    int w = 1600;
    if (aspect == 3) w = 1200;
    else if (aspect == 2 && sw > 0 && sh > 0 && sw * 9L > sh * 16L) {
      long bw = Math.round((double) sw * 900 / sh / 8) * 8;
      if (bw > 4096) bw = 4096;
      w = (int) Math.min(3200, ((8 + bw) / 16) * 16);
    } else if (aspect == 2 && sw > 0 && sh > 0 && sw * 9L < sh * 16L) {
      w = (int) Math.max(1200, Math.round((double) sw * 900 / sh / 16) * 16);
    }
    int h = 900;
    // Only screen heights from 720 to 2160 switch to native height; other screens keep 900.
    if (nativeRes && sh >= 720 && sh <= 2160) {
      h = sh & ~1; // even height
      w = (int) Math.min(4096, Math.round((double) w * h / 900.0 / 16) * 16);
    }
    if (w == 1600 && h == 900) return handheld ? new int[]{1280, 720} : new int[]{1600, 900};
    if (handheld) {
      // Handheld renders at 4/5 of the docked size.
      return new int[]{((w * 4 / 5 + 8) / 16) * 16, ((h * 4 / 5 + 4) / 8) * 8};
    }
    return new int[]{w, h};
  }

  // The display's long and short sides in pixels.
  private int[] screenSize() {
    android.graphics.Rect b = getWindowManager().getCurrentWindowMetrics().getBounds();
    int w = b.width();
    int h = b.height();
    return new int[]{Math.max(w, h), Math.min(w, h)};
  }

  // The render size the running game was started with; null before the settings were applied.
  int[] d3RenderSize() {
    if (startedAspect < 0) return null;
    int[] sc = screenSize();
    return d3RenderSize(startedAspect, startedHandheld, sc[0], sc[1], startedNative);
  }

  SurfaceView gameSurface() { return view; }

  // The mode rows name the render size each mode would use.
  private void d3ModeLabels(RadioGroup modeG, Context ui, int aspect, boolean nativeRes) {
    int[] dk = d3RenderSize(aspect, false, screenSize()[0], screenSize()[1], nativeRes);
    int[] hh = d3RenderSize(aspect, true, screenSize()[0], screenSize()[1], nativeRes);
    ((RadioButton) modeG.getChildAt(0)).setText(
        ui.getString(R.string.d3_mode_docked, dk[0] + "\u00d7" + dk[1]));
    ((RadioButton) modeG.getChildAt(1)).setText(
        ui.getString(R.string.d3_mode_handheld, hh[0] + "\u00d7" + hh[1]));
  }

  // Options are translated into the language chosen here, not into the system one.
  Context d3Ui() {
    String l = doomPrefs().getString("ui_lang", "");
    if (l.isEmpty()) return this;
    android.content.res.Configuration c =
        new android.content.res.Configuration(getResources().getConfiguration());
    c.setLocale(java.util.Locale.forLanguageTag(l));
    return createConfigurationContext(c);
  }

  @Override
  public String gameName() { return "Diablo III"; }

  @Override
  public int modeKind() { return 1; }

  @Override
  public boolean docked() {
    // Asked of the game once it runs; the saved preference until then.
    try {
      // Once running, the game's own mode is authoritative, with non-zero meaning docked; a
      // missing symbol falls back to the saved preference.
      if (libraryLoaded && started) return nativeOpmode() != 0;
    } catch (UnsatisfiedLinkError ignored) {
    }
    return !doomPrefs().getBoolean("handheld", false);
  }

  @Override
  public boolean setDocked(boolean on) {
    try {
      // The native switch is tried first; the preference and startedHandheld change only when it
      // succeeded, so a failed switch leaves the stored mode alone.
      nativeSetOpmode(on ? 1 : 0);
    } catch (UnsatisfiedLinkError e) {
      Log.e("dm", "nativeSetOpmode missing: " + e.getMessage());
      return false;
    }
    doomPrefs().edit().putBoolean("handheld", !on).apply();
    // Keeps d3RenderSize, and through it applyAspectLayout, in line with the mode the game now
    // runs in.
    startedHandheld = !on;
    Log.i("dm", "[java] Switch mode -> " + (on ? "docked" : "handheld"));
    return true;
  }

  // Once the native log is open, breadcrumbs go there; before that they go to logcat
  // and are kept to be replayed into the native log.
  void crumb(String s) {
    if (nativeLogReady) {
      // A throwing native log falls through to logcat, and the line is not queued again because
      // the native log counts as ready.
      try {
        nativeLog(s);
        return;
      } catch (Throwable ignored) {
        // Missing symbol or a dying library: fall back to logcat.
      }
    }
    Log.i("dm", "[java] " + s);
    // Once 64 lines are queued, further early lines reach only logcat.
    if (!nativeLogReady && pendingCrumbs.size() < 64) pendingCrumbs.add(s);
  }

  private void flushCrumbs() {
    // Replaying from a copy leaves crumb free to touch pendingCrumbs during the loop; startHost
    // calls this right after setting nativeLogReady, so the replayed lines go to the native log.
    java.util.ArrayList<String> lines = new java.util.ArrayList<>(pendingCrumbs);
    pendingCrumbs.clear();
    for (String s : lines) crumb(s);
  }

  // The port's current log file, else the boot log.
  private static File currentLog(Context c) {
    // A null or empty path from native code, or a failing call, falls back to the boot log file.
    if (nativeLogReady) {
      try {
        String p = nativeLogPath();
        if (p != null && !p.isEmpty()) return new File(p);
      } catch (Throwable ignored) {
      }
    }
    return CrashLog.bootLog(c);
  }

  // Crash safety net: a Java crash writes one report; the previous run's end state is checked.
  private void checkLastRun() {
    // The application context is captured so the handler and the callback keep working after this
    // activity is gone.
    Context app = getApplicationContext();
    // The handler is process-wide: install it once.
    if (!crashHandlerInstalled) {
      crashHandlerInstalled = true;
      // The earlier default handler is kept so the platform's normal crash handling still runs
      // after the report is written.
      final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
        // The report writing is wrapped so that an error inside it is only logged and never
        // replaces the original crash.
        try {
          String what = "Java exception on thread \"" + t.getName() + "\": " + e;
          if (nativeLogReady) {
            try { nativeLog(what); } catch (Throwable ignored) {}
          }
          CrashLog.writeNow(app, what, CrashLog.stackTrace(e), currentLog(app));
          CrashLog.sessionEnd(app);
        } catch (Throwable x) {
          Log.e("dm", "crash log: " + x);
        }
        // Without an earlier handler the process is killed directly, with exit status 10 as the
        // last resort.
        if (prev != null) {
          prev.uncaughtException(t, e);
        } else {
          android.os.Process.killProcess(android.os.Process.myPid());
          System.exit(10);
        }
      });
      // CrashLog.checkPrevious reports a file through the callback on the UI thread; a null file
      // means no report was written and nothing is shown.
      String last = CrashLog.checkPrevious(app, (f, why) -> runOnUiThread(() -> {
        if (f == null) return;
        crumb("crash report of the last run written: " + f.getAbsolutePath());
        Toast.makeText(app, d3Ui().getString(R.string.d3_toast_last_crash,
            f.getAbsolutePath()), Toast.LENGTH_LONG).show();
      }));
      if (last != null) crumb(last);
      // With logs enabled a live logcat capture starts; otherwise the stored logs are removed.
      if (CrashLog.logsOn(app)) {
        CrashLog.startLiveLogcat(app);
      } else {
        CrashLog.dropLogs(app);
      }
    }
  }

  // A start error writes one report; the same message shown again writes none.
  private File startErrorReport(String message) {
    // The report file is returned even for a repeated message, so showStartError can always show
    // its path.
    File f = CrashLog.report(this);
    if (message.equals(lastStartError)) return f;
    lastStartError = message;
    crumb("start error shown: " + message.replace('\n', ' '));
    Context app = getApplicationContext();
    // The log file is chosen before the session is ended, so the report refers to the log of this
    // run.
    File log = currentLog(this);
    CrashLog.sessionEnd(this);
    // The report is written on a separate thread after a 300 ms pause, leaving the UI thread free
    // to show the error screen.
    new Thread(() -> {
      try { Thread.sleep(300); } catch (InterruptedException ignored) {}
      CrashLog.writeNow(app, "start error: " + message, null, log);
    }, "dm-crashlog").start();
    return f;
  }

  // Memory pressure leaves no native crash: note the level (>= 5 moderate and up).
  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // TRIM_MEMORY_RUNNING_MODERATE is 5, so only moderate and stronger pressure is recorded, and
    // only in DOOM builds.
    if (DOOM && level >= TRIM_MEMORY_RUNNING_MODERATE) {
      crumb("trim memory level " + level + (started ? "" : " (game not started)"));
    }
  }

  private void immersiveBars() {
    // Bars are hidden and come back only temporarily when the player swipes from an edge.
    WindowInsetsController c = getWindow().getInsetsController();
    if (c != null) {
      c.hide(WindowInsets.Type.systemBars());
      c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
  }

  private static final String[] LEGACY_STORAGE = {
      "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"
  };

  private boolean ensureFileAccess() {
    // With all-files access granted nothing is shown and startHost goes on.
    if (SaveTransfer.allFilesAccess(this)) return true;
    boolean legacy = false;
    if (legacy && !legacyStorageAsked) {
      legacyStorageAsked = true;
      requestPermissions(LEGACY_STORAGE, 1);
    }
    // Without access the content is replaced by a tappable explanation; the tap opens the system's
    // all-files access screen, and returning to the app runs onResume, which calls startHost to
    // check again.
    TextView t = new TextView(this);
    t.setText(D3
        ? d3Ui().getString(R.string.d3_start_permission)
        : getString(R.string.dmAndroidPermission));
    t.setTextSize(20);
    t.setPadding(64, 64, 64, 64);
    t.setOnClickListener(v -> {
      if (!legacy) {
        startActivity(new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
            Uri.parse("package:" + getPackageName())));
      } else if (shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
        requestPermissions(LEGACY_STORAGE, 1);
      } else {
        startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
            Uri.parse("package:" + getPackageName())));
      }
    });
    setContentView(t);
    // False stops startHost for now; the game frame is put back by startHost once access exists.
    return false;
  }

  private static String readText(File f) {
    try {
      return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // Null for a missing or unreadable file, which ensureImported treats as no pack present.
      return null;
    }
  }

  /**
   * Returns the trimmed text after "PRODUCT=" on the first line starting with it, so "PRODUCT= abc
   * " gives "abc"; null input or no such line gives null.
   */
  private static String packProduct(String info) {
    if (info != null) {
      for (String line : info.split("\n")) {
        if (line.startsWith("PRODUCT=")) return line.substring(8).trim();
      }
    }
    return null;
  }

  // Copies a new pack into the private runtime; true when the runtime is ready to start.
  private boolean ensureImported(File source) {
    // While a copy runs nothing is checked; the import thread itself calls startHost when it
    // finishes.
    if (importing) return false;
    File runtime = new File(getFilesDir(), "dm");
    String want = readText(new File(source, "pack_info.txt"));
    String have = readText(new File(runtime, "pack_info.txt"));
    // The whole pack_info.txt text is compared, so any change in it triggers a full copy; with no
    // pack at the source, the installed one is only validated below.
    if (want != null && !want.equals(have)) {
      String product = packProduct(want);
      // A pack built for another product is refused before anything is copied.
      if (!BuildConfig.DM_PRODUCT.equals(product)) {
        showStartError(getString(R.string.dmAndroidImportVersion, product));
        return false;
      }
      importing = true;
      TextView t = new TextView(this);
      t.setTextSize(20);
      t.setPadding(64, 64, 64, 64);
      t.setText(getString(R.string.dmAndroidImporting, 0));
      setContentView(t);
      // Copying runs off the UI thread; progress updates and the final result are posted back with
      // runOnUiThread.
      new Thread(() -> {
        String error = null;
        try {
          importPack(source, runtime, percent -> runOnUiThread(() ->
              t.setText(getString(R.string.dmAndroidImporting, percent))));
        } catch (IOException e) {
          error = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        String failure = error;
        runOnUiThread(() -> {
          // importing is cleared on the UI thread before startHost, so its guard lets the start
          // continue.
          importing = false;
          if (failure != null) {
            showStartError(getString(R.string.dmAndroidImportFailed, failure));
          } else {
            startHost();
          }
        });
      }, "dm-import").start();
      return false;
    }
    // With no installed pack (have is null) this returns true and the start goes on; a pack of
    // another product is refused.
    String product = packProduct(have);
    if (have != null && !BuildConfig.DM_PRODUCT.equals(product)) {
      showStartError(getString(R.string.dmAndroidImportVersion, product));
      return false;
    }
    return true;
  }

  /**
   * All five items must exist in the source pack; each is copied into import.part and then moved
   * into place item by item.
   */
  private static final String[] IMPORT_ITEMS = {
      "out", "shaders", "overlay", "derived.tsv", "pack_info.txt"
  };

  private static void importPack(File p, File runtime, Progress progress)
      throws IOException {
    // Copy everything into a hidden part directory first, then move it into place.
    for (String item : IMPORT_ITEMS) {
      // Missing items are detected before anything is copied or deleted.
      if (!new File(p, item).exists()) throw new IOException("missing " + item);
    }
    File part = new File(runtime, "import.part");
    // A part directory left over from an earlier attempt is removed first.
    deleteTree(part);
    long sum = 0;
    for (String item : IMPORT_ITEMS) {
      sum += treeSize(new File(p, item));
    }
    final long total = sum;
    final long[] done = {0};
    // Progress is reported only when the integer percent changes, so at most 101 calls;
    // Math.max(1, total) avoids dividing by zero when every item is empty.
    final int[] shown = {-1};
    // One 1 MiB buffer is shared by every file copy of this import.
    byte[] buffer = new byte[1 << 20];
    for (String item : IMPORT_ITEMS) {
      copyTree(new File(p, item), new File(part, item), buffer, bytes -> {
          done[0] += bytes;
          int percent = (int) (done[0] * 100 / Math.max(1, total));
          if (percent != shown[0]) {
            shown[0] = percent;
            progress.percent(percent);
          }
      });
    }
    for (String item : IMPORT_ITEMS) {
      File from = new File(part, item);
      File to = new File(runtime, item);
      // The installed item is deleted before the rename, because renameTo does not replace an
      // existing directory.
      deleteTree(to);
      if (!from.renameTo(to)) throw new IOException("rename " + item);
    }
    deleteTree(part);
  }

  private interface Progress {
    void percent(int percent);
  }

  private interface Copied {
    void bytes(long count);
  }

  /**
   * Sums file lengths recursively; a directory that cannot be listed counts as 0 bytes.
   */
  private static long treeSize(File f) {
    if (!f.isDirectory()) return f.length();
    long n = 0;
    File[] list = f.listFiles();
    if (list != null) {
      for (File c : list) {
        n += treeSize(c);
      }
    }
    return n;
  }

  /**
   * Mirrors the tree of from into to, creating directories as needed, and reports every written
   * chunk to copied so importPack can compute its percentage.
   */
  private static void copyTree(File from, File to, byte[] buffer, Copied copied)
          throws IOException {
    if (from.isDirectory()) {
      if (!to.isDirectory() && !to.mkdirs()) {
        throw new IOException("mkdir " + to.getName());
      }
      File[] list = from.listFiles();
      // An unlistable directory is an error here, unlike in treeSize, because silently skipping it
      // would leave an incomplete copy.
      if (list == null) throw new IOException("list " + from.getName());
      for (File c : list) {
        copyTree(c, new File(to, c.getName()), buffer, copied);
      }
      return;
    }
    File parent = to.getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
        throw new IOException("mkdir " + parent.getName());
    }
    try (InputStream in = new FileInputStream(from);
         OutputStream out = new FileOutputStream(to)) {
      int n;
      while ((n = in.read(buffer)) > 0) {
        out.write(buffer, 0, n);
        copied.bytes(n);
      }
    }
  }

  /**
   * Deletes children before their parent; a path that does not exist is not an error, but anything
   * that exists and cannot be deleted throws.
   */
  private static void deleteTree(File f) throws IOException {
    File[] list = f.isDirectory() ? f.listFiles() : null;
    if (list != null) for (File c : list) deleteTree(c);
    if (f.exists() && !f.delete()) throw new IOException("delete " + f.getName());
  }

  /**
   * Index 0 is full resolution, so applyDoomSettings sets DM_DOOM_RES only for indexes 1 to 3;
   * RES_LABELS must stay parallel.
   */
  static final float[] RES_FRACTIONS = {1.0f, 0.85f, 0.75f, 0.67f};
  static final String[] RES_LABELS = {"100% (720p)", "85% (612p)", "75% (540p)", "67% (480p)"};
  /**
   * Index 0 means off, so DM_GFX_SHARPEN is set only for indexes 1 to 3; the D3 and non-D3 label
   * arrays both follow this order.
   */
  static final String[] SHARPEN_STOPS = {"", "1.0", "0.5", "0.2"};
  static final String[] SHARPEN_LABELS = {"Выкл", "Слабая", "Средняя", "Сильная"};
  /**
   * Stored as a float under "aa" and turned back into a radio index with nearest; AA_LABELS must
   * stay parallel.
   */
  static final float[] AA_STRENGTHS = {0f, 0.5f, 1.0f, 1.5f, 2.0f};
  static final String[] AA_LABELS = {"Как на Switch", "0.5", "1", "1.5", "2"};

  /**
   * The index is the XC2 aspect mode itself (0 bars, 1 stretch, 2 wide), stored under "aspect".
   */
  static final String[] ASPECT_LABELS = {
      "Нативное 16:9 (чёрные полосы по бокам)",
      "Нативное, растянуть на весь экран",
      "Расширенное (шире обзор, со следующего запуска)"
  };

  /**
   * Look gains and dead zones are stored as floats in doom_controls and mapped back to their radio
   * buttons with nearest.
   */
  static final float[] LOOK_GAINS = {0.6f, 0.8f, 1.0f, 1.3f, 1.7f};
  static final String[] LOOK_LABELS = {"0.6", "0.8", "1.0", "1.3", "1.7"};

  static final float[] DEADZONES = {0f, 0.08f, 0.15f, 0.25f};
  static final String[] DEADZONE_LABELS = {"Нет", "Малая", "Средняя", "Большая"};

  /**
   * Returns the index of the value closest to x, keeping the earlier one on a tie;
   * nearest(DEADZONES, 0.1f) compares distances 0.1, 0.02, 0.05 and 0.15 and returns 1.
   */
  static int nearest(float[] v, float x) {
    int b = 0;
    for (int i = 1; i < v.length; i++) if (Math.abs(v[i] - x) < Math.abs(v[b] - x)) b = i;
    return b;
  }

  /**
   * d3FpsLimit turns any stored value other than 30 into 60, so only these two caps reach
   * DM_PRESENT_MAX_HZ.
   */
  static final int[] D3_FPS_LIMITS = {30, 60};
  // The first entry follows the system; its label comes from the resources.
  static final String[] D3_LANG_CODES = {"", "ru", "en-US", "en-GB"};
  /**
   * The null first label is replaced with the localized "system" string when the dialog is built.
   */
  static final String[] D3_LANG_LABELS = {null, "Русский", "English (US)", "English (UK)"};
  // The language the app's own settings are shown in.
  static final String[] D3_UI_LANGS = {"", "ru", "en", "zh"};
  static final String[] D3_UI_LANG_LABELS = {null, "Русский", "English", "简体中文"};
  static final int[] D3_SHARPEN_LABELS = {
      R.string.d3_off, R.string.d3_low, R.string.d3_medium, R.string.d3_high
  };
  static final int[] D3_DZ_LABELS = {
      R.string.d3_dz_none, R.string.d3_dz_small, R.string.d3_dz_medium, R.string.d3_dz_large
  };
  static final int[] D3_GEAR_LABELS = {R.string.d3_gear_normal, R.string.d3_gear_faded};
  /**
   * The preference "cpu_cores" stores the index; the string at that index goes to DM_CPU_CORES and
   * its position matches D3_CPU_LABELS.
   */
  static final String[] D3_CPU_MODES = {"auto", "big", "all"};
  static final int[] D3_CPU_LABELS = {R.string.d3_cpu_auto, R.string.d3_cpu_big, R.string.d3_cpu_all};
  /**
   * "1" is the neutral multiplier: multLabels shows it as off and applyDoomSettings unsets the
   * variable for it.
   */
  static final String[] D3_MULTS = {"1", "1.25", "1.5", "2", "3"};

  private static String[] multLabels(Context ui) {
    String[] l = new String[D3_MULTS.length];
    // Entry 0 reads as off and the others as a times sign followed by the factor.
    l[0] = ui.getString(R.string.d3_off);
    for (int i = 1; i < l.length; i++) l[i] = "×" + D3_MULTS[i];
    return l;
  }

  /**
   * Parallel to D3_CHEAT_LABELS, 15 entries each; ticked keys are saved comma-separated under
   * "d3_cheats" and passed on as DM_D3_CHEATS.
   */
  static final String[] D3_CHEAT_KEYS = {
      "god", "easykill", "dbgflags", "difficulty", "portal", "cooldowns", "resource",
      "craft", "cube", "gem100", "gemfast", "orbs", "legendary", "equipany", "reddmg"
  };
  static final int[] D3_CHEAT_LABELS = {
      R.string.d3_cheat_god, R.string.d3_cheat_easykill, R.string.d3_cheat_dbgflags,
      R.string.d3_cheat_difficulty, R.string.d3_cheat_portal, R.string.d3_cheat_cooldowns,
      R.string.d3_cheat_resource, R.string.d3_cheat_craft, R.string.d3_cheat_cube,
      R.string.d3_cheat_gem100, R.string.d3_cheat_gemfast, R.string.d3_cheat_orbs,
      R.string.d3_cheat_legendary, R.string.d3_cheat_equipany, R.string.d3_cheat_reddmg
  };
  /**
   * Index 0 means no loot rule; any other key is appended to the cheat list as one more token.
   */
  static final String[] D3_LOOT_KEYS = {"", "ancient", "primal", "noprimal", "noancient"};

  /**
   * Parallel to D3_BUFF_LABELS, 21 entries each; ticked keys are saved comma-separated under
   * "d3_buffs", and D3_THEMES names its buffs with these keys.
   */
  static final String[] D3_BUFF_KEYS = {
      "goblins", "bags", "grandeur", "nightmares", "triune", "pandemonium", "kanai", "tempests",
      "clones", "cube4", "ethereal", "shards", "swarm", "sanctified", "alchemy", "nesting",
      "keystones", "bloodshards", "anniversary", "eggworld", "igr"
  };
  static final int[] D3_BUFF_LABELS = {
      R.string.d3_buff_goblins, R.string.d3_buff_bags, R.string.d3_buff_grandeur,
      R.string.d3_buff_nightmares, R.string.d3_buff_triune, R.string.d3_buff_pandemonium,
      R.string.d3_buff_kanai, R.string.d3_buff_tempests, R.string.d3_buff_clones,
      R.string.d3_buff_cube4, R.string.d3_buff_ethereal, R.string.d3_buff_shards,
      R.string.d3_buff_swarm, R.string.d3_buff_sanctified, R.string.d3_buff_alchemy,
      R.string.d3_buff_nesting, R.string.d3_buff_keystones, R.string.d3_buff_bloodshards,
      R.string.d3_buff_anniversary, R.string.d3_buff_eggworld, R.string.d3_buff_igr
  };
  // Season number followed by the buffs of that season's theme.
  static final String[] D3_THEMES = {
      "14 goblins", "15 bags", "16 grandeur", "17 nightmares", "18 triune", "19 pandemonium",
      "20 kanai", "21 tempests", "22 clones cube4", "24 ethereal", "25 shards", "26 swarm",
      "27 sanctified", "28 alchemy", "29 nesting", "30 shards", "31 kanai", "32 ethereal",
      "33 clones cube4", "34 sanctified", "35 pandemonium", "36 shards", "37 kanai"
  };

  /**
   * Every edition keeps its game settings in the same "doom_graphics" file, even where the keys
   * differ.
   */
  private SharedPreferences doomPrefs() {
    return getSharedPreferences("doom_graphics", MODE_PRIVATE);
  }

  // Hands the saved settings to the native side through the environment before it starts.
  private void applyDoomSettings() {
    SharedPreferences p = doomPrefs();
    try {
      // XC2: DRS defaults to on, and only aspect mode 2 sets the wide variable; any other mode
      // unsets it.
      if (XC2) {
        Os.setenv("DM_XC2_DRS", p.getBoolean("xc2_drs", true) ? "1" : "0", true);
        startedAspect = p.getInt("aspect", ASPECT_DEFAULT);
        if (startedAspect == 2) {
          Os.setenv("DM_XC2_WIDE", "1", true);
        } else {
          Os.unsetenv("DM_XC2_WIDE");
        }
      } else if (D3) {
        // The DOOM resolution variables are cleared so the D3 native side never sees them.
        Os.unsetenv("DM_DOOM_DRS");
        Os.unsetenv("DM_DOOM_RES");
        Os.setenv("DM_PRESENT_MAX_HZ", String.valueOf(d3FpsLimit()), true);
        Os.setenv("DM_CPU_CORES", D3_CPU_MODES[d3CpuCores()], true);
        // DM_OPMODE is 1 for docked and 0 for handheld; the mode and the aspect below are recorded
        // for d3RenderSize and applyAspectLayout.
        startedHandheld = p.getBoolean("handheld", false);
        Os.setenv("DM_OPMODE", startedHandheld ? "0" : "1", true);
        startedAspect = p.getInt("aspect", 0);
        // Mode 2 asks for the screen-fitted wide render and mode 3 for 4:3; modes 0 and 1 render
        // at 16:9 and differ only in the surface layout.
        if (startedAspect == 2) {
          Os.setenv("DM_D3_WIDE", "1", true);
        } else if (startedAspect == 3) {
          Os.setenv("DM_D3_WIDE", "4:3", true);
        } else {
          Os.unsetenv("DM_D3_WIDE");
        }
        startedNative = p.getBoolean("d3_native_res", false);
        if (startedNative) {
          Os.setenv("DM_D3_HEIGHT", "native", true);
        } else {
          Os.unsetenv("DM_D3_HEIGHT");
        }
        Os.setenv("DM_GFX_ANISO", p.getBoolean("d3_aniso", false) ? "4" : "0", true);
        // Only the stored value 1 turns upscaling to automatic; any other value is off.
        Os.setenv("DM_GFX_UPSCALE", p.getInt("d3_upscale", 0) == 1 ? "auto" : "0", true);
        Os.setenv("DM_D3_DRS", p.getBoolean("d3_drs", true) ? "auto" : "off", true);
        // Present thread crashes are counted per app version.
        File ptc = new File(getFilesDir(), "pt-crashes");
        // A build with another version code deletes the crash counter file and stores this build's
        // code, so counting starts over for each version.
        if (p.getInt("pt_crash_vc", 0) != 100226) {
          if (ptc.delete()) crumb("present thread: crash count reset for version 100226");
          p.edit().putInt("pt_crash_vc", 100226).apply();
        }
        // The mode is clamped to 0 automatic, 1 forced on, 2 forced off; the counter is the byte
        // length of files/pt-crashes, so an automatic mode with 1 byte stays on and with 2 bytes
        // turns off.
        int mode = Math.max(0, Math.min(2, p.getInt("d3_present", 0)));
        long n = ptc.length();
        // Automatic mode turns the present thread off from its second crash.
        boolean on = mode == 1 || mode == 0 && n < 2;
        Os.setenv("DM_GFX_PRESENT_THREAD", on ? "1" : "0", true);
        if (mode != 0) {
          crumb("present thread: " + (mode == 1 ? "on" : "off") + " by the gear (d3_present="
              + mode + ")" + (n > 0 ? ", " + n + " crash(es) of it in this version" : ""));
        } else if (n > 0) {
          crumb("present thread: " + n
              + " crash(es) of the present thread in this version (files/pt-crashes): "
              + (on ? "still on (automatically off from the second)"
                  : "automatically off, presents inline (DM_GFX_PRESENT_THREAD=0)"));
        }
        // Layout 1 means buttons are mapped by label rather than by position; PauseMenu reads the
        // same choice from its static field.
        boolean byLetter = p.getInt("d3_pad_layout", 0) == 1;
        Os.setenv("DM_PAD_LAYOUT", byLetter ? "label" : "position", true);
        PauseMenu.byLetter = byLetter;
        // Zoom is clamped to 100 to 140 percent, the same range the settings slider offers.
        Os.setenv("DM_D3_ZOOM",
            String.valueOf(Math.max(100, Math.min(140, p.getInt("d3_zoom", 100)))), true);
        Os.setenv("DM_D3_WIDE_STRETCH_LOADING",
            p.getBoolean("d3_stretch_loading", true) ? "1" : "0", true);
        Os.setenv("DM_LOG_PUBLIC", CrashLog.logsOn(this) ? "1" : "0", true);
        // A season of 0 means none, and the variable is removed so no earlier value in the process
        // stays active.
        int season = p.getInt("d3_season", 0);
        if (season > 0) {
          Os.setenv("DM_D3_SEASON", String.valueOf(season), true);
        } else {
          Os.unsetenv("DM_D3_SEASON");
        }
        // Empty buff and cheat lists, and the neutral speed "1", unset their variables instead of
        // passing empty or neutral values.
        String buffs = p.getString("d3_buffs", "");
        if (!buffs.isEmpty()) {
          Os.setenv("DM_D3_BUFFS", buffs, true);
        } else {
          Os.unsetenv("DM_D3_BUFFS");
        }
        String cheats = p.getString("d3_cheats", "");
        if (!cheats.isEmpty()) {
          Os.setenv("DM_D3_CHEATS", cheats, true);
        } else {
          Os.unsetenv("DM_D3_CHEATS");
        }
        String speed = p.getString("d3_speed", "1");
        if (!"1".equals(speed)) {
          Os.setenv("DM_D3_SPEED", speed, true);
        } else {
          Os.unsetenv("DM_D3_SPEED");
        }
        String atk = p.getString("d3_atkspeed", "1");
        if (!"1".equals(atk)) {
          Os.setenv("DM_D3_ATKSPEED", atk, true);
        } else {
          Os.unsetenv("DM_D3_ATKSPEED");
        }
        if (p.getBoolean("d3_challenge", false)) {
          Os.setenv("DM_D3_CHALLENGE", "1", true);
        } else {
          Os.unsetenv("DM_D3_CHALLENGE");
        }
        // The pad count is recorded because updatePadVisibility keeps the touch pad for value 2;
        // LAN play defaults to on.
        startedMpPads = p.getInt("mp_pads", 0);
        Os.setenv("DM_MP_PADS", String.valueOf(startedMpPads), true);
        Os.setenv("DM_LDN", p.getBoolean("mp_lan", true) ? "1" : "0", true);
      } else {
        if (p.getBoolean("drs", false)) {
          Os.setenv("DM_DOOM_DRS", "1", true);
        } else {
          Os.unsetenv("DM_DOOM_DRS");
        }
        int res = p.getInt("res", 0);
        if (res > 0 && res < RES_FRACTIONS.length) {
          Os.setenv("DM_DOOM_RES", String.valueOf(RES_FRACTIONS[res]), true);
        } else {
          Os.unsetenv("DM_DOOM_RES");
        }
      }
      // Sharpening is shared by every edition and is passed only for the three non-off stops.
      int sh = p.getInt("sharpen", 0);
      if (sh > 0 && sh < SHARPEN_STOPS.length) {
        Os.setenv("DM_GFX_SHARPEN", SHARPEN_STOPS[sh], true);
      } else {
        Os.unsetenv("DM_GFX_SHARPEN");
      }
      File drivers = new File(getFilesDir(), "drivers");
      // D3 lets VkDrivers prepare its packages and prunes copies whose source vanished; other
      // editions export the library paths, extract the bundled drivers and copy the player's
      // packages from Download.
      if (D3) {
        vkDrivers().prepare();
        pruneDrivers(p, drivers);
      } else {
        Os.setenv("DM_NATIVE_LIB_DIR", getApplicationInfo().nativeLibraryDir, true);
        Os.setenv("DM_DRIVERS_DIR", drivers.getAbsolutePath(), true);
        vkDrivers().extractBundled(drivers);
        importDrivers(new File(Environment.getExternalStorageDirectory(),
            "Download/" + DATA_DIR + "/drivers"), drivers);
      }
      // Aim assist strength exists only for the plain DOOM editions.
      if (!XC2 && !D3) {
        Os.setenv("DM_AA_STRENGTH", String.valueOf(p.getFloat("aa", 1.0f)), true);
      }
      Os.setenv("DM_RUMBLE", p.getBoolean("rumble", false) ? "1" : "0", true);
      String lang = p.getString("lang", "");
      // The game language variable is set only when one was chosen.
      if (!lang.isEmpty()) Os.setenv("DM_LANG", lang, true);
      // D3 lets VkDrivers choose and export its driver; elsewhere the saved package, or the
      // default one, goes to DM_VK_DRIVER, and an empty choice removes the variable so the system
      // driver is used.
      if (D3) {
        vkDrivers().choose();
      } else {
        String drv = p.getString("driver", defaultDriver());
        if (!drv.isEmpty()) {
          Os.setenv("DM_VK_DRIVER", drv, true);
        } else {
          Os.unsetenv("DM_VK_DRIVER");
        }
      }
      // Off Adreno, collect extra diagnostics for the first minutes.
      if (D3 && !kgsl()) {
        // Overwrite is false here, so values already present in the environment are kept.
        Os.setenv("DM_NVN_FRAMES", "120", false);
        Os.setenv("DM_GFX_PASS_PROF", "60 600 7200", false);
        crumb("diagnostics on (not an Adreno GPU: " + hardwareSummary()
            + "): NVN calls of 120 frames, pass profile for ~2 min");
      }
    } catch (ErrnoException e) {
      Log.e("dm", "doom settings: " + e);
    }
  }

  /**
   * Returns the driver package to use when the player chose none, or "" for the system driver.
   * kgsl must exist and the GPU must not be too old. A package whose manifest pattern matches the
   * GPU is preferred over the fixed model mapping. Every package is returned only when its
   * directory holds a library.
   */
  private String defaultDriver() {
    if (!turnipPossible()) return "";
    File dir = new File(getFilesDir(), "drivers");
    int m = adrenoModel(gpuModel());
    // An unreadable GPU model gets the default package only when qualcommSoc() matches.
    if (m <= 0) return qualcommSoc() ? pkgIfPresent(dir, DEFAULT_DRIVER) : "";
    if (AdrenoModel.tooOldForTurnip(m)) return "";
    String auto = autoDriverForGpu(dir);
    if (auto != null) return auto;
    // Models 710, 720 and 722 use DRIVER_A710, and 800 to 899 use DRIVER_A8XX; any other model
    // uses DEFAULT_DRIVER.
    if (m == 710 || m == 720 || m == 722) return pkgIfPresent(dir, DRIVER_A710);
    if (m >= 800 && m < 900) return pkgIfPresent(dir, DRIVER_A8XX);
    return pkgIfPresent(dir, DEFAULT_DRIVER);
  }

  private static String pkgIfPresent(File dir, String name) {
    // Returns name only when its directory holds a .so, otherwise "".
    return hasDriverLib(new File(dir, name)) ? name : "";
  }

  /**
   * Reused by frameStats on every call instead of allocating a new array.
   */
  private final float[] driverStats = new float[4];

  static int adrenoModel(String gpu) { return AdrenoModel.of(gpu); }

  static boolean kgsl() {
    // The GPU is detected by the presence of its kernel device node or sysfs entry.
    return new File("/dev/kgsl-3d0").exists() || new File("/sys/class/kgsl/kgsl-3d0").exists();
  }

  static boolean turnipPossible() {
    if (!kgsl()) return false;
    int m = adrenoModel(gpuModel());
    // An unknown model is accepted only when qualcommSoc() matches; a known model must not be too
    // old per AdrenoModel.tooOldForTurnip.
    if (m <= 0) return qualcommSoc();
    return !AdrenoModel.tooOldForTurnip(m);
  }

  static String hardwareSummary() {
    String g = gpuModel();
    // Used in log lines; an empty GPU model is shown as "-".
    return "gpu_model=" + (g.isEmpty() ? "-" : g) + " kgsl=" + kgsl() + " mali=" + mali()
        + " pvr=" + powervr() + " SoC=" + Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL;
  }

  static boolean mali() { return new File("/dev/mali0").exists(); }

  static boolean powervr() { return new File("/dev/pvrsrvkm").exists(); }

  static boolean qualcommSoc() {
    // Lowercases the SoC maker and hardware name and accepts any of three vendor substrings.
    String s = (Build.SOC_MANUFACTURER + " " + Build.HARDWARE).toLowerCase(Locale.ROOT);
    return s.contains("qti") || s.contains("qualcomm") || s.contains("qcom");
  }

  static String gpuModel() {
    // First line of the sysfs gpu_model file, trimmed; "" when the file is missing or empty.
    try (BufferedReader r = new BufferedReader(
        new FileReader("/sys/class/kgsl/kgsl-3d0/gpu_model"))) {
      String l = r.readLine();
      return l == null ? "" : l.trim();
    } catch (IOException e) {
      return "";
    }
  }

  // The package whose manifest "auto" pattern matches this GPU, if it is installed.
  static String autoDriverForGpu(File dir) {
    // Without a GPU model no pattern can match, so the manifest is not read.
    String gpu = gpuModel();
    if (gpu.isEmpty()) return null;
    try {
      JSONArray pk = new JSONObject(readSmall(new File(dir, "manifest.json")))
          .getJSONArray("packages");
      for (int i = 0; i < pk.length(); i++) {
        JSONObject o = pk.getJSONObject(i);
        String re = o.optString("auto", "");
        String name = o.getString("name");
        // Each package's "auto" regex is searched with find, so a partial match is enough; the
        // first match in manifest order that is installed wins.
        if (!re.isEmpty() && Pattern.compile(re).matcher(gpu).find()
            && hasDriverLib(new File(dir, name))) {
          return name;
        }
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  /**
   * Reads the whole file into memory and decodes it as UTF-8.
   */
  static String readSmall(File f) throws IOException {
    try (InputStream in = new FileInputStream(f)) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
      return b.toString("UTF-8");
    }
  }

  // GET with manual redirects (at most 5) and a size limit.
  static byte[] httpGet(String url, int max) throws IOException {
    for (int hop = 0; hop < 5; hop++) {
      // Each hop opens a new connection with a 10 s connect and 30 s read timeout, and redirects
      // are followed here rather than by the connection itself.
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(10000);
      c.setReadTimeout(30000);
      c.setInstanceFollowRedirects(false);
      int code = c.getResponseCode();
      // A 3xx code goes to the redirect handling below; any other code except 200 throws with the
      // code and URL.
      if (code / 100 != 3) {
        if (code != 200) {
          c.disconnect();
          throw new IOException("HTTP " + code + " " + url);
        }
        try (InputStream in = c.getInputStream()) {
          ByteArrayOutputStream b = new ByteArrayOutputStream();
          byte[] buf = new byte[65536];
          int n;
          while ((n = in.read(buf)) > 0) {
            b.write(buf, 0, n);
            // The body is counted as it arrives, so more than max bytes throws without reading the
            // rest.
            if (b.size() > max) throw new IOException("too large: " + url);
          }
          return b.toByteArray();
        } finally {
          c.disconnect();
        }
      }
      url = c.getHeaderField("Location");
      c.disconnect();
      // A redirect without Location ends the loop, which then throws the same error as five
      // redirects in a row.
      if (url == null) break;
      url = new URL(c.getURL(), url).toString(); // a relative Location is taken from this URL
    }
    throw new IOException("too many redirects");
  }

  /**
   * Returns the SHA-256 digest as 64 lowercase hex characters, or "" if the algorithm is
   * unavailable.
   */
  static String sha256(byte[] d) {
    try {
      byte[] h = MessageDigest.getInstance("SHA-256").digest(d);
      StringBuilder sb = new StringBuilder();
      for (byte x : h) sb.append(String.format("%02x", x));
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      return "";
    }
  }

  // Installed driver packages: directories holding a .so, sorted by name.
  String[] driverPackages() {
    File[] dirs = new File(getFilesDir(), "drivers").listFiles();
    ArrayList<String> out = new ArrayList<>();
    if (dirs != null) {
      for (File d : dirs) {
        // Hidden names and ".tmp" directories, which unzipDriver uses while unpacking, are never
        // listed.
        File[] fs = d.isDirectory() && !d.getName().startsWith(".")
            && !d.getName().endsWith(".tmp") ? d.listFiles() : null;
        if (fs == null) continue;
        for (File f : fs) {
          if (f.getName().endsWith(".so")) {
            out.add(d.getName());
            break;
          }
        }
      }
    }
    Collections.sort(out);
    return out.toArray(new String[0]);
  }

  /**
   * Returns the "name" from meta.json followed by the directory name in parentheses; a missing
   * file, bad JSON or an empty name gives the directory name alone.
   */
  String driverLabel(String name) {
    File m = new File(new File(new File(getFilesDir(), "drivers"), name), "meta.json");
    try (FileInputStream in = new FileInputStream(m)) {
      // At most 64 KiB are read, with a single read call.
      byte[] b = new byte[(int) Math.min(m.length(), 65536)];
      int n = in.read(b);
      String t = new JSONObject(new String(b, 0, Math.max(n, 0), "UTF-8")).optString("name", "");
      if (!t.isEmpty()) return t + " (" + name + ")";
    } catch (Exception ignored) {
    }
    return name;
  }

  // Copies driver packages the player put under Download/<DATA_DIR>/drivers (folders or zips).
  static void importDrivers(File src, File dst) {
    File[] dirs = src.listFiles();
    if (dirs == null) return;
    for (File d : dirs) {
      // Zips are accepted only in D3 builds and unpacked only while the target has no library yet,
      // so an existing package is not unpacked again on every start.
      if (D3 && d.isFile() && d.getName().endsWith(".zip")) {
        String name = d.getName().substring(0, d.getName().length() - 4);
        File out = new File(dst, name);
        if (!hasDriverLib(out)) {
          try (InputStream in = new FileInputStream(d)) {
            unzipDriver(in, out);
            Log.i("dm", "driver package " + name + ": unpacked from zip");
          } catch (IOException e) {
            Log.e("dm", "driver package " + d.getName() + ": " + e);
          }
        }
        if (hasDriverLib(out)) {
          markDriver(out, DRIVER_FROM_USER);
          // The origin is recorded only when none exists, keeping an earlier origin record.
          if (VkDrivers.readOrigin(out) == null) VkDrivers.writeOrigin(out, "import", d.getPath());
        }
      } else {
        File[] files = d.isDirectory() ? d.listFiles() : null;
        if (files == null) continue;
        File out = new File(dst, d.getName());
        out.mkdirs();
        // For D3 folder packages the marker and origin are rewritten on every import.
        if (D3) markDriver(out, DRIVER_FROM_USER);
        if (D3) VkDrivers.writeOrigin(out, "import", d.getPath());
        for (File f : files) {
          File o = new File(out, f.getName());
          // A file whose copy already has the same length counts as copied; .dm_origin from the
          // source is never copied over the one written here.
          if (o.length() == f.length() || f.getName().equals(".dm_origin")) continue;
          try (InputStream in = new FileInputStream(f);
               OutputStream os = new FileOutputStream(o)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            Log.i("dm", "driver package " + d.getName() + ": " + f.getName() + " copied");
          } catch (IOException e) {
            Log.e("dm", "driver package " + d.getName() + ": " + e);
          }
        }
      }
    }
  }

  /**
   * Creates an empty marker file if it is not there yet; failure is ignored.
   */
  static void markDriver(File d, String mark) {
    File m = new File(d, mark);
    if (!m.isFile()) {
      try {
        m.createNewFile();
      } catch (IOException ignored) {
      }
    }
  }

  // Whether a package came from the player rather than the app or the manifest.
  private boolean userDriver(File dir, String name) {
    // Decides in this order: a bundled asset name is not the player's, the user marker says it is,
    // the download marker says it is not, a stored origin counts only for "import", a manifest
    // entry means it is not, and anything left is the player's.
    File d = new File(dir, name);
    try {
      String[] b = getAssets().list("drivers");
      if (b != null && Arrays.asList(b).contains(name)) return false;
    } catch (IOException e) {
      // If the bundled list cannot be read, the package counts as not the player's, so
      // pruneDrivers keeps it.
      return false;
    }
    if (new File(d, DRIVER_FROM_USER).isFile()) return true;
    if (new File(d, DRIVER_FROM_NET).isFile()) return false;
    String[] origin = VkDrivers.readOrigin(d);
    if (origin != null) return "import".equals(origin[0]);
    try {
      JSONArray pk = new JSONObject(readSmall(new File(dir, "manifest.json")))
          .getJSONArray("packages");
      for (int i = 0; i < pk.length(); i++) {
        if (name.equals(pk.getJSONObject(i).optString("name"))) return false;
      }
    } catch (Exception ignored) {
    }
    return true;
  }

  // Removes the copies of player packages whose source is gone from Download.
  private void pruneDrivers(SharedPreferences p, File dir) {
    File src = new File(Environment.getExternalStorageDirectory(), "Download/" + DATA_DIR + "/drivers");
    // When the Download folder of this edition cannot be listed, whether missing or without
    // permission, nothing is pruned, so inaccessible storage never removes installed copies.
    if (src.getParentFile() == null || src.getParentFile().listFiles() == null) return;
    for (String name : driverPackages()) {
      if (!new File(src, name).isDirectory() && !new File(src, name + ".zip").isFile()
          && userDriver(dir, name)) {
        deleteDriverTree(new File(dir, name));
        crumb("driver package " + name + ": gone from " + src.getName() + "/, its copy removed");
        // A saved choice pointing at the removed package is dropped, so the next start falls back
        // to the default driver.
        if (name.equals(p.getString("driver", null))) {
          p.edit().remove("driver").apply();
          crumb("driver: the saved choice " + name + " was removed, back to the default "
              + defaultDriver());
        }
      }
    }
  }

  /**
   * Removes the player's source folder and zip from Download, then the private copy; clears a
   * matching saved choice and adds the name to the "driver_removed" set. The result tells whether
   * the private copy is gone.
   */
  private boolean deleteUserDriver(String name) {
    File src = new File(Environment.getExternalStorageDirectory(), "Download/" + DATA_DIR + "/drivers");
    File sd = new File(src, name);
    File sz = new File(src, name + ".zip");
    if (sd.isDirectory()) deleteDriverTree(sd);
    if (sz.isFile()) sz.delete();
    if (sd.exists() || sz.exists()) {
      Log.e("dm", "driver package " + name + ": its source in " + src + " could not be deleted");
    }
    File d = new File(new File(getFilesDir(), "drivers"), name);
    deleteDriverTree(d);
    SharedPreferences p = doomPrefs();
    if (name.equals(p.getString("driver", null))) p.edit().remove("driver").apply();
    // The stored set is copied into a new HashSet before changing it, because a set returned by
    // SharedPreferences must not be modified.
    Set<String> rm = new HashSet<>(p.getStringSet("driver_removed", Collections.emptySet()));
    rm.add(name);
    p.edit().putStringSet("driver_removed", rm).apply();
    crumb("driver package " + name + ": deleted by the player");
    return !d.exists();
  }

  /**
   * Installed packages that are neither bundled assets nor recorded with origin "bundled"; these
   * are the ones offered for deletion.
   */
  private String[] userDriverPackages() {
    List<String> bundled;
    try {
      String[] b = getAssets().list("drivers");
      bundled = b != null ? Arrays.asList(b) : Collections.emptyList();
    } catch (IOException e) {
      bundled = Collections.emptyList();
    }
    ArrayList<String> out = new ArrayList<>();
    for (String n : driverPackages()) {
      String[] origin = VkDrivers.readOrigin(new File(new File(getFilesDir(), "drivers"), n));
      if (!bundled.contains(n) && (origin == null || !"bundled".equals(origin[0]))) out.add(n);
    }
    return out.toArray(new String[0]);
  }

  /**
   * Only direct children count, so a library in a subfolder does not make a package; a missing
   * directory gives false.
   */
  static boolean hasDriverLib(File d) {
    File[] fs = d.listFiles();
    if (fs != null) {
      for (File f : fs) {
        if (f.getName().endsWith(".so")) return true;
      }
    }
    return false;
  }

  /**
   * Unlike deleteTree, failures are ignored, so callers check the result themselves where it
   * matters.
   */
  static void deleteDriverTree(File f) {
    File[] fs = f.listFiles();
    if (fs != null) {
      for (File c : fs) deleteDriverTree(c);
    }
    f.delete();
  }

  // Unpacks only libraries, json and txt files, flat, into out (via a .tmp directory).
  static void unzipDriver(InputStream src, File out) throws IOException {
    File tmp = new File(out.getPath() + ".tmp");
    // The temporary directory from an earlier failed attempt is cleared first.
    deleteDriverTree(tmp);
    tmp.mkdirs();
    try (ZipInputStream z = new ZipInputStream(src)) {
      byte[] buf = new byte[65536];
      ZipEntry e;
      while ((e = z.getNextEntry()) != null) {
        if (e.isDirectory()) continue;
        // Paths inside the zip are flattened to their last name part, so entries from different
        // folders with the same name overwrite each other.
        String n = new File(e.getName()).getName();
        // Accepted names end in .so, carry a version such as .so.1 or .so.1.2, or end in .json or
        // .txt; all other entries are skipped.
        if (!n.endsWith(".so") && !n.matches(".+\\.so\\.[0-9][0-9.]*") && !n.endsWith(".json")
            && !n.endsWith(".txt")) {
          continue;
        }
        try (OutputStream os = new FileOutputStream(new File(tmp, n))) {
          int k;
          while ((k = z.read(buf)) > 0) os.write(buf, 0, k);
        }
      }
    }
    // A zip without any library leaves the existing package untouched and throws.
    if (!hasDriverLib(tmp)) {
      deleteDriverTree(tmp);
      throw new IOException("no driver library in the package");
    }
    // The old package is removed only after the new one unpacked successfully, then replaced by
    // renaming the temporary directory.
    deleteDriverTree(out);
    if (!tmp.renameTo(out)) throw new IOException("rename failed: " + out);
  }

  /**
   * Created on first use so driverHost can be passed to it after the activity exists.
   */
  VkDrivers vkDrivers() {
    if (vk == null) vk = new VkDrivers(driverHost);
    return vk;
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Only the driver zip picker's request code is handled; a cancelled pick is passed on as null
    // data.
    if (request == driverHost.driverZipRequest()) {
      DriverManager.picked(driverHost, result == RESULT_OK ? data : null);
    }
  }

  // Fills drvBox with the offered drivers; names[0] and g[0] receive the list and its group.
  private void driverList(LinearLayout drvBox, String want, String[][] names, RadioGroup[] g) {
    VkDrivers d = vkDrivers();
    drvBox.removeAllViews();
    ArrayList<String> offered = new ArrayList<>();
    StringBuilder hiddenWhy = new StringBuilder();
    // Packages VkDrivers reports a problem for are not offered; they are listed in a note with the
    // reason instead.
    for (String n : d.packages()) {
      String why = d.problem(n);
      if (why == null) {
        offered.add(n);
      } else {
        hiddenWhy.append("\n- ").append(d.label(n)).append(": ").append(d.reasonText(why));
      }
    }
    names[0] = offered.toArray(new String[0]);
    if (hiddenWhy.length() > 0) {
      note(drvBox, Ui.t(this,
          "Скрыты (не подходят этому телефону, " + VkDrivers.hardwareSummary() + "):",
          "Hidden (cannot run on this phone, " + VkDrivers.hardwareSummary() + "):") + hiddenWhy);
    }
    // Radio ids are 7000 for the system driver and 7001 onward for offered packages, matching
    // driverPicked.
    String[] labels = new String[names[0].length + 1];
    labels[0] = GearText.s(this, "gear_driver_system");
    for (int i = 0; i < names[0].length; i++) labels[i + 1] = d.label(names[0][i]);
    // want wins when it is "" or still offered; otherwise the saved choice or the default is
    // preselected, and a name not in the list leaves the system driver checked.
    String cur = want != null && (want.isEmpty() || offered.contains(want))
        ? want : doomPrefs().getString("driver", defaultDriver());
    int at = 0;
    for (int i = 0; i < names[0].length; i++) {
      if (names[0][i].equals(cur)) at = i + 1;
    }
    g[0] = radios(drvBox, labels, 7000, at, false);
  }

  private static String driverPicked(String[][] names, RadioGroup[] g) {
    // The checked id minus 7000 is the package position plus one: id 7002 gives names[0][1], while
    // 0, no group or an out-of-range id gives "" for the system driver.
    int k = g[0] == null ? 0 : g[0].getCheckedRadioButtonId() - 7000;
    return k > 0 && k <= names[0].length ? names[0][k - 1] : "";
  }

  private int d3FpsLimit() {
    return doomPrefs().getInt("fps_limit", 60) == 30 ? 30 : 60;
  }

  private int d3CpuCores() {
    // Clamped to a valid D3_CPU_MODES index so a bad stored value cannot index past the array.
    return Math.max(0, Math.min(D3_CPU_MODES.length - 1, doomPrefs().getInt("cpu_cores", 0)));
  }

  /**
   * Returns 0 when x is absent, which in the language arrays is the "system" entry.
   */
  private static int indexOf(String[] v, String x) {
    for (int i = 0; i < v.length; i++) {
      if (v[i].equals(x)) return i;
    }
    return 0;
  }

  // A setting label with "now" or "from the next start".
  private static String when(Context ui, int label, boolean now) {
    // Formats a label with a suffix saying whether the setting takes effect now or from the next
    // start.
    return ui.getString(R.string.d3_label_fmt, ui.getString(label),
        ui.getString(now ? R.string.d3_when_now : R.string.d3_when_next));
  }

  private TextView heading(LinearLayout box, String text) {
    TextView t = new TextView(this);
    t.setText(text);
    t.setPadding(0, 24, 0, 0);
    box.addView(t);
    return t;
  }

  private TextView note(LinearLayout box, String text) {
    TextView t = new TextView(this);
    t.setText(text);
    t.setAlpha(0.7f);
    box.addView(t);
    return t;
  }

  /**
   * Each button gets id idBase + i; the checked index is clamped into range, so a bad stored value
   * still checks a valid button.
   */
  private RadioGroup radios(LinearLayout box, String[] labels, int idBase, int checked,
      boolean horizontal) {
    RadioGroup g = new RadioGroup(this);
    g.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    for (int i = 0; i < labels.length; i++) {
      RadioButton r = new RadioButton(this);
      r.setText(labels[i]);
      r.setId(idBase + i);
      g.addView(r);
    }
    g.check(Math.min(Math.max(0, checked), labels.length - 1) + idBase);
    box.addView(g);
    return g;
  }

  private static String[] texts(Context ui, int[] ids) {
    String[] s = new String[ids.length];
    for (int i = 0; i < ids.length; i++) s[i] = ui.getString(ids[i]);
    return s;
  }

  /**
   * Maps the checked id back to an index clamped to 0 through n-1; with nothing checked the id is
   * -1, which clamps to 0.
   */
  private static int picked(RadioGroup g, int idBase, int n) {
    return Math.min(Math.max(0, g.getCheckedRadioButtonId() - idBase), n - 1);
  }

  /**
   * Builds the D3 settings dialog on the UI thread. Each radio group uses its own id base so that
   * picked() can turn ids back into indexes. Sliders and the layout choice write their preferences
   * at once, while everything else is written by the save runnable when the dialog is confirmed,
   * when pad editing starts or before a driver is deleted.
   */
  void showD3Settings() {
    runOnUiThread(() -> {
      Context ui = d3Ui();
      SharedPreferences p = doomPrefs();
      SharedPreferences cp = getSharedPreferences("doom_controls", 0);
      LinearLayout box = new LinearLayout(this);
      box.setOrientation(LinearLayout.VERTICAL);
      box.setPadding(48, 24, 48, 0);
      heading(box, when(ui, R.string.d3_ui_lang, true));
      // The static label array is cloned so the localized first entry never replaces its null
      // there.
      String[] uiLabels = D3_UI_LANG_LABELS.clone();
      uiLabels[0] = ui.getString(R.string.d3_system);
      String uiWas = p.getString("ui_lang", "");
      RadioGroup uiG = radios(box, uiLabels, 9100, indexOf(D3_UI_LANGS, uiWas), true);
      heading(box, when(ui, R.string.d3_game_lang, false));
      String[] langLabels = D3_LANG_LABELS.clone();
      langLabels[0] = ui.getString(R.string.d3_system);
      RadioGroup langG = radios(box, langLabels, 5000,
          indexOf(D3_LANG_CODES, p.getString("lang", "")), true);
      note(box, ui.getString(R.string.d3_game_lang_note));
      heading(box, when(ui, R.string.d3_mode, false));
      // The two mode labels start empty and are filled by d3ModeLabels, because they depend on the
      // aspect and native-height choices below.
      RadioGroup modeG = radios(box, new String[]{"", ""}, 1000,
          p.getBoolean("handheld", false) ? 1 : 0, false);
      note(box, ui.getString(R.string.d3_mode_note));
      CheckBox nativeC = new CheckBox(this);
      nativeC.setText(when(ui, R.string.d3_native_res, false));
      nativeC.setChecked(p.getBoolean("d3_native_res", false));
      box.addView(nativeC);
      note(box, ui.getString(R.string.d3_native_res_note));
      d3ModeLabels(modeG, ui, p.getInt("aspect", 0), nativeC.isChecked());
      heading(box, when(ui, R.string.d3_aspect, true));
      RadioGroup aspG = radios(box, new String[]{
          ui.getString(R.string.d3_aspect_bars), ui.getString(R.string.d3_aspect_stretch),
          ui.getString(R.string.d3_aspect_wide), ui.getString(R.string.d3_aspect_43)},
          8000, p.getInt("aspect", 0), false);
      note(box, ui.getString(R.string.d3_aspect_wide_note));
      CheckBox stretchL = new CheckBox(this);
      stretchL.setText(when(ui, R.string.d3_stretch_loading, false));
      stretchL.setChecked(p.getBoolean("d3_stretch_loading", true));
      box.addView(stretchL);
      // Changing the aspect or the native-height box recomputes the render sizes shown in the mode
      // labels.
      aspG.setOnCheckedChangeListener((g, id) ->
          d3ModeLabels(modeG, ui, id - 8000, nativeC.isChecked()));
      nativeC.setOnCheckedChangeListener((c, on) ->
          d3ModeLabels(modeG, ui, picked(aspG, 8000, 4), on));
      heading(box, when(ui, R.string.d3_sharpen, false));
      RadioGroup sh = radios(box, texts(ui, D3_SHARPEN_LABELS), 2000, p.getInt("sharpen", 0), true);
      heading(box, when(ui, R.string.d3_upscale, true));
      RadioGroup upG = radios(box,
          new String[]{ui.getString(R.string.d3_off), ui.getString(R.string.d3_upscale_auto)},
          9600, Math.max(0, Math.min(1, p.getInt("d3_upscale", 0))), true);
      note(box, ui.getString(R.string.d3_upscale_note));
      CheckBox anisoC = new CheckBox(this);
      anisoC.setText(when(ui, R.string.d3_aniso, true));
      anisoC.setChecked(p.getBoolean("d3_aniso", false));
      box.addView(anisoC);
      note(box, ui.getString(R.string.d3_aniso_note));
      CheckBox drsC = new CheckBox(this);
      drsC.setText(when(ui, R.string.d3_drs, true));
      drsC.setChecked(p.getBoolean("d3_drs", true));
      box.addView(drsC);
      note(box, ui.getString(R.string.d3_drs_note));
      heading(box, when(ui, R.string.d3_present, false));
      RadioGroup presentG = radios(box, new String[]{
          ui.getString(R.string.d3_present_auto), ui.getString(R.string.d3_present_on),
          ui.getString(R.string.d3_off)}, 9700,
          Math.max(0, Math.min(2, p.getInt("d3_present", 0))), true);
      note(box, ui.getString(R.string.d3_present_note));
      // Zoom is applied while dragging: saved at once and sent to a running game, so Cancel does
      // not undo it.
      int zoomWas = Math.max(100, Math.min(140, p.getInt("d3_zoom", 100)));
      TextView zoomT = heading(box, ui.getString(R.string.d3_label_fmt,
          ui.getString(R.string.d3_zoom, zoomWas), ui.getString(R.string.d3_when_now)));
      SeekBar zoomS = new SeekBar(this);
      zoomS.setMax(40);
      zoomS.setProgress(zoomWas - 100);
      box.addView(zoomS);
      zoomS.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar sb, int v, boolean user) {
          zoomT.setText(ui.getString(R.string.d3_label_fmt,
              ui.getString(R.string.d3_zoom, v + 100), ui.getString(R.string.d3_when_now)));
          p.edit().putInt("d3_zoom", v + 100).apply();
          if (libraryLoaded && started) {
            try {
              nativeSetD3Zoom(v + 100);
            } catch (UnsatisfiedLinkError ignored) {
            }
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar sb) {}

        @Override
        public void onStopTrackingTouch(SeekBar sb) {}
      });
      note(box, ui.getString(R.string.d3_zoom_note));
      heading(box, when(ui, R.string.d3_fps_limit, true));
      String[] limLabels = new String[D3_FPS_LIMITS.length];
      int limAt = 0;
      for (int i = 0; i < limLabels.length; i++) {
        limLabels[i] = String.valueOf(D3_FPS_LIMITS[i]);
        if (D3_FPS_LIMITS[i] == d3FpsLimit()) limAt = i;
      }
      RadioGroup fpsLim = radios(box, limLabels, 8500, limAt, true);
      // The limit before editing, so save only sends a new cap to a running game when it really
      // changed.
      int fpsWas = d3FpsLimit();
      note(box, ui.getString(R.string.d3_fps_note));
      heading(box, when(ui, R.string.d3_cpu_cores, true));
      RadioGroup cpuG = radios(box, texts(ui, D3_CPU_LABELS), 9500, d3CpuCores(), false);
      note(box, ui.getString(R.string.d3_cpu_cores_note));
      heading(box, when(ui, R.string.d3_driver, false));
      // Player packages whose source vanished are pruned before listing, so they are not offered.
      pruneDrivers(p, new File(getFilesDir(), "drivers"));
      LinearLayout drvBox = new LinearLayout(this);
      drvBox.setOrientation(LinearLayout.VERTICAL);
      box.addView(drvBox);
      // One-element arrays act as out-parameters that the lambdas share, so a list rebuilt after
      // DriverManager closes is also what save reads.
      String[][] drvNames = {new String[0]};
      RadioGroup[] drvG = {null};
      driverList(drvBox, null, drvNames, drvG);
      String[] st = vkDrivers().status();
      if (st != null) {
        VkDrivers vd = vkDrivers();
        // The chosen driver failed and the system one runs instead.
        boolean fell = !st[0].isEmpty() && "system".equals(st[1]);
        note(box, fell
            ? GearText.s(this, "gear_driver_active_fallback", vd.label(st[0]))
            : GearText.s(this, "gear_driver_active",
                !st[0].isEmpty() && !"system".equals(st[1])
                    ? vd.label(st[0]) : GearText.s(this, "gear_driver_system_short")));
        // The reason (st[2]) is added only after a fallback, and the extra detail (st[3]) only
        // when present.
        if (fell || st.length > 3 && !st[0].isEmpty()) {
          note(box, (fell ? vd.reasonText(st[2]) + (st.length > 3 ? "; " : "") : "")
              + (st.length > 3 ? st[3] : ""));
        }
      }
      Button mgrDrv = new Button(this);
      mgrDrv.setText(Ui.t(this, "Драйверы…", "Manage drivers…"));
      mgrDrv.setAllCaps(false);
      box.addView(mgrDrv);
      // After the driver manager closes, the list is rebuilt while keeping the package currently
      // ticked in it.
      mgrDrv.setOnClickListener(v -> new DriverManager(vkDrivers(),
          () -> driverList(drvBox, driverPicked(drvNames, drvG), drvNames, drvG)).show());
      note(box, ui.getString(R.string.d3_driver_note));
      String[] userDrv = userDriverPackages();
      Button delDrv = new Button(this);
      delDrv.setText(ui.getString(R.string.d3_driver_delete));
      // The delete button appears only when the player has packages of their own.
      if (userDrv.length > 0) box.addView(delDrv);
      CheckBox rumble = new CheckBox(this);
      rumble.setText(when(ui, R.string.d3_rumble, false));
      rumble.setChecked(p.getBoolean("rumble", false));
      box.addView(rumble);
      heading(box, when(ui, R.string.d3_pad_layout, true));
      RadioGroup padLayG = radios(box, new String[]{
          ui.getString(R.string.d3_pad_layout_switch), ui.getString(R.string.d3_pad_layout_letter)},
          9800, Math.max(0, Math.min(1, p.getInt("d3_pad_layout", 0))), true);
      note(box, ui.getString(R.string.d3_pad_layout_note));
      CheckBox fps = new CheckBox(this);
      fps.setText(when(ui, R.string.d3_fps_counter, true));
      fps.setChecked(cp.getBoolean("fps", true));
      box.addView(fps);
      CheckBox fpsDot = new CheckBox(this);
      fpsDot.setText(when(ui, R.string.d3_fps_dot, true));
      fpsDot.setChecked(cp.getBoolean("fps_dot", true));
      box.addView(fpsDot);
      TextView fpsDotNote = note(box, ui.getString(R.string.d3_fps_dot_note));
      // The dot option is indented under the counter it depends on.
      int fpsIn = Math.round(getResources().getDisplayMetrics().density * 28f);
      ((LinearLayout.LayoutParams) fpsDot.getLayoutParams()).leftMargin = fpsIn;
      ((LinearLayout.LayoutParams) fpsDotNote.getLayoutParams()).leftMargin = fpsIn;
      fpsDot.setEnabled(fps.isChecked());
      fpsDotNote.setEnabled(fps.isChecked());
      fps.setOnCheckedChangeListener((v, on) -> {
        fpsDot.setEnabled(on);
        fpsDotNote.setEnabled(on);
      });
      CheckBox logsC = new CheckBox(this);
      logsC.setText(when(ui, R.string.d3_logs, false));
      logsC.setChecked(p.getBoolean("d3_logs", true));
      box.addView(logsC);
      note(box, ui.getString(R.string.d3_logs_note));
      heading(box, when(ui, R.string.d3_mp_pads, false));
      RadioGroup mpG = radios(box, new String[]{
          ui.getString(R.string.d3_mp_pads_off), ui.getString(R.string.d3_mp_pads_each),
          ui.getString(R.string.d3_mp_pads_touch)}, 9400,
          Math.max(0, Math.min(2, p.getInt("mp_pads", 0))), false);
      note(box, ui.getString(R.string.d3_mp_pads_note));
      CheckBox lanC = new CheckBox(this);
      lanC.setText(when(ui, R.string.d3_mp_lan, false));
      lanC.setChecked(p.getBoolean("mp_lan", true));
      box.addView(lanC);
      note(box, ui.getString(R.string.d3_mp_lan_note));
      heading(box, when(ui, R.string.d3_layout, true));
      boolean touchWas = "touch".equals(cp.getString("d3_layout", "gamepad"));
      RadioGroup layG = radios(box, new String[]{
          ui.getString(R.string.d3_layout_touch), ui.getString(R.string.d3_layout_gamepad)},
          9200, touchWas ? 0 : 1, false);
      // The touch or gamepad layout is saved at once and the pad reloads, independent of Save.
      layG.setOnCheckedChangeListener((g, id) -> {
        cp.edit().putString("d3_layout", id == 9200 ? "touch" : "gamepad").apply();
        if (d3Pad != null) d3Pad.reloadSettings();
      });
      note(box, ui.getString(R.string.d3_layout_note));
      d3Slider(box, ui, R.string.d3_opacity, cp, "d3_opacity", 10, 100, DoomPadView.OPACITY_DEFAULT);
      d3Slider(box, ui, R.string.d3_scale, cp, "d3_scale", 60, 160, DoomPadView.SIZE_DEFAULT);
      CheckBox iconsC = new CheckBox(this);
      iconsC.setText(when(ui, R.string.d3_skill_icons, true));
      iconsC.setChecked(cp.getBoolean("d3_icons", true));
      box.addView(iconsC);
      CheckBox hideSt = new CheckBox(this);
      hideSt.setText(when(ui, R.string.d3_hide_sticks, true));
      hideSt.setChecked(cp.getBoolean("d3_hide_sticks", true));
      box.addView(hideSt);
      note(box, ui.getString(R.string.d3_skill_icons_note));
      Button editB = new Button(this);
      editB.setText(ui.getString(R.string.d3_edit));
      box.addView(editB);
      note(box, ui.getString(R.string.d3_edit_note));
      heading(box, when(ui, R.string.d3_deadzone, true));
      RadioGroup dz = radios(box, texts(ui, D3_DZ_LABELS), 4000,
          nearest(DEADZONES, cp.getFloat("move_dz", 0f)), true);
      heading(box, when(ui, R.string.d3_touch_walk, true));
      d3Slider(box, ui, R.string.d3_hero_y, cp, "d3_hero_y", 40, 65, 53);
      d3Slider(box, ui, R.string.d3_depth, cp, "d3_depth", 40, 100, 72);
      note(box, ui.getString(R.string.d3_touch_walk_note));
      heading(box, when(ui, R.string.d3_menu_swipe, true));
      RadioGroup swG = radios(box, new String[]{
          ui.getString(R.string.d3_menu_swipe_stick), ui.getString(R.string.d3_menu_swipe_dpad)},
          9300, cp.getInt("d3_menu_swipe", 0), true);
      heading(box, when(ui, R.string.d3_gear, true));
      RadioGroup gearG = radios(box, texts(ui, D3_GEAR_LABELS), 9000,
          cp.getInt("gear_mode", DoomPadView.GEAR_NORMAL), true);
      note(box, ui.getString(R.string.d3_gear_note));
      // Opacity is clamped to 1 to 100; the seek bar runs 0 to 99, so progress plus one is the
      // stored percent.
      int alphaWas = Math.max(1, Math.min(100, cp.getInt("gear_alpha", DoomPadView.GEAR_ALPHA_DEFAULT)));
      TextView alphaT = new TextView(this);
      alphaT.setText(ui.getString(R.string.d3_gear_alpha, alphaWas));
      box.addView(alphaT);
      SeekBar alphaS = new SeekBar(this);
      alphaS.setMax(99);
      alphaS.setProgress(alphaWas - 1);
      box.addView(alphaS);
      alphaS.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar sb, int v, boolean user) {
          alphaT.setText(ui.getString(R.string.d3_gear_alpha, v + 1));
          cp.edit().putInt("gear_alpha", v + 1).apply();
          if (d3Pad != null) d3Pad.reloadSettings();
        }

        @Override
        public void onStartTrackingTouch(SeekBar sb) {}

        @Override
        public void onStopTrackingTouch(SeekBar sb) {}
      });
      ScrollView scroll = new ScrollView(this);
      scroll.addView(box);
      // Shared by Save, the edit button and driver deletion, so those paths store the same choices
      // before leaving the dialog.
      Runnable save = () -> {
        p.edit()
            .putString("ui_lang", D3_UI_LANGS[picked(uiG, 9100, D3_UI_LANGS.length)])
            .putString("lang", D3_LANG_CODES[picked(langG, 5000, D3_LANG_CODES.length)])
            .putBoolean("handheld", picked(modeG, 1000, 2) == 1)
            .putInt("aspect", picked(aspG, 8000, 4))
            .putInt("sharpen", picked(sh, 2000, SHARPEN_STOPS.length))
            .putInt("fps_limit", D3_FPS_LIMITS[picked(fpsLim, 8500, D3_FPS_LIMITS.length)])
            .putString("driver", driverPicked(drvNames, drvG))
            .putBoolean("rumble", rumble.isChecked())
            .putBoolean("d3_stretch_loading", stretchL.isChecked())
            .putBoolean("d3_logs", logsC.isChecked())
            .putInt("mp_pads", picked(mpG, 9400, 3))
            .putBoolean("mp_lan", lanC.isChecked())
            .putInt("cpu_cores", picked(cpuG, 9500, D3_CPU_MODES.length))
            .putBoolean("d3_native_res", nativeC.isChecked())
            .putInt("d3_upscale", picked(upG, 9600, 2))
            .putBoolean("d3_aniso", anisoC.isChecked())
            .putBoolean("d3_drs", drsC.isChecked())
            .putInt("d3_present", picked(presentG, 9700, 3))
            .putInt("d3_pad_layout", picked(padLayG, 9800, 2))
            .apply();
        // The static flag is updated right away, so the pause menu shows the new layout even
        // before any restart.
        PauseMenu.byLetter = picked(padLayG, 9800, 2) == 1;
        // The settings marked "now" go to the running game at once.
        if (libraryLoaded && started && d3FpsLimit() != fpsWas) PaceVote.setCap(d3FpsLimit());
        if (libraryLoaded && started) {
          try {
            nativeSetPadLayout(PauseMenu.byLetter);
          } catch (UnsatisfiedLinkError ignored) {
          }
        }
        if (libraryLoaded && started) {
          try {
            nativeCpuCores(d3CpuCores());
          } catch (UnsatisfiedLinkError ignored) {
          }
        }
        if (libraryLoaded && started) {
          try {
            nativeSetAniso(anisoC.isChecked() ? 4 : 0);
            nativeSetUpscale(picked(upG, 9600, 2));
          } catch (UnsatisfiedLinkError ignored) {
          }
        }
        if (libraryLoaded && started) {
          try {
            nativeSetD3Drs(drsC.isChecked());
          } catch (UnsatisfiedLinkError ignored) {
          }
        }
        cp.edit()
            .putBoolean("fps", fps.isChecked())
            .putBoolean("fps_dot", fpsDot.isChecked())
            .putBoolean("d3_icons", iconsC.isChecked())
            .putBoolean("d3_hide_sticks", hideSt.isChecked())
            .putFloat("move_dz", DEADZONES[picked(dz, 4000, DEADZONES.length)])
            .putInt("gear_mode", picked(gearG, 9000, D3_GEAR_LABELS.length))
            .putInt("d3_menu_swipe", picked(swG, 9300, 2))
            .apply();
        if (d3Pad != null) d3Pad.reloadSettings();
        // Reapplies the surface layout so a change between bars and stretch shows immediately.
        applyAspectLayout();
      };
      AlertDialog dlg = new AlertDialog.Builder(this)
          .setTitle(ui.getString(R.string.d3_title))
          .setView(scroll)
          .setPositiveButton(ui.getString(R.string.d3_save), (d, w) -> {
            save.run();
            // A new settings language: reopen the dialog in it.
            if (!D3_UI_LANGS[picked(uiG, 9100, D3_UI_LANGS.length)].equals(uiWas)) showD3Settings();
          })
          .setNegativeButton(ui.getString(R.string.d3_cancel), null)
          .show();
      // Pad editing happens over the game, so the choices are saved and the dialog closed first.
      editB.setOnClickListener(v -> {
        save.run();
        dlg.dismiss();
        if (d3Pad != null) d3Pad.startEdit();
      });
      // Deletion takes two dialogs, a list and a confirmation; after deleting, the settings dialog
      // is reopened so its lists show the new state.
      delDrv.setOnClickListener(v -> {
        String[] labels = new String[userDrv.length];
        for (int i = 0; i < userDrv.length; i++) labels[i] = vkDrivers().label(userDrv[i]);
        new AlertDialog.Builder(this)
            .setTitle(ui.getString(R.string.d3_driver_delete))
            .setItems(labels, (d, w) -> new AlertDialog.Builder(this)
                .setMessage(ui.getString(R.string.d3_driver_delete_confirm, labels[w]))
                .setPositiveButton(ui.getString(R.string.d3_driver_delete_yes), (d2, w2) -> {
                  save.run();
                  dlg.dismiss();
                  boolean ok = deleteUserDriver(userDrv[w]);
                  Toast.makeText(this, ui.getString(ok ? R.string.d3_driver_deleted
                      : R.string.d3_driver_delete_failed, labels[w]), Toast.LENGTH_LONG).show();
                  showD3Settings();
                })
                .setNegativeButton(ui.getString(R.string.d3_cancel), null)
                .show())
            .setNegativeButton(ui.getString(R.string.d3_cancel), null)
            .show();
      });
    });
  }

  /**
   * Builds the D3 mods dialog; nothing is stored until Save, which writes season, buffs, cheats
   * with the loot token, both speed multipliers and the challenge flag.
   */
  void showD3Mods() {
    runOnUiThread(() -> {
      Context ui = d3Ui();
      SharedPreferences p = doomPrefs();
      LinearLayout box = new LinearLayout(this);
      box.setOrientation(LinearLayout.VERTICAL);
      box.setPadding(48, 24, 48, 0);
      note(box, ui.getString(R.string.d3_mods_note));
      heading(box, when(ui, R.string.d3_season, false));
      // Position i above 0 is season i + 13: position 1 is season 14 and position 24 is season 37;
      // a stored season outside that range preselects off.
      String[] seasons = new String[D3_SEASON_LAST - D3_SEASON_FIRST + 2];
      seasons[0] = ui.getString(R.string.d3_off);
      for (int i = 1; i < seasons.length; i++) {
        seasons[i] = ui.getString(R.string.d3_season_n, i + D3_SEASON_FIRST - 1);
      }
      int sWas = p.getInt("d3_season", 0);
      Spinner seasonS = d3Spinner(box, seasons,
          sWas >= D3_SEASON_FIRST && sWas <= D3_SEASON_LAST ? sWas - D3_SEASON_FIRST + 1 : 0);
      note(box, ui.getString(R.string.d3_season_note));
      heading(box, when(ui, R.string.d3_challenge, false));
      CheckBox challengeC = new CheckBox(this);
      challengeC.setText(ui.getString(R.string.d3_challenge_on));
      challengeC.setChecked(p.getBoolean("d3_challenge", false));
      box.addView(challengeC);
      note(box, ui.getString(R.string.d3_challenge_note));
      heading(box, when(ui, R.string.d3_buffs, false));
      // An empty stored string splits into one empty token, which matches no key.
      List<String> bWas = Arrays.asList(p.getString("d3_buffs", "").split(","));
      CheckBox[] buffC = new CheckBox[D3_BUFF_KEYS.length];
      for (int i = 0; i < D3_BUFF_KEYS.length; i++) {
        buffC[i] = new CheckBox(this);
        buffC[i].setText(ui.getString(D3_BUFF_LABELS[i]));
        buffC[i].setChecked(bWas.contains(D3_BUFF_KEYS[i]));
        box.addView(buffC[i]);
      }
      // Ticks the buffs of the chosen season's theme.
      Button themeB = new Button(this);
      themeB.setText(ui.getString(R.string.d3_buffs_theme));
      box.addView(themeB);
      // Ticks every buff listed for the chosen season's theme and never unticks others; season 22
      // ticks clones and cube4, and off does nothing.
      themeB.setOnClickListener(v -> {
        int s = seasonS.getSelectedItemPosition();
        if (s == 0) return;
        String n = String.valueOf(s + D3_SEASON_FIRST - 1);
        for (String s1 : D3_THEMES) {
          String[] f = s1.split(" ");
          if (!f[0].equals(n)) continue;
          for (int k = 1; k < f.length; k++) {
            for (int i = 0; i < D3_BUFF_KEYS.length; i++) {
              if (D3_BUFF_KEYS[i].equals(f[k])) buffC[i].setChecked(true);
            }
          }
        }
      });
      note(box, ui.getString(R.string.d3_buffs_note));
      heading(box, when(ui, R.string.d3_cheats, false));
      List<String> cWas = Arrays.asList(p.getString("d3_cheats", "").split(","));
      CheckBox[] cheatC = new CheckBox[D3_CHEAT_KEYS.length];
      for (int i = 0; i < D3_CHEAT_KEYS.length; i++) {
        cheatC[i] = new CheckBox(this);
        cheatC[i].setText(ui.getString(D3_CHEAT_LABELS[i]));
        cheatC[i].setChecked(cWas.contains(D3_CHEAT_KEYS[i]));
        box.addView(cheatC[i]);
      }
      // The loot choice is stored as one more token in the cheat list.
      TextView lootT = new TextView(this);
      lootT.setText(ui.getString(R.string.d3_loot));
      lootT.setPadding(0, 16, 0, 0);
      box.addView(lootT);
      int lootAt = 0;
      for (int i = 1; i < D3_LOOT_KEYS.length; i++) {
        // Preselects the first loot key found among the stored cheat tokens.
        if (lootAt == 0 && cWas.contains(D3_LOOT_KEYS[i])) lootAt = i;
      }
      Spinner lootS = d3Spinner(box, new String[]{
          ui.getString(R.string.d3_off), ui.getString(R.string.d3_loot_ancient),
          ui.getString(R.string.d3_loot_primal), ui.getString(R.string.d3_loot_noprimal),
          ui.getString(R.string.d3_loot_noancient)}, lootAt);
      TextView moveT = new TextView(this);
      moveT.setText(ui.getString(R.string.d3_speed));
      moveT.setPadding(0, 16, 0, 0);
      box.addView(moveT);
      Spinner moveS = d3Spinner(box, multLabels(ui),
          Arrays.asList(D3_MULTS).indexOf(p.getString("d3_speed", "1")));
      TextView atkT = new TextView(this);
      atkT.setText(ui.getString(R.string.d3_atkspeed));
      atkT.setPadding(0, 16, 0, 0);
      box.addView(atkT);
      Spinner atkS = d3Spinner(box, multLabels(ui),
          Arrays.asList(D3_MULTS).indexOf(p.getString("d3_atkspeed", "1")));
      note(box, ui.getString(R.string.d3_cheats_note));
      ScrollView scroll = new ScrollView(this);
      scroll.addView(box);
      new AlertDialog.Builder(this)
          .setTitle(ui.getString(R.string.d3_mods_title))
          .setView(scroll)
          .setPositiveButton(ui.getString(R.string.d3_save), (d, w) -> {
            int s = seasonS.getSelectedItemPosition();
            StringBuilder b = new StringBuilder();
            StringBuilder c = new StringBuilder();
            for (int i = 0; i < D3_BUFF_KEYS.length; i++) {
              if (buffC[i].isChecked()) {
                b.append(b.length() > 0 ? "," : "").append(D3_BUFF_KEYS[i]);
              }
            }
            for (int i = 0; i < D3_CHEAT_KEYS.length; i++) {
              if (cheatC[i].isChecked()) {
                c.append(c.length() > 0 ? "," : "").append(D3_CHEAT_KEYS[i]);
              }
            }
            // Spinner positions map straight to D3_LOOT_KEYS; position 0 is empty and adds no
            // token.
            String loot = D3_LOOT_KEYS[lootS.getSelectedItemPosition()];
            if (!loot.isEmpty()) c.append(c.length() > 0 ? "," : "").append(loot);
            p.edit()
                .putInt("d3_season", s > 0 ? s + D3_SEASON_FIRST - 1 : 0)
                .putString("d3_buffs", b.toString())
                .putString("d3_cheats", c.toString())
                .putString("d3_speed", D3_MULTS[moveS.getSelectedItemPosition()])
                .putString("d3_atkspeed", D3_MULTS[atkS.getSelectedItemPosition()])
                .putBoolean("d3_challenge", challengeC.isChecked())
                .apply();
          })
          .setNegativeButton(ui.getString(R.string.d3_cancel), null)
          .show();
    });
  }

  /**
   * The selection is clamped into the item range, so -1 or a too-large index selects a valid item.
   */
  private Spinner d3Spinner(LinearLayout box, String[] items, int at) {
    Spinner sp = new Spinner(this);
    sp.setAdapter(new android.widget.ArrayAdapter<>(this,
        android.R.layout.simple_spinner_dropdown_item, items));
    sp.setSelection(Math.max(0, Math.min(items.length - 1, at)));
    box.addView(sp);
    return sp;
  }

  // A labelled slider over a controls preference, applied to the pad at once.
  private void d3Slider(LinearLayout box, Context ui, int label, SharedPreferences cp,
      String key, int min, int max, int def) {
    int was = Math.max(min, Math.min(max, cp.getInt(key, def)));
    TextView t = new TextView(this);
    t.setText(ui.getString(label, was));
    t.setPadding(0, 16, 0, 0);
    box.addView(t);
    SeekBar s = new SeekBar(this);
    s.setMax(max - min);
    s.setProgress(was - min);
    box.addView(s);
    s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar sb, int v, boolean user) {
        // Each move updates the label, stores the value and reloads the pad at once, without
        // waiting for Save.
        t.setText(ui.getString(label, min + v));
        cp.edit().putInt(key, min + v).apply();
        if (d3Pad != null) d3Pad.reloadSettings();
      }

      @Override
      public void onStartTrackingTouch(SeekBar sb) {}

      @Override
      public void onStopTrackingTouch(SeekBar sb) {}
    });
  }

  // Sizes the game surface inside the frame for the aspect mode: 16:9 bars, stretch,
  // or the ratio of D3's wide render size.
  void applyAspectLayout() {
    // Only XC2 and D3 place the surface themselves; other editions keep it full size.
    if (!XC2 && !D3) return;
    if (view == null || gameFrame == null) return;
    // Runs on the UI thread, so it can be called from any thread, including the layout listener.
    runOnUiThread(() -> {
    final int fw = gameFrame.getWidth();
    final int fh = gameFrame.getHeight();
    // The wide mode only applies when the running game was started with it.
    int mode = XC2 && startedAspect == 2 ? 2
        : doomPrefs().getInt("aspect", XC2 ? ASPECT_DEFAULT : 0);
    // In D3 a wide start (2 or 3) decides the layout; a wide choice saved after a non-wide start
    // falls back to bars until the next start.
    if (D3) mode = startedAspect >= 2 ? startedAspect : (mode >= 2 ? 0 : mode);
    final FrameLayout.LayoutParams lp =
        new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER);
    // Bars mode keeps 16:9: a 2400x1080 frame is wider (21600 > 17280), so the surface width
    // becomes 1080*16/9 = 1920.
    if (mode == 0 && fw > 0 && fh > 0 && fw * 9 > fh * 16) {
      lp.width = fh * 16 / 9;
    } else if (mode == 0 && fw > 0 && fh > 0 && fw * 9 < fh * 16) {
      lp.height = fw * 9 / 16;
    } else if (D3 && mode >= 2 && fw > 0 && fh > 0) {
      int[] rs = d3RenderSize();
      // Only a ratio difference above 1% changes the layout.
      if (rs != null && (long) fw * rs[1] * 100 > (long) fh * rs[0] * 101) {
        lp.width = (int) ((long) fh * rs[0] / rs[1]);
      } else if (rs != null && (long) fh * rs[0] * 100 > (long) fw * rs[1] * 101) {
        lp.height = (int) ((long) fw * rs[1] / rs[0]);
      }
    }
    // Set the params only when they change, so this stays cheap on every layout.
    FrameLayout.LayoutParams cur = (FrameLayout.LayoutParams) view.getLayoutParams();
    if (cur == null || cur.width != lp.width || cur.height != lp.height
        || cur.gravity != lp.gravity) {
      view.setLayoutParams(lp);
    }
    });
  }

  /**
   * XC2 offers seven game languages and the others three; LANG_LABELS must stay parallel, and
   * index 0 follows the system.
   */
  static final String[] LANG_CODES = XC2
      ? new String[]{"", "en-US", "ja", "fr", "de", "es", "it"}
      : new String[]{"", "ru", "en-US"};
  static final String[] LANG_LABELS = XC2
      ? new String[]{"Как в системе", "English", "日本語", "Français", "Deutsch", "Español", "Italiano"}
      : new String[]{"Как в системе", "Русский", "English"};

  void showDoomSettings() {
    // D3 has its own settings dialog; the code below serves the other editions.
    if (D3) {
      showD3Settings();
      return;
    }
    runOnUiThread(() -> {
      SharedPreferences p = doomPrefs();
      LinearLayout box = new LinearLayout(this);
      box.setOrientation(LinearLayout.VERTICAL);
      box.setPadding(48, 24, 48, 0);
      CheckBox drs = new CheckBox(this);
      if (XC2) {
        drs.setText("Динамическое разрешение (как на Switch; выкл = всегда полное, применяется сразу)");
        drs.setChecked(p.getBoolean("xc2_drs", true));
      } else {
        drs.setText("Динамическое разрешение DOOM (снижает 3D при нагрузке)");
        drs.setChecked(p.getBoolean("drs", false));
      }
      if (!D3) box.addView(drs);
      RadioGroup aspG = new RadioGroup(this);
      if (XC2) {
        TextView aspL = new TextView(this);
        aspL.setText("Формат картинки:");
        aspL.setPadding(0, 24, 0, 0);
        box.addView(aspL);
        for (int i = 0; i < ASPECT_LABELS.length; i++) {
          RadioButton r = new RadioButton(this);
          r.setText(ASPECT_LABELS[i]);
          r.setId(i + 8000);
          aspG.addView(r);
        }
        // Aspect radio ids are 8000 plus the stored mode, so the stored value must stay within
        // ASPECT_LABELS.
        aspG.check(p.getInt("aspect", ASPECT_DEFAULT) + 8000);
        box.addView(aspG);
      }
      TextView drvL = new TextView(this);
      drvL.setText("Драйвер Vulkan (со следующего запуска):");
      drvL.setPadding(0, 24, 0, 0);
      box.addView(drvL);
      RadioGroup drvG = new RadioGroup(this);
      drvG.setOrientation(LinearLayout.VERTICAL);
      String[] drvNames = driverPackages();
      RadioButton sys = new RadioButton(this);
      sys.setText("Системный (драйвер производителя)");
      // Id 7000 is the system driver and 7001 plus i the package at position i of driverPackages.
      sys.setId(7000);
      drvG.addView(sys);
      for (int i = 0; i < drvNames.length; i++) {
        RadioButton r = new RadioButton(this);
        r.setText(driverLabel(drvNames[i]));
        r.setId(i + 7001);
        drvG.addView(r);
      }
      String cur = p.getString("driver", defaultDriver());
      int di = -1;
      for (int i = 0; i < drvNames.length; i++) {
        if (drvNames[i].equals(cur)) di = i;
      }
      // A saved driver that is no longer installed leaves di at -1, which checks id 7000, the
      // system driver.
      drvG.check(di + 7001);
      box.addView(drvG);
      TextView langL = new TextView(this);
      langL.setText(D3
          ? "Язык игры (со следующего запуска; без архивов этого языка в RomFS остаётся English):"
          : "Язык игры (тексты и озвучка, со следующего запуска):");
      langL.setPadding(0, 24, 0, 0);
      box.addView(langL);
      RadioGroup langG = new RadioGroup(this);
      langG.setOrientation(XC2 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
      for (int i = 0; i < LANG_CODES.length; i++) {
        RadioButton r = new RadioButton(this);
        r.setText(LANG_LABELS[i]);
        r.setId(i + 5000);
        langG.addView(r);
      }
      String curLang = p.getString("lang", "");
      int li = 0;
      for (int i = 0; i < LANG_CODES.length; i++) {
        if (LANG_CODES[i].equals(curLang)) li = i;
      }
      langG.check(li + 5000);
      box.addView(langG);
      TextView aaL = new TextView(this);
      aaL.setText("Помощь в прицеливании (со следующего запуска):");
      aaL.setPadding(0, 24, 0, 0);
      // Aim assist and 3D resolution are built for every edition but only added for the plain DOOM
      // editions.
      if (!XC2 && !D3) box.addView(aaL);
      RadioGroup aaG = new RadioGroup(this);
      aaG.setOrientation(LinearLayout.HORIZONTAL);
      for (int i = 0; i < AA_STRENGTHS.length; i++) {
        RadioButton r = new RadioButton(this);
        r.setText(AA_LABELS[i]);
        r.setId(i + 6000);
        aaG.addView(r);
      }
      aaG.check(nearest(AA_STRENGTHS, p.getFloat("aa", 1.0f)) + 6000);
      if (!XC2 && !D3) box.addView(aaG);
      CheckBox rumble = new CheckBox(this);
      rumble.setText("Вибрация (со следующего запуска)");
      rumble.setChecked(p.getBoolean("rumble", false));
      box.addView(rumble);
      CheckBox fps = new CheckBox(this);
      fps.setText("Счётчик FPS и времени кадра");
      fps.setChecked(getSharedPreferences("doom_controls", 0).getBoolean("fps", true));
      box.addView(fps);
      TextView rl = new TextView(this);
      rl.setText("Разрешение 3D (интерфейс остаётся 720p):");
      rl.setPadding(0, 24, 0, 0);
      if (!XC2 && !D3) box.addView(rl);
      RadioGroup res = new RadioGroup(this);
      for (int i = 0; i < RES_LABELS.length; i++) {
        RadioButton r = new RadioButton(this);
        r.setText(RES_LABELS[i]);
        r.setId(i + 1000);
        res.addView(r);
      }
      res.check(p.getInt("res", 0) + 1000);
      if (!XC2 && !D3) box.addView(res);
      TextView sl = new TextView(this);
      sl.setText("Резкость (FSR RCAS):");
      sl.setPadding(0, 24, 0, 0);
      box.addView(sl);
      RadioGroup sh = new RadioGroup(this);
      sh.setOrientation(LinearLayout.HORIZONTAL);
      for (int i = 0; i < SHARPEN_LABELS.length; i++) {
        RadioButton r = new RadioButton(this);
        r.setText(SHARPEN_LABELS[i]);
        r.setId(i + 2000);
        sh.addView(r);
      }
      sh.check(p.getInt("sharpen", 0) + 2000);
      box.addView(sh);
      TextView note = new TextView(this);
      note.setText(D3
          ? "Драйвер, язык, вибрация и резкость — со следующего запуска; управление и счётчик FPS — сразу."
          : XC2
              ? "Динамическое разрешение, формат 16:9 / растянуть и управление применяются сразу; драйвер, язык и расширенный формат — со следующего запуска."
              : "Графика применится при следующем запуске игры, управление — сразу.");
      note.setPadding(0, 24, 0, 0);
      SharedPreferences cp = getSharedPreferences("doom_controls", 0);
      TextView ll = new TextView(this);
      ll.setText(XC2
          ? "Чувствительность камеры (свайп):"
          : "Чувствительность обзора (свайп и кнопка огня):");
      ll.setPadding(0, 24, 0, 0);
      if (!D3) box.addView(ll);
      RadioGroup look = new RadioGroup(this);
      look.setOrientation(LinearLayout.HORIZONTAL);
      for (int i = 0; i < LOOK_GAINS.length; i++) {
        RadioButton r = new RadioButton(this);
        r.setText(LOOK_LABELS[i]);
        r.setId(i + 3000);
        look.addView(r);
      }
      look.check(nearest(LOOK_GAINS, cp.getFloat("look", 1.0f)) + 3000);
      if (!D3) box.addView(look);
      TextView dl = new TextView(this);
      dl.setText(D3
          ? "Экранные стики: компенсация мёртвой зоны игры:"
          : "Стик движения: компенсация мёртвой зоны игры:");
      dl.setPadding(0, 24, 0, 0);
      box.addView(dl);
      RadioGroup dz = new RadioGroup(this);
      dz.setOrientation(LinearLayout.HORIZONTAL);
      for (int i = 0; i < DEADZONES.length; i++) {
        RadioButton r = new RadioButton(this);
        r.setText(DEADZONE_LABELS[i]);
        r.setId(i + 4000);
        dz.addView(r);
      }
      dz.check(nearest(DEADZONES, cp.getFloat("move_dz", 0f)) + 4000);
      box.addView(dz);
      box.addView(note);
      ScrollView scroll = new ScrollView(this);
      scroll.addView(box);
      new AlertDialog.Builder(this)
          .setTitle(D3 ? "Настройки" : "Графика")
          .setView(scroll)
          .setPositiveButton("Сохранить", (d, w) -> {
            // Only ids above 7000 that fall inside the list name a package; the system id and
            // anything else store "", the system driver.
            int drvId = drvG.getCheckedRadioButtonId();
            p.edit()
                .putBoolean(XC2 ? "xc2_drs" : "drs", drs.isChecked())
                .putString("driver", drvId > 7000 && drvId - 7001 < drvNames.length
                    ? drvNames[drvId - 7001] : "")
                .putBoolean("rumble", rumble.isChecked())
                .putFloat("aa", AA_STRENGTHS[Math.min(Math.max(0,
                    aaG.getCheckedRadioButtonId() - 6000), AA_STRENGTHS.length - 1)])
                .putString("lang", LANG_CODES[Math.min(Math.max(0,
                    langG.getCheckedRadioButtonId() - 5000), LANG_CODES.length - 1)])
                .putInt("res", Math.max(0, res.getCheckedRadioButtonId() - 1000))
                .putInt("sharpen", Math.max(0, sh.getCheckedRadioButtonId() - 2000))
                .apply();
            // Look and dead-zone ids are turned back into indexes and clamped to their arrays
            // before storing the floats.
            int lookAt = Math.max(0, look.getCheckedRadioButtonId() - 3000);
            int dzAt = Math.max(0, dz.getCheckedRadioButtonId() - 4000);
            getSharedPreferences("doom_controls", 0).edit()
                .putBoolean("fps", fps.isChecked())
                .putFloat("look", LOOK_GAINS[Math.min(lookAt, LOOK_GAINS.length - 1)])
                .putFloat("move_dz", DEADZONES[Math.min(dzAt, DEADZONES.length - 1)])
                .apply();
            if (doomPad != null) doomPad.reloadSettings();
            // XC2 applies dynamic resolution to a running game at once and reapplies the surface
            // layout; its aspect is stored only here.
            if (XC2) {
              p.edit().putInt("aspect", Math.min(Math.max(0,
                  aspG.getCheckedRadioButtonId() - 8000), ASPECT_LABELS.length - 1)).apply();
              if (started) nativeSetDrs(drs.isChecked());
              applyAspectLayout();
            }
          })
          .setNegativeButton("Отмена", null)
          .show();
    });
  }

  // The aspect mode, native height and Switch mode the running game was started with.
  private int startedAspect = -1;
  private boolean startedNative;
  private boolean startedHandheld;

  private void startHost() {
    // A boot failure screen is final.
    if (bootFailure != 0) {
      // Once native code reported a failure, every later start attempt shows the failure again.
      showBootFailure();
      return;
    }
    // Only a resumed activity that has not started and is not importing goes on; onResume and
    // surfaceChanged call again later.
    if (started || importing || !resumed) return;
    if (!ensureFileAccess()) return;
    final File downloads = android.os.Environment.getExternalStoragePublicDirectory(
        android.os.Environment.DIRECTORY_DOWNLOADS);
    // Editions other than DOOM first need the pack imported from a fixed Download path; a false
    // result means an import is running or an error is showing.
    if (!DOOM && !libraryLoaded && !ensureImported(
        new File(downloads, "S2X/D2R Mobile/android"))) return;
    // An error, permission or import screen may have replaced the content view, so the game frame
    // is put back first.
    if (gameFrame.getParent() == null) setContentView(gameFrame);
    if (!libraryLoaded) {
      File ext = getExternalFilesDir(null);
      File internal = new File(getFilesDir(), "dm");
      // The internal runtime is preferred; external storage is the fallback.
      File runtime = new File(internal, "out/main.patched.bin").canRead() || ext == null
          ? internal : new File(ext, "dm");
      try {
        Os.setenv("DM_DERIVED", new File(runtime, "derived.tsv").getAbsolutePath(), true);
      } catch (ErrnoException envFailed) {
        showStartError(getString(R.string.dmAndroidStorage));
        return;
      }
      // The pending save import and all settings are applied while the library is not yet loaded,
      // so the environment is complete when it starts.
      if (DOOM) { applyPendingImport(); applyDoomSettings(); }
      if (DOOM) {
        // The native side names the exact build in its logs and reports.
        try {
          android.content.pm.PackageInfo pi =
              getPackageManager().getPackageInfo(getPackageName(), 0);
          // The package name, version name, long version code and a debug marker are passed on; a
          // lookup failure simply leaves the variable unset.
          Os.setenv("DM_APP_VERSION", getPackageName() + " " + pi.versionName + " ("
              + pi.getLongVersionCode() + ")" + (BuildConfig.DEBUG ? " debug" : ""), true);
        } catch (Exception ignored) {
        }
      }
      try {
        System.loadLibrary("dm");
        libraryLoaded = true;
      } catch (UnsatisfiedLinkError error) {
        showStartError(getString(R.string.dmAndroidLibrary));
        return;
      }
      // The native side gets the application context right after loading, before any pad, surface
      // or start call.
      nativeContext(getApplicationContext());
    }
    // The touch pads are created once per activity, D3Pad for D3 and DoomPadView for the other
    // DOOM editions, and their visibility follows the connected controllers.
    if (D3 && d3Pad == null) {
      d3Pad = new D3PadView(this);
      gameFrame.addView(d3Pad, new FrameLayout.LayoutParams(-1, -1));
      updatePadVisibility();
    } else if (DOOM && !D3 && doomPad == null) {
      doomPad = new DoomPadView(this);
      gameFrame.addView(doomPad, new FrameLayout.LayoutParams(-1, -1));
      updatePadVisibility();
    }
    // The pause menu needs a touch pad to sit on.
    if (front == null && (d3Pad != null || doomPad != null)) {
      front = new FrontMenu(this, this, d3Pad != null ? d3Pad : doomPad, gameFrame);
    }
    // Editions other than DOOM get the button overlay instead, with labels read from resources.
    if (touchOverlay == null && !DOOM) {
      // Touch controls over the game surface.
      int[] gameIds = {
          R.string.dmAndroidAttack, R.string.dmAndroidSkill1, R.string.dmAndroidSkill2,
          R.string.dmAndroidSkill3, R.string.dmAndroidSkill4, R.string.dmAndroidPortal,
          R.string.dmAndroidPotion1, R.string.dmAndroidPotion2, R.string.dmAndroidPotion3,
          R.string.dmAndroidPotion4, R.string.dmAndroidMenu, R.string.dmAndroidMap,
          R.string.dmAndroidMove, R.string.dmAndroidSwap, R.string.dmAndroidDifficulty
      };
      int[] navIds = {
          R.string.dmConfirm, R.string.dmAndroidBack, R.string.dmAndroidAction,
          R.string.dmAndroidBind, R.string.dmAndroidNext
      };
      String[] gameLabels = new String[gameIds.length];
      String[] navLabels = new String[navIds.length];
      for (int i = 0; i < gameIds.length; i++) gameLabels[i] = getString(gameIds[i]);
      for (int i = 0; i < navIds.length; i++) navLabels[i] = getString(navIds[i]);
      touchOverlay = new TouchOverlay(this, gameLabels, navLabels);
      // Keep the controls clear of a display cutout.
      touchOverlay.setOnApplyWindowInsetsListener((v, insets) -> {
        Insets safe = insets.getInsets(WindowInsets.Type.displayCutout());
        touchOverlay.setSafeInsets(safe.left, safe.right, safe.bottom);
        return insets;
      });
      gameFrame.addView(touchOverlay, new FrameLayout.LayoutParams(-1, -1));
      touchOverlay.requestApplyInsets();
    }
    // Created once per activity; its callbacks report whether the game runs, hold it, and write to
    // the breadcrumb log.
    if (D3 && textures == null) {
      textures = new D3Textures(this, gameFrame, new D3Textures.Game() {
        @Override public boolean running() { return started; }
        @Override public void hold(boolean on) { DmActivity.this.hold(on); }
        @Override public void log(String line) { DmActivity.this.crumb(line); }
      });
    }
    // While the texture helper holds the first start, nothing more happens here; it calls
    // startHost again itself.
    if (D3 && !started && textures.holdingStart()) return;
    // Ask about the optional textures once, before the first start; the answer resumes it.
    if (D3 && !started && !texturesAsked) {
      texturesAsked = true;
      // askAtStart returns true when it shows the prompt, and the prompt's answer runs startHost
      // again.
      if (textures.askAtStart(this::startHost)) return;
    }
    // Without a valid, sized surface the start waits; surfaceChanged calls startHost once the
    // surface exists.
    if (!view.getHolder().getSurface().isValid()
        || view.getWidth() <= 0 || view.getHeight() <= 0) return;
    File ext = getExternalFilesDir(null);
    if (ext == null) {
      showStartError(getString(R.string.dmAndroidStorage));
      return;
    }
    // The native side receives the surface and the refresh rate before nativeStart.
    nativeSurface(view.getHolder().getSurface(), view.getWidth(), view.getHeight());
    updateRefresh();
    File data = new File(downloads, "S2X/D2R Mobile/data");
    File earlier = new File(downloads, "data");
    // Editions other than DOOM fall back to Download/data when the usual data folder is missing;
    // DOOM editions read Download/DATA_DIR.
    if (!data.isDirectory() && earlier.isDirectory()) data = earlier;
    final String src = DOOM ? new File(downloads, DATA_DIR).getAbsolutePath()
        : data.getAbsolutePath();
    // A full archive check runs first when one was requested.
    if (D3 && !started && cpkVerify(src)) return;
    if (DOOM) CrashLog.session(this, "fg");
    // Passes the private files directory, the external files directory, the data source and the
    // device locale tag; a negative result is an error code.
    int result = nativeStart(getFilesDir().getAbsolutePath(), ext.getAbsolutePath(), src,
        java.util.Locale.getDefault().toLanguageTag());
    // The native log exists now: replay what was recorded before it.
    if (DOOM) {
      nativeLogReady = true;
      gameStartedAt = android.os.SystemClock.uptimeMillis();
      flushCrumbs();
      crumb("nativeStart " + result);
    }
    if (result < 0) {
      // Code -11 in D3 names the damaged archives, with the file list taken from nativeStartDetail
      // when that symbol exists.
      if (D3 && result == -11) {
        String files = "";
        try { files = nativeStartDetail(); } catch (Throwable ignored) {}
        showStartError(d3Ui().getString(R.string.d3_start_damaged_archives, files));
        return;
      }
      // Known codes map to specific messages: -9 missing overlay, -10 invalid overlay, -5 missing
      // config, -4 shaders, -3 modules, -2 data; any other negative code shows the generic message
      // with the number.
      int resource = result == -9 ? R.string.dmAndroidMissingOverlay
          : result == -10 ? R.string.dmAndroidInvalidOverlay
          : result == -5 ? R.string.dmAndroidMissingConfig
          : result == -4 ? (D3 ? R.string.d3_start_missing_shaders : R.string.dmAndroidMissingShaders)
          : result == -3 ? (D3 ? R.string.d3_start_missing_modules : R.string.dmAndroidMissingModules)
          : result == -2 ? (D3 ? R.string.d3_start_missing_data : R.string.dmAndroidMissingData) : 0;
      showStartError(resource == 0 ? getString(R.string.dmAndroidStartFailed, result)
          : (D3 ? d3Ui() : this).getString(resource));
      return;
    }
    // From here on the game counts as running, which opens the live setting paths and input
    // forwarding.
    started = true;
    GameStateHint.install(this, resumed);
    PaceVote.install(this, resumed);
    if (touchOverlay != null) touchOverlay.setInputEnabled(true);
    // The update check starts after the driver report.
    if (D3) vkDrivers().gameStarted(view, () -> { if (updates != null) updates.start(); });
    // State 3 means resumed, per the native declaration below.
    nativeFocus(3);
  }

  // Full archive CRC check before the first start, when files/cpk-crc.next requests it.
  // Returns true while the check holds the start.
  private boolean cpkVerify(String src) {
    if (cpkVerifying) return true;
    // One check per process.
    if (cpkVerified) return false;
    // Marked done before the request file is checked, so at most one check runs per process even
    // without a request.
    cpkVerified = true;
    if (!new File(getFilesDir(), "cpk-crc.next").isFile()) return false;
    cpkVerifying = true;
    final TextView tv = new TextView(this);
    tv.setTextColor(0xFFFFFFFF);
    tv.setTextSize(18);
    tv.setGravity(Gravity.CENTER);
    tv.setPadding(64, 64, 64, 64);
    tv.setBackgroundColor(0xF0101010);
    tv.setKeepScreenOn(true);
    tv.setClickable(true); // swallow taps while checking
    tv.setText(d3Ui().getString(R.string.d3_start_checking_archives, 0));
    gameFrame.addView(tv, new FrameLayout.LayoutParams(-1, -1));
    // Filled by nativeCpkProgress with bytes done in [0] and the total in [1]; 300 of 1200 shows
    // 25 percent, and an unknown total shows 0.
    final long[] pr = new long[2];
    // Progress refresh every half second.
    tv.post(new Runnable() {
      @Override
      public void run() {
        // The loop stops on its own once the check thread clears cpkVerifying.
        if (!cpkVerifying) return;
        try { nativeCpkProgress(pr); } catch (Throwable ignored) {}
        tv.setText(d3Ui().getString(R.string.d3_start_checking_archives, pr[1] > 0
            ? (int) Math.min(100, pr[0] * 100 / pr[1]) : 0));
        tv.bringToFront();
        tv.postDelayed(this, 500);
      }
    });
    final String files = getFilesDir().getAbsolutePath();
    new Thread(() -> {
      String r;
      try {
        r = nativeCpkVerify(src, files);
      } catch (Throwable t) {
        // A failed native call removes the request file, so the next start does not run the check
        // again.
        new File(files, "cpk-crc.next").delete();
        r = "\n\tarchives: full check failed: " + t;
      }
      final String res = r;
      runOnUiThread(() -> {
        cpkVerifying = false;
        gameFrame.removeView(tv);
        // The result is "<bad archives>\n\t<log line>".
        int cut = res.indexOf("\n\t");
        String bad = cut >= 0 ? res.substring(0, cut) : res;
        String log = cut >= 0 ? res.substring(cut + 2) : "";
        // The log part goes to the breadcrumbs; a non-empty list of bad archives stops the start
        // with an error, and an empty one continues with startHost.
        if (!log.isEmpty()) crumb(log);
        if (!bad.isEmpty()) {
          showStartError(d3Ui().getString(R.string.d3_start_corrupt_archives, bad));
          return;
        }
        startHost();
      });
    }, "dm-cpkcrc").start();
    return true;
  }

  private void showStartError(String message) {
    // DOOM builds append the report path from startErrorReport to the message.
    String s = message;
    if (DOOM) {
      File crash = startErrorReport(message);
      s = message + "\n\n" + d3Ui().getString(R.string.d3_start_report)
          + crash.getAbsolutePath();
    }
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(20);
    t.setPadding(64, 64, 64, 64);
    // The error replaces the game frame as content; startHost puts the frame back if a later
    // attempt gets that far.
    setContentView(t);
  }

  // Called from native code when the host stops.
  private static void showNativeFailure(int code) {
    // The code is stored even when no activity is alive, so the next startHost shows the failure.
    bootFailure = code;
    DmActivity activity = current.get();
    if (activity != null) {
      activity.runOnUiThread(() -> {
        if (!activity.isDestroyed()) activity.showBootFailure();
      });
    }
  }

  /**
   * The native failure code for a Vulkan failure.
   */
  private static final int BOOT_VULKAN_FAILED = -6;

  private void showBootFailure() {
    // Touches and pad buttons are released first so none stay pressed behind the failure screen.
    releaseTouches();
    // A Vulkan failure after a driver fallback restarts once in a new process.
    if (D3 && bootFailure == BOOT_VULKAN_FAILED
        && (driverRestart || vkDrivers().graphicsFailed())) {
      // The first such failure starts DmRestart with this process id and returns; a repeat does
      // nothing more in this process.
      if (!driverRestart) {
        driverRestart = true;
        crumb("restart in a new process for the Vulkan driver fell back to the system driver");
        startActivity(new Intent(this, DmRestart.class)
            .putExtra("pid", android.os.Process.myPid()));
      }
      return;
    }
    showStartError(getString(bootFailure == BOOT_VULKAN_FAILED
        ? R.string.dmAndroidGraphicsFailed : R.string.dmAndroidHostStopped));
  }

  // Called from native code to ask the player for text.
  private static void showNativeInput(long id, String title, String sub, String guide,
      String initial, int maxChars, int nameRule, int numericMax) {
    DmActivity activity = current.get();
    // Without a live activity the request is cancelled at once so the native side is not left
    // waiting.
    if (activity == null) { nativeTextResult(id, false, ""); return; }
    activity.runOnUiThread(() ->
        activity.openInput(id, title, sub, guide, initial, maxChars, nameRule != 0, numericMax));
  }

  private void openInput(long id, String title, String sub, String guide, String initial,
      int maxChars, boolean nameRule, int numericMax) {
    // Only one dialog, and only over a visible activity; otherwise the request is cancelled.
    if (!resumed || isFinishing() || isDestroyed() || inputDialog != null) {
      nativeTextResult(id, false, "");
      return;
    }
    // Held touches are released before the dialog takes input focus.
    releaseTouches();
    EditText input = new EditText(this);
    input.setSingleLine(true);
    // Quantities: numeric keypad.
    input.setInputType(numericMax >= 0
        ? android.text.InputType.TYPE_CLASS_NUMBER
        : android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    input.setHint(nameRule ? getString(R.string.dmNameBlankRandom) : guide);
    input.setText(TextInputRules.normalize(initial, maxChars, nameRule, numericMax));
    input.setSelection(input.length());
    String message = sub + (!sub.isEmpty() && !guide.isEmpty() ? "\n" : "") + guide;
    if (nameRule) {
      message += (message.isEmpty() ? "" : "\n") + getString(R.string.dmNameRule);
    }
    // For quantities the range message replaces the subtitle, guide and name rule.
    if (numericMax >= 0) {
      message = getString(R.string.dmAndroidQuantityRange, numericMax);
    }
    if (title.isEmpty()) {
      title = getString(nameRule ? R.string.dmNameTitle
          : numericMax >= 0 ? R.string.dmQtyTitle : R.string.dmInputTitle);
    }
    // Guarantees exactly one nativeTextResult per request id: either OK sends the text or the
    // dismiss listener sends a cancel.
    final boolean[] done = {false};
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setView(input)
        .setPositiveButton(R.string.dmConfirm, null)
        .setNegativeButton(R.string.dmCancel, (d, w) -> {})
        .create();
    inputDialog = dialog;
    dialog.setOnDismissListener(d -> {
      // The field is cleared only when it still refers to this dialog.
      if (inputDialog == dialog) inputDialog = null;
      if (!done[0]) {
        done[0] = true;
        nativeTextResult(id, false, "");
      }
      // Hide the bars again only while the game is visible.
      if (resumed) immersiveBars();
    });
    dialog.setOnShowListener(d -> {
      // OK is enabled only for a valid name.
      Runnable check = () -> {
        // nameError code 1 means too short and 2 means a bad character at an edge; any other
        // non-zero code shows no message but still disables OK.
        int error = nameRule ? TextInputRules.nameError(input.getText().toString()) : 0;
        input.setError(error == 1 ? getString(R.string.dmNameTooShort)
            : error == 2 ? getString(R.string.dmNameEdge) : null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(error == 0);
      };
      // Normalizes the text, but never while the IME is composing.
      Runnable settle = () -> {
        Editable text = input.getText();
        if (BaseInputConnection.getComposingSpanStart(text) < 0) {
          String normalized = TextInputRules.normalize(
              text.toString(), maxChars, nameRule, numericMax);
          // When normalizing changes the text, setText fires afterTextChanged, which runs settle
          // again and reaches check, so this pass returns without checking.
          if (!normalized.contentEquals(text)) {
            input.setText(normalized);
            input.setSelection(input.length());
            return;
          }
        }
        check.run();
      };
      // Settles again when composing starts or ends.
      class ComposingProbe implements android.text.SpanWatcher {
        boolean composing = BaseInputConnection.getComposingSpanStart(input.getText()) >= 0;

        private void changed(Spannable text) {
          boolean now = BaseInputConnection.getComposingSpanStart(text) >= 0;
          if (now != composing) {
            composing = now;
            input.post(settle);
          }
        }

        @Override public void onSpanAdded(Spannable text, Object what, int start, int end) {
          changed(text);
        }

        @Override public void onSpanRemoved(Spannable text, Object what, int start, int end) {
          changed(text);
        }

        @Override public void onSpanChanged(
            Spannable text, Object what, int ostart, int oend, int nstart, int nend) {
          changed(text);
        }
      }

      ComposingProbe composingWatch = new ComposingProbe();
      // setText creates a new Editable, so the factory attaches the watcher to every new one; the
      // call below covers the text already present.
      input.setEditableFactory(new Editable.Factory() {
        @Override public Editable newEditable(CharSequence source) {
          Editable e = super.newEditable(source);
          e.setSpan(composingWatch, 0, e.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
          return e;
        }
      });
      input.getText().setSpan(
          composingWatch, 0, input.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
      input.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void afterTextChanged(Editable s) {
          settle.run();
        }
      });
      // Replaces the default OK handling, so an invalid name can keep the dialog open instead of
      // closing it.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
        Editable text = input.getText();
        // Commit an open composition first, then check the result again.
        if (BaseInputConnection.getComposingSpanStart(text) >= 0) {
          BaseInputConnection.removeComposingSpans(text);
          android.view.inputmethod.InputMethodManager imm =
              (android.view.inputmethod.InputMethodManager)
                  getSystemService(INPUT_METHOD_SERVICE);
          if (imm != null) imm.restartInput(input);
          String normalized = TextInputRules.normalize(
              text.toString(), maxChars, nameRule, numericMax);
          if (!normalized.contentEquals(text)) {
            input.setText(normalized);
            input.setSelection(input.length());
          }
          if (nameRule && TextInputRules.nameError(input.getText().toString()) != 0) {
            check.run();
            return;
          }
        }
        done[0] = true;
        nativeTextResult(id, true, input.getText().toString());
        dialog.dismiss();
      });
      check.run();
      input.requestFocus();
      // Asks for the soft keyboard to stay visible while the dialog is shown.
      if (dialog.getWindow() != null) {
        dialog.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      }
    });
    dialog.show();
  }

  // Releases held touches and pad buttons.
  private void releaseTouches() {
    if (touchOverlay != null) touchOverlay.cancelTouches();
    if (d3Pad != null) d3Pad.releaseAll();
    // A touch report with count 0 tells the running game that no finger is down.
    if (started) nativeTouch(0, new int[0], new float[0], new float[0]);
  }

  private void updateRefresh() {
    if (!libraryLoaded) return;
    Display d = view.getDisplay();
    // A surface without a display reports 0 Hz and sends no rotation.
    nativeRefresh(d == null ? 0 : d.getRefreshRate());
    if (d != null) nativeRotation(d.getRotation());
  }

  /**
   * A real, non-virtual device whose event source includes the gamepad, joystick or d-pad bits.
   */
  private static boolean controller(InputDevice d, int source) {
    return d != null && !d.isVirtual()
        && ((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
        || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
        || (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent e) {
    // The front menu sees each key first and consumes what it handles.
    if (front != null && front.key(e)) return true;
    if (DOOM && e.getAction() == KeyEvent.ACTION_DOWN) {
      Log.i("dm", "[input] java key " + e.getKeyCode()
          + " source 0x" + Integer.toHexString(e.getSource())
          + " device " + e.getDeviceId()
          + " started " + started + " dialog " + (inputDialog != null));
    }
    // Controller keys (and on Doom keyboard keys, except Back and Scroll Lock) go to the game.
    if (started && inputDialog == null
        && (e.getAction() == KeyEvent.ACTION_DOWN || e.getAction() == KeyEvent.ACTION_UP)
        && (controller(e.getDevice(), e.getSource())
            || (DOOM && ((e.getSource() & InputDevice.SOURCE_KEYBOARD)
                == InputDevice.SOURCE_KEYBOARD || e.getSource() == InputDevice.SOURCE_UNKNOWN)
                && e.getKeyCode() != KeyEvent.KEYCODE_BACK
                && e.getKeyCode() != KeyEvent.KEYCODE_SCROLL_LOCK))
        && nativePadKey(e.getDeviceId(), e.getKeyCode(),
            e.getAction() == KeyEvent.ACTION_DOWN)) {
      // Only gamepad and joystick keys mark a pad as used.
      if (DOOM && controller(e.getDevice(), e.getSource())
          && (e.getSource() & (InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD))
          != 0) padUsed(e.getDeviceId());
      return true;
    }
    return super.dispatchKeyEvent(e);
  }

  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent e) {
    // Joystick moves from real devices carry both sticks, the triggers and the hat to the native
    // side.
    if (front != null && front.motion(e)) return true;
    int src = e.getSource();
    if (started && inputDialog == null
        && e.getAction() == MotionEvent.ACTION_MOVE
        && e.getDevice() != null && !e.getDevice().isVirtual()
        && (src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
      nativePadAxes(e.getDeviceId(),
          e.getAxisValue(MotionEvent.AXIS_X), e.getAxisValue(MotionEvent.AXIS_Y),
          e.getAxisValue(MotionEvent.AXIS_Z), e.getAxisValue(MotionEvent.AXIS_RZ),
          Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER), e.getAxisValue(MotionEvent.AXIS_BRAKE)),
          Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER), e.getAxisValue(MotionEvent.AXIS_GAS)),
          e.getAxisValue(MotionEvent.AXIS_HAT_X), e.getAxisValue(MotionEvent.AXIS_HAT_Y));
      // A clear stick or hat movement marks the pad as used.
      if (DOOM && (Math.abs(e.getAxisValue(MotionEvent.AXIS_X)) > 0.5f
          || Math.abs(e.getAxisValue(MotionEvent.AXIS_Y)) > 0.5f
          || Math.abs(e.getAxisValue(MotionEvent.AXIS_Z)) > 0.5f
          || Math.abs(e.getAxisValue(MotionEvent.AXIS_RZ)) > 0.5f
          || e.getAxisValue(MotionEvent.AXIS_HAT_X) != 0f
          || e.getAxisValue(MotionEvent.AXIS_HAT_Y) != 0f)) {
        padUsed(e.getDeviceId());
      }
      return true;
    }
    return super.dispatchGenericMotionEvent(e);
  }

  @Override
  public void onInputDeviceAdded(int id) { updatePadVisibility(); }

  @Override
  public void onInputDeviceChanged(int id) { updatePadVisibility(); }

  // A removed controller may have been holding a direction: the port has to drop it.
  @Override
  public void onInputDeviceRemoved(int id) {
    // The device is also dropped from usedPads, so a reconnected controller must be used again
    // before the touch pad hides.
    if (libraryLoaded) nativePadRemoved(id);
    usedPads.remove(id);
    updatePadVisibility();
  }

  // Devices that have produced controller input in this session.
  private final Set<Integer> usedPads = new HashSet<>();

  private void padUsed(int id) {
    // Visibility is recomputed only the first time a device is used.
    if (usedPads.add(id)) updatePadVisibility();
  }

  // A device that declares itself a controller and has its buttons or sticks;
  // built-in devices must have both.
  private static boolean looksLikeController(InputDevice d) {
    if (d == null || d.isVirtual()) return false;
    int s = d.getSources();
    if ((s & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
        && (s & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) return false;
    boolean[] k = d.hasKeys(
        KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X,
        KeyEvent.KEYCODE_BUTTON_Y);
    // Buttons need A and B plus X or Y; the stick needs joystick X and Y ranges; external devices
    // need either, built-in ones both.
    boolean buttons = k[0] && k[1] && (k[2] || k[3]);
    boolean stick = d.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) != null
        && d.getMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK) != null;
    return d.isExternal() ? (buttons || stick) : (buttons && stick);
  }

  // A controller that looks like one and has actually been used.
  private boolean physicalController(InputDevice d) {
    return d != null && usedPads.contains(d.getId()) && looksLikeController(d);
  }

  // Hides the on-screen pad while a physical controller is in use and logs the device list.
  void updatePadVisibility() {
    // Nothing to do before startHost has created a pad.
    if (doomPad == null && d3Pad == null) return;
    boolean any = false;
    StringBuilder list = new StringBuilder();
    for (int id : InputDevice.getDeviceIds()) {
      InputDevice d = InputDevice.getDevice(id);
      if (d != null) {
        boolean c = physicalController(d);
        any |= c;
        list.append("\n  ").append(id).append(" \"").append(d.getName())
            .append("\" sources 0x").append(Integer.toHexString(d.getSources()))
            .append(d.isVirtual() ? " virtual" : "")
            .append(d.isExternal() ? " external" : " built-in")
            .append(looksLikeController(d) ? " controller-like" : "")
            .append(usedPads.contains(id) ? " used" : "")
            .append(c ? " -> controller" : "");
      }
    }
    String s = list.toString();
    // The list is logged only when it differs from the last logged one.
    if (!s.equals(lastInputDevices)) {
      lastInputDevices = s;
      Log.i("dm", "[input] devices (on-screen pad " + (any ? "hidden: controller" : "shown")
          + "):" + s);
    }
    if (doomPad != null) doomPad.setControllerMode(any);
    // With touch multiplayer pads (mp_pads 2) the on-screen pad stays.
    if (d3Pad != null) d3Pad.setControllerMode(any && startedMpPads != 2);
  }

  /**
   * Display changes resend the refresh rate and rotation to the native side.
   */
  @Override
  public void onDisplayAdded(int id) { updateRefresh(); }

  @Override
  public void onDisplayRemoved(int id) { updateRefresh(); }

  @Override
  public void onDisplayChanged(int id) { updateRefresh(); }

  @Override
  protected void onResume() {
    super.onResume();
    // resumed is set before startHost, which refuses to start otherwise.
    resumed = true;
    immersiveBars();
    startHost();
    updateRefresh();
    // The D3 pad is told about the resume, and a running game gets state 3; the overlay takes
    // input again unless a boot failure was reported.
    if (d3Pad != null) d3Pad.setHostResumed(true);
    if (started) {
      nativeFocus(3);
      if (touchOverlay != null && bootFailure == 0) touchOverlay.setInputEnabled(true);
    }
  }

  @Override
  protected void onPause() {
    // Dismissing an open text dialog sends its cancel result; touches are released and the game
    // gets state 0, paused.
    resumed = false;
    if (d3Pad != null) d3Pad.setHostResumed(false);
    if (inputDialog != null) { inputDialog.dismiss(); }
    releaseTouches();
    if (touchOverlay != null) touchOverlay.setInputEnabled(false);
    if (started) nativeFocus(0);
    super.onPause();
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (started) {
      // State 2 means started; DOOM builds also record a foreground session in the crash log.
      nativeFocus(2);
      if (DOOM && bootFailure == 0) CrashLog.session(this, "fg");
    }
  }

  @Override
  protected void onStop() {
    if (started) {
      // State 1 means stopped, recorded as a background session in the crash log.
      nativeFocus(1);
      if (DOOM && bootFailure == 0) CrashLog.session(this, "bg");
    }
    if (DOOM && libraryLoaded) {
      Context app = getApplicationContext();
      // Boot logs are copied on a separate thread so stopping the activity is not delayed.
      new Thread(() -> CrashLog.mirrorBootLogs(app), "dm-logcopy").start();
    }
    // Asks the hero widget to refresh whenever the activity leaves the screen.
    HeroWidgetProvider.requestUpdate(this);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // The crash session ends only when the activity really finishes, so a configuration change
    // does not close it.
    if (updates != null) updates.dismiss();
    // Only a real finish ends the session; recreation does not.
    if (DOOM && isFinishing()) {
      crumb("activity finishing");
      CrashLog.sessionEnd(this);
    }
    if (displays != null) displays.unregisterDisplayListener(this);
    if (inputs != null) inputs.unregisterInputDeviceListener(this);
    if (inputDialog != null) inputDialog.dismiss();
    // Cleared only when it still points at this instance, since a newer activity may already have
    // replaced it.
    if (current.get() == this) current.clear();
    super.onDestroy();
  }

  // Touches would otherwise stick through any interruption (dialog, bars, notification).
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      immersiveBars();
    } else {
      releaseTouches();
    }
  }

  /**
   * Nothing happens here; surfaceChanged follows with the size and does the work.
   */
  @Override
  public void surfaceCreated(SurfaceHolder holder) {}

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // The new surface and size go to the native side before startHost, which may start the game on
    // its first valid surface.
    if (libraryLoaded) nativeSurface(holder.getSurface(), width, height);
    updateRefresh();
    startHost();
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    releaseTouches();
    // The native side gets a null surface so it stops drawing to the destroyed one.
    if (libraryLoaded) nativeSurface(null, 0, 0);
  }

  static native void nativeContext(Object context);

  /**
   * Fills out[0] with the bytes checked so far and out[1] with the total, read by cpkVerify's
   * progress loop.
   */
  static native void nativeCpkProgress(long[] out);

  /**
   * Returns the bad archive names and a log line separated by a newline and a tab; an empty first
   * part means every archive passed.
   */
  static native String nativeCpkVerify(String src, String files);

  static native void nativeCpuCores(int mode);

  static native int nativeD3IconSerial();

  static native int nativeD3Icons(int[] ids, int[] states);

  static native boolean nativeD3UiMapOpen();

  static native boolean nativeD3UiMapPan(float dx, float dy);

  static native boolean nativeD3UiMapZoom(float x, float y, float scale);

  static native boolean nativeD3UiMenuOpen();

  static native boolean nativeD3UiMinimapHit(float x, float y);

  static native boolean nativeD3UiScroll(float x, float y, float delta);

  static native boolean nativeD3UiTap(float x, float y);

  static native String nativeDriverStatus();

  // 0 paused, 1 stopped, 2 started, 3 resumed
  static native void nativeFocus(int state);

  static native void nativeFrameStats(float[] out);

  static native void nativeHold(boolean held);

  static native void nativeLog(String line);

  static native String nativeLogPath();

  static native boolean nativeLookDelta(float dx, float dy, float gain);

  static native int nativeOpmode();

  static native void nativePadAxes(int device, float x, float y, float z, float rz,
      float leftTrigger, float rightTrigger, float hatX, float hatY);

  static native boolean nativePadKey(int device, int keyCode, boolean down);

  static native void nativePadRemoved(int device);

  static native void nativeQuit();

  static native void nativeRefresh(float hz);

  static native void nativeRotation(int rotation);

  static native void nativeSetAniso(int level);

  static native void nativeSetD3Drs(boolean on);

  static native void nativeSetD3Zoom(int percent);

  static native void nativeSetDrs(boolean on);

  static native void nativeSetOpmode(int value);

  static native void nativeSetPadLayout(boolean byLetter);

  static native void nativeSetUpscale(int mode);

  /**
   * Returns a negative code on failure, mapped to messages in startHost; -11 comes with a file
   * list from nativeStartDetail.
   */
  static native int nativeStart(String files, String external, String source, String lang);

  static native String nativeStartDetail();

  static native void nativeSurface(Object surface, int width, int height);

  /**
   * Answers the text request with the same id; ok false means cancelled and text is then empty.
   */
  static native void nativeTextResult(long id, boolean ok, String text);

  /**
   * Sends the current touches as parallel id and coordinate arrays; count 0 releases them all.
   */
  static native void nativeTouch(int count, int[] ids, float[] xs, float[] ys);
}
