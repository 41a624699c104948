/*
 * Lets the native side choose a refresh rate for one activity's window. While the activity is
 * resumed, the object reposts itself on the main looper. On each pass it collects the display
 * modes that share the current physical resolution and passes their rates to nativeVote. It then
 * maps the answer to a mode with pick, and apply writes the mode id, or the base request, to the
 * window. Pausing removes pending passes and restores the base request. A missing nativeVote or a
 * negative answer turns the loop off for the rest of the object's life. The mine field stops a
 * restore from overwriting a request someone else made later.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

/**
 * Hands the native side's refresh-rate vote to the window: while this activity is resumed, every
 * half second the modes with the current resolution are offered to {@code nativeVote}, and the
 * window's {@link android.view.WindowManager.LayoutParams#preferredDisplayModeId preferredDisplayModeId}
 * is set to the matching mode, or put back to the port's own request when there is none.
 */
final class PaceVote implements Application.ActivityLifecycleCallbacks, Runnable {

  /**
   * One per process: install returns early while it is set, and it is cleared only when the
   * tracked activity is destroyed.
   */
  private static PaceVote instance;

  /** What the activity asked for before anyone voted on its behalf; requests are restored to it. */
  private final int base;

  private final Activity activity;
  /**
   * Lifecycle callbacks also arrive on the main thread, so running, off and mine are only touched
   * on one thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private boolean running;
  /** True once the vote is known to be off: stop asking. */
  private boolean off;

  private PaceVote(Activity act) {
    activity = act;
    // Read once at construction, so a request made before install is the one every restore goes
    // back to.
    base = act.getWindow().getAttributes().preferredDisplayModeId;
  }

  /** Take over the app's activity; a second install is a no-op. */
  static void install(Activity act, boolean resumed) {
    if (instance != null) return;
    PaceVote p = new PaceVote(act);
    instance = p;
    act.getApplication().registerActivityLifecycleCallbacks(p);
    note("display mode follows the frame cap (window request "
        + (p.base != 0 ? "of the port: mode " + p.base : "none") + " before)");
    // Callbacks registered after the activity resumed get no resume event for it, so the caller
    // says whether to start now.
    if (resumed) p.start();
  }

  /** Hands the frame cap to the native side. */
  static void setCap(int hz) {
    try {
      // Without the native method the cap is only written to logcat.
      nativeSetCap(hz);
    } catch (UnsatisfiedLinkError e) {
      Log.i("dm", "[perf] pace-vote: no nativeSetCap (" + hz + " next start)");
    }
  }

  private static void note(String s) {
    try {
      // Falls back to logcat when the native side has no nativeNote.
      nativeNote(s);
    } catch (UnsatisfiedLinkError e) {
      Log.i("dm", "[perf] pace-vote: " + s);
    }
  }

  /** The display the window sits on: the activity's own if it has one, the window manager's otherwise. */
  private Display display() {
    Display d = null;
    // Any runtime exception here falls through to the window manager's default display below.
    try {
      d = activity.getDisplay();
    } catch (RuntimeException ignored) {}
    if (d == null) d = activity.getWindowManager().getDefaultDisplay();
    return d;
  }

  private void start() {
    // Guards against posting twice while running, and against ever restarting once the vote is
    // off.
    if (running || off) return;
    running = true;
    handler.post(this);
  }

  private void stop() {
    running = false;
    handler.removeCallbacks(this);
    // Removing pending callbacks and then releasing puts the window back to base without waiting
    // for another pass.
    release();
  }

  @Override
  public void run() {
    // Drops a pass that runs after stop.
    if (!running) return;
    // The modes (and their rates) that share the current resolution.
    Display d = display();
    Display.Mode[] same = null;
    float[] rates = null;
    if (d != null) {
      Display.Mode cur = d.getMode();
      Display.Mode[] all = d.getSupportedModes();
      // Counting first sizes both arrays exactly. With modes 1080x2400 at 60, 90 and 120 Hz plus
      // 720x1600 at 60 Hz, and the current mode 1080x2400, same holds three modes and rates is
      // {60, 90, 120}, index for index.
      int n = 0;
      for (Display.Mode m : all) {
        if (m.getPhysicalWidth() == cur.getPhysicalWidth()
            && m.getPhysicalHeight() == cur.getPhysicalHeight()) n++;
      }
      same = new Display.Mode[n];
      rates = new float[n];
      int filled = 0;
      for (Display.Mode m : all) {
        if (m.getPhysicalWidth() == cur.getPhysicalWidth()
            && m.getPhysicalHeight() == cur.getPhysicalHeight()) {
          same[filled] = m;
          rates[filled++] = m.getRefreshRate();
        }
      }
    }
    float want;
    try {
      // Gets null rates when no display was found.
      want = nativeVote(rates);
    } catch (UnsatisfiedLinkError e) {
      note("nativeVote missing: off");
      off = true;
      stop();
      return;
    }
    // Only a negative answer stops the loop. Zero makes pick return -1, so the window goes back to
    // base and polling continues.
    if (want < 0f) {
      note("DM_VOTE_HZ=max: no display mode request");
      off = true;
      stop();
      return;
    }
    int at = pick(want, rates);
    // A mode index from pick selects that mode's id; -1 restores base and logs with no mode.
    apply(at >= 0 ? same[at].getModeId() : base, want, at >= 0 ? same[at] : null, rates);
    // Reposting only at the end means the early returns above end the loop.
    handler.postDelayed(this, 500);
  }

