package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Prepares an ASTC texture cache on the phone itself: the native side converts the
 * textures, this class asks the user, shows the progress overlay and pauses the game
 * while the conversion runs.
 */
final class D3Textures {

    /** states reported by the native converter in the first progress slot */
    static final int IDLE = 0, PLANNING = 1, ENCODING = 2, FINISHING = 3,
            DONE = 4, CANCELLED = 5, FAILED = 6;

    private static final String PREFS = "d3_textures";

    private final Activity act;
    private final FrameLayout frame;
    private final Game game;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final File data;

    private LinearLayout overlay;
    private TextView text, note;
    private ProgressBar bar;

    /**
     * The native side fills all twelve slots listed at nativeAstcProgress, so the array must keep
     * at least that length.
     */
    private long[] stats = new long[12];
    /**
     * hold is true only while this class has paused the game, so release() resumes only a pause it
     * made itself.
     */
    private boolean hold, running, asking;
    private int threads;
    /**
     * The game start deferred until the conversion ends; it runs once in finished() and is then
     * cleared.
     */
    private Runnable afterStart;

    /** What the converter needs from the game activity. */
    interface Game {
        boolean running();
        void hold(boolean on);
        void log(String msg);
    }

    D3Textures(Activity act, FrameLayout frame, Game game) {
        this.act = act;
        this.frame = frame;
        this.game = game;
        data = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                DmActivity.DATA_DIR);
    }

    /** Always wanted off kgsl; on kgsl only when the env file sets DM_GFX_SIM_GPU
     * to a GPU other than adreno. */
    static boolean wanted(Context ctx) {
        if (!DmActivity.kgsl()) return true;
        File env = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                DmActivity.DATA_DIR + "/dm/env");
        try {
            // Only the first DM_GFX_SIM_GPU line counts, because the loop returns on it. Its value
            // is compared case-insensitively, and an empty value, "0" or "adreno" mean not wanted.
            for (String line : new String(Files.readAllBytes(env.toPath()), StandardCharsets.UTF_8).split("\n")) {
                String l = line.trim();
                if (!l.startsWith("DM_GFX_SIM_GPU=")) continue;
                String v = l.substring("DM_GFX_SIM_GPU=".length()).trim().toLowerCase(Locale.ROOT);
                return !v.isEmpty() && !v.equals("0") && !v.equals("adreno");
            }
        } catch (Exception ignored) { }
        return false;                          // no env file or no such line
    }

    /** 0 — not started; 1 — a partial pack is there;
     * 2 — the pack is complete. */
    int cacheState() {
        File pack = new File(data, "astc/d3-astc.pack"),
                m = new File(data, "astc/manifest.json");
        try {
            JSONObject j = new JSONObject(new String(Files.readAllBytes(m.toPath()), StandardCharsets.UTF_8));
            // complete only when the pack size matches the size written in the manifest
            if (j.optBoolean("complete") && pack.length() == j.optLong("pack_bytes", -1)) return 2;
        } catch (Exception ignored) { }      // no readable manifest: not complete
        // A complete pack whose size differs from the manifest drops back here, so it counts as 1
        // or 0 depending on the .part file.
        return new File(data, "astc/d3-astc.pack.part").exists() ? 1 : 0;
    }

    boolean running() { return running; }

    /** True while the start dialog is shown or the game start waits for the
     * conversion (see askAtStart). */
    boolean holdingStart() { return asking || afterStart != null; }

    /** Text of the pause menu item: the progress while running, else the cache state. */
    String label() {
        if (running) {
            // Refreshes the counters so the label is current even between ticks.
            nativeAstcProgress(stats);
            return t("Подготовка текстур: ", "Preparing textures: ") + percent() + " %";
        }
        int s = cacheState();
        return t(s == 2 ? "Текстуры подготовлены ✓" : s == 1 ? "Подготовить текстуры (продолжить)"
                        : "Подготовить текстуры",
                s == 2 ? "Textures prepared ✓" : s == 1 ? "Prepare textures (continue)"
                        : "Prepare textures");
    }

    /**
     * Asks once at the start whether to prepare the textures, unless they are not
     * wanted, the user said "never" or the cache is complete.
     * @return true if the dialog was shown; {@code start} then runs after the answer
     * (or after the conversion when the user agreed).
     */
    boolean askAtStart(Runnable start) {
        SharedPreferences sp = act.getSharedPreferences(PREFS, 0);
        if (!wanted(act) || sp.getBoolean("never", false) || cacheState() == 2) return false;
        // The estimate is at least 5 minutes. From 90 minutes on it is shown in rounded hours,
        // e.g. 100 min → 1.67 → "about 2 h".
        int min = Math.max(5, nativeAstcEstimateMinutes());
        String eta = min >= 90
                ? t("около " + Math.round(min / 60f) + " ч", "about " + Math.round(min / 60f) + " h")
                : t("около " + min + " мин", "about " + min + " min");
        game.log("textures: cache state " + cacheState() + ", asking (estimate " + min + " min, "
                + nativeAstcBigCores() + " big cores)");
        asking = true;
        // The dialog cannot be dismissed, so one of the three buttons always clears asking and
        // either runs start or hands it to the conversion.
        new AlertDialog.Builder(act)
                .setCancelable(false)
                .setTitle(t("Подготовить текстуры?", "Prepare textures?"))
                .setMessage(t("Снижает расход памяти и немного ускоряет игру на этом GPU (у него нет "
                                + "текстур BC). Займёт " + eta + " ("
                                + (cacheState() == 1 ? "продолжит начатое; " : "")
                                + "телефон будет греться, игра подождёт), можно сделать позже из меню "
                                + "паузы. Нужно ~6 ГБ свободного места.",
                        "Lowers RAM use and speeds the game up a little on this GPU (it has no BC "
                                + "textures). Takes " + eta + " ("
                                + (cacheState() == 1 ? "continues the earlier run; " : "")
                                + "the phone gets warm; the game waits), can be done later from the "
                                + "pause menu. Needs ~6 GB of free space."))
                .setPositiveButton(t("Подготовить", "Prepare"), (d, w) -> {
                    asking = false;               // the game starts when the conversion ends
                    // This is set before begin() so that finished() finds it. Until then
                    // holdingStart() stays true.
                    afterStart = start;
                    begin();
                })
                .setNeutralButton(t("Больше не спрашивать", "Don't ask again"), (d, w) -> {
                    asking = false;
                    // "never" only stops this question at start; the pause menu item still works.
                    sp.edit().putBoolean("never", true).apply();
                    start.run();
                })
                .setNegativeButton(t("Позже", "Later"), (d, w) -> {
                    asking = false;
                    start.run();
                })
                .show();
        return true;
    }

    /** the item in the pause menu */
    void fromMenu() {
        if (running) {                      // already running: just show the progress
            showOverlay();
            return;
        }
        if (cacheState() == 2) {
            new AlertDialog.Builder(act)
                    .setMessage(t("Текстуры уже подготовлены. Сделать заново?",
                            "The textures are prepared already. Make them again?"))
                    .setPositiveButton(t("Заново", "Again"), (d, w) -> {
                        // the manifest goes first, so a half-deleted cache never counts as complete
                        new File(data, "astc/manifest.json").delete();
                        new File(data, "astc/d3-astc.pack").delete();
                        begin();
                    })
                    .setNegativeButton(t("Отмена", "Cancel"), (d, w) -> release())
                    .setOnCancelListener(d -> release())
                    .show();
            return;
        }
        begin();
    }

    /** Pauses the game and starts the native conversion on the big cores. */
    private void begin() {
        // The game is paused once only, and only if it runs, so release() never resumes a game
        // this class did not pause.
        if (game.running() && !hold) {
            game.hold(true);
            hold = true;
        }
        // Uses at least one thread, even when the native side reports no big cores.
        threads = Math.max(1, nativeAstcBigCores());
        // The result is only logged; the state slot read by the tick decides how the run ends.
        int r = nativeAstcStart(data.getAbsolutePath(), threads);
        game.log("textures: start " + r + " with " + threads + " threads");
        running = true;
        showOverlay();
        // The first tick runs at once, then one runs every second until a final state.
        ui.post(tick);
    }

    private String percent() {
        // Work done over work total, capped at 100, e.g. 250 of 1000 → "25". With no total yet it
        // shows "0".
        long max = stats[4];
        return max > 0 ? String.valueOf(Math.min(100, stats[3] * 100 / max)) : "0";
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            nativeAstcProgress(stats);
            int st = (int) stats[0];
            // fewer worker threads while the phone is hot
            int lim = threads;
            boolean throttle = false;
            PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
            // Without a PowerManager the status counts as none, so all threads stay on. The limit
            // is sent on every tick, so it rises again once the phone cools. Moderate halves it,
            // e.g. 8 → 4 and 1 → 1; severe drops it to 1.
            int th = pm != null ? pm.getCurrentThermalStatus() : 0;
            if (th >= PowerManager.THERMAL_STATUS_SEVERE) {
                throttle = true;
                lim = 1;
            } else if (th >= PowerManager.THERMAL_STATUS_MODERATE) {
                throttle = true;
                lim = Math.max(1, threads / 2);
            }
            nativeAstcLimit(lim);
            if (text != null) {
                // Time left = remaining work × elapsed ms / work done, in minutes. E.g. 200 of
                // 1000 done after 600000 ms gives 800 × 600000 / 200 = 2400000 ms = 40 min. From
                // 90 min on it is rounded to hours, e.g. 150 → (150 + 30) / 60 = 3 h, and it never
                // shows below 1 min.
                text.setText(st == PLANNING
                        ? t("Подготовка текстур: чтение архивов ", "Preparing textures: reading the archives ")
                                + stats[9] + " / " + stats[10]
                        : t("Подготовка текстур: ", "Preparing textures: ") + percent() + " % · "
                                + stats[1] + t(" из ", " of ") + stats[2]
                                // time left, extrapolated from the elapsed time and the work done
                                + (stats[3] > 0 && stats[4] > stats[3]
                                ? " · " + t("осталось ~", "~")
                                + ((stats[4] - stats[3]) * stats[5] / stats[3] / 60000 >= 90
                                ? ((stats[4] - stats[3]) * stats[5] / stats[3] / 60000 + 30) / 60
                                + t(" ч", " h left")
                                : Math.max(1, (stats[4] - stats[3]) * stats[5] / stats[3] / 60000)
                                + t(" мин", " min left"))
                                : ""));
                // The bar runs to 1000, so it moves in tenths of a percent, e.g. 250 of 1000 →
                // 250.
                if (bar != null) bar.setProgress(
                        stats[4] > 0 ? (int) (1000 * stats[3] / stats[4]) : 0);
                if (note != null) {
                    note.setVisibility(throttle ? View.VISIBLE : View.GONE);
                    note.setText(t("Телефон нагрелся: подготовка замедлена ("
                                    + lim + " из " + threads + " потоков)",
                            "The phone is hot: slowed down (" + lim + " of " + threads + " threads)"));
                }
            }
            // keep the overlay above views added to the frame later
            if (overlay != null) overlay.bringToFront();
            // DONE, CANCELLED and FAILED are final: the tick stops rescheduling itself.
            if (st >= DONE) finished(st);
            else ui.postDelayed(this, 1000);
        }
    };

    private void finished(int st) {
        running = false;
        hideOverlay();
        boolean live = game.running();
        release();
        game.log("textures: finished state " + st + " (" + stats[1] + "/" + stats[2] + " textures, "
                + stats[5] / 1000 + " s, failed " + stats[11] + ")");
        String msg;
        if (st == DONE) {
            // a running game keeps its textures until the next start
            msg = live
                    ? t("Текстуры готовы: будут использоваться со следующего запуска",
                    "Textures ready: used from the next start")
                    : t("Текстуры готовы", "Textures ready");
        } else if (st == CANCELLED) {
            msg = t("Подготовка текстур остановлена: продолжится с того же места",
                    "Texture preparation stopped: it continues where it stopped");
        } else {
            msg = t("Подготовка текстур не удалась (подробности в boot.log)",
                    "Texture preparation failed (details in boot.log)");
        }
        Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
        // afterStart is cleared before the call, so holdingStart() is already false when the start
        // runs, and the start runs only once.
        Runnable s = afterStart;
        afterStart = null;
        if (s != null) s.run();
    }

    private void release() {
        if (hold) {
            hold = false;
            game.hold(false);
        }
    }

    private void showOverlay() {
        // An overlay that already exists is only shown again, never built twice.
        if (overlay != null) {
            overlay.setVisibility(View.VISIBLE);
            return;
        }
        float dp = act.getResources().getDisplayMetrics().density;
        overlay = new LinearLayout(act);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setBackgroundColor(0xe0101010);
        overlay.setPadding((int) (12 * dp), (int) (12 * dp), (int) (12 * dp),
                (int) (12 * dp));
        // Keeps the screen on for the length of the conversion.
        overlay.setKeepScreenOn(true);
        // swallow touches so they don't reach the game
        overlay.setClickable(true);

        text = new TextView(act);
        text.setTextColor(0xffffffff);
        text.setTextSize(16);
        overlay.addView(text);

        bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        // -1/-2 mean match parent / wrap content: the bar takes the full width.
        overlay.addView(bar, new LinearLayout.LayoutParams(-1, -2));

        note = new TextView(act);
        note.setTextColor(0xffffc060);
        note.setTextSize(13);
        note.setVisibility(View.GONE);
        overlay.addView(note);

        LinearLayout row = new LinearLayout(act);
        row.setGravity(Gravity.END);
        Button cancel = new Button(act);
        cancel.setText(t("Отмена", "Cancel"));
        cancel.setOnClickListener(v -> {
            nativeAstcCancel();  // the tick sees the cancelled state and closes the overlay
            // Disabled so that the native cancel is sent once per overlay.
            cancel.setEnabled(false);
        });
        row.addView(cancel);
        overlay.addView(row);

        overlay.setGravity(Gravity.CENTER);
        // Fills the whole frame, so the game underneath gets no touches.
        frame.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        overlay.bringToFront();
    }

    private void hideOverlay() {
        if (overlay != null) {
            // The view references are dropped so the tick's null checks skip UI updates and the
            // next showOverlay() builds a fresh overlay.
            frame.removeView(overlay);
            overlay = null;
            text = null;
            note = null;
            bar = null;
        }
    }

    private String t(String ru, String en) { return Ui.t(act, ru, en); }

    static native int nativeAstcStart(String dataDir, int threads);
    static native int nativeAstcBigCores();
    /** [0] state, [1]/[2] textures done/total, [3]/[4] work done/total, [5] elapsed ms,
     * [9]/[10] archives read/total, [11] failed */
    static native void nativeAstcProgress(long[] out);
    static native void nativeAstcLimit(int n);
    static native void nativeAstcCancel();
    static native int nativeAstcEstimateMinutes();
}
