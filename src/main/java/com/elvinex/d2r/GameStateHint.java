package com.elvinex.d2r;

import android.app.Activity;
import android.app.Application;
import android.app.GameManager;
import android.app.GameState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Publishes the game state to GameManager (Android 13+) while the activity is in front:
 * polls the native side twice a second and passes on changes.
 */
final class GameStateHint implements Application.ActivityLifecycleCallbacks, Runnable {

    /**
     * One instance at most; install() ignores later calls while it is set.
     */
    private static GameStateHint instance;

    /** Native game state: bit 0 = loading, bits 4 and up = GameState mode;
     * negative = nothing to publish yet; -2 = off for good. */
    static native int nativeGameState();
    static native void nativeGameStateNote(String msg);   // optional (see note())

    private final GameManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int last = -1;
    private boolean running, off;

    private GameStateHint(Activity act) {
        // The service may be missing; install() then gives up.
        manager = act.getSystemService(GameManager.class);
    }

    static void install(Activity act, boolean foreground) {
        if (instance != null) return;
        // GameManager.setGameState needs API 33.
        if (Build.VERSION.SDK_INT < 33) {
            note("Android " + Build.VERSION.SDK_INT + " < 13: no GameManager.setGameState");
            return;
        }
        GameStateHint h = new GameStateHint(act);
        if (h.manager == null) { note("no GameManager service"); return; }
        instance = h;
        act.registerActivityLifecycleCallbacks(h);
        note("polling the native state twice a second while in front");
        // The activity may already be resumed, and then onActivityResumed will not come for it, so
        // polling starts here.
        if (foreground) h.start();
    }

    /** Logs through the native side, or to logcat if the native method is missing. */
    private static void note(String msg) {
        try {
            nativeGameStateNote(msg);
        } catch (UnsatisfiedLinkError e) {
            Log.i("dm", "[perf] game state: " + msg);
        }
    }

    private void start() {
        // Once off is set, polling never starts again in this process.
        if (running || off) return;
        running = true;
        // Forgets the last state so the current one is published again after a resume.
        last = -1;
        handler.post(this);
    }

    private void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (!running) return;
        int mode;
        try {
            mode = nativeGameState();
        } catch (UnsatisfiedLinkError e) {
            // the native library lacks the method: the feature is off
            note("nativeGameState missing: off");
            off = true;
            stop();
            return;
        }
        if (mode == -2) {                                    // off for good
            off = true;
            stop();
            return;
        }
        // publish only known states, and only when they change
        if (mode >= 0 && mode != last && Build.VERSION.SDK_INT >= 33) {
            try {
                // Bit 0 gives loading and the bits from 4 up give the mode, e.g. 0x21 → loading,
                // mode 2.
                manager.setGameState(new GameState((mode & 1) != 0, mode >> 4));
                last = mode;
            } catch (RuntimeException e) {
                note("setGameState failed: " + e);
                off = true;
                stop();
                return;
            }
        }
        handler.postDelayed(this, 500);
    }

    @Override public void onActivityResumed(Activity a) { start(); }
    /**
     * Polling runs only while an activity is resumed.
     */
    @Override public void onActivityPaused(Activity a)  { stop(); }

    @Override public void onActivityCreated(Activity a, Bundle b) { }
    @Override public void onActivityStarted(Activity a) { }
    @Override public void onActivityStopped(Activity a) { }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }

    @Override
    public void onActivityDestroyed(Activity a) {
        stop();
        // Only the activity that installed the callbacks unregisters them and clears the instance,
        // which lets a new activity install again.
        if (instance != this) return;
        a.unregisterActivityLifecycleCallbacks(this);
        instance = null;
    }
}