  /**
   * Index of the slowest rate within half a Hz of {@code want}, if it is slower than the fastest
   * rate; -1 when there is none, when it is the fastest rate, or when {@code want} is not positive.
   */
  static int pick(float want, float[] rates) {
    // Example with rates {60, 90, 120}: want 90 gives index 1, since 90 + 0.5 < 120. Want 120
    // finds index 2 but returns -1, because the fastest rate needs no request. Want 75 matches
    // nothing.
    if (want <= 0 || rates == null || rates.length == 0) return -1;
    float top = 0;
    int at = -1;
    for (int k = 0; k < rates.length; k++) {
      if (rates[k] > top) top = rates[k];
      // The strict < keeps the first of equal rates; among near rates such as 60 and 60.2, want 60
      // picks the slower 60.
      if (Math.abs(rates[k] - want) < 0.5f && (at < 0 || rates[k] < rates[at])) at = k;
    }
    return at >= 0 && rates[at] + 0.5f < top ? at : -1;
  }

  /** Puts the window's request back to the base mode. */
  private void release() {
    // Zero want and null rates make the log line read as a plain restore, marked paused when not
    // running.
    apply(base, 0, null, null);
  }

  private void apply(int id, float want, Display.Mode m, float[] rates) {
    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
    int now = lp.preferredDisplayModeId;
    // Nothing to do when the window already asks for this id, so repeated passes with the same
    // vote cost no setAttributes.
    if (now == id) return;
    // Restore only what we changed: never stomp a request made after ours.
    if (id == base && mine >= 0 && now != mine) return;
    // Nothing of ours is on the window, so there is nothing to restore even if the window differs
    // from base.
    if (id == base && mine < 0) return;
    lp.preferredDisplayModeId = id;
    activity.getWindow().setAttributes(lp);
    // A restore clears the record; any other id becomes the one later restores must still find on
    // the window.
    mine = id == base ? -1 : id;
    StringBuilder r = new StringBuilder();
    if (rates != null) for (float f : rates) r.append(' ').append(f);
    String s = m != null
        ? "window display mode " + id + " " + m.getPhysicalWidth() + "x" + m.getPhysicalHeight()
            + " @ " + m.getRefreshRate() + " Hz (vote " + want + " Hz; rates" + r + ")"
        : "window display mode request back to " + (id != 0 ? "mode " + id : "none")
            + (want > 0 ? " (vote " + want + " Hz = the fastest rate)"
                : (running ? "" : " (paused)"));
    // Identical notes in a row are logged once.
    if (!s.equals(lastNote)) {
      note(s);
      lastNote = s;
    }
  }

  private String lastNote = "";
  /** Mode id last put on the window (-1 = none); guards against stomping a later request. */
  private int mine = -1;

  @Override
  public void onActivityResumed(Activity act) {
    // Only the activity taken over at install drives the loop; other activities are ignored.
    if (act == activity) start();
  }

  @Override
  public void onActivityPaused(Activity act) {
    if (act == activity) stop();
  }

  @Override
  public void onActivityCreated(Activity act, Bundle b) {}

  @Override
  public void onActivityStarted(Activity act) {}

  @Override
  public void onActivityStopped(Activity act) {}

  @Override
  public void onActivitySaveInstanceState(Activity act, Bundle b) {}

  @Override
  public void onActivityDestroyed(Activity act) {
    if (act != activity) return;
    // Restores base before the activity goes away.
    stop();
    if (instance == this) {
      // Clearing instance lets a later install take over a new activity.
      act.getApplication().unregisterActivityLifecycleCallbacks(this);
      instance = null;
    }
  }

  static native void nativeSetCap(int hz);

  /** Hands a note to the native side's log. */
  static native void nativeNote(String text);

  /**
   * Returns the wanted rate for the given rates; negative means no display mode request at all.
   */
  static native float nativeVote(float[] rates);
}
