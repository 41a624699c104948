/*
 * Shows a frame-rate pill in the top-left corner of the pad's window, with an optional coloured
 * dot for thermal throttling. Any thread calls sync, which queues one syncNow on the UI thread.
 * syncNow picks a host (a Surf surface or a Small view), inserts it into the pad's parent
 * FrameLayout and starts the "dm-fps" worker. Every TICK_MS the worker reads Stats, builds the
 * text and the dot level, and redraws only when something changed. The pill state (text, level,
 * dot, pillRight) crosses threads under this object's lock. Without a host, the values go to
 * Legacy on the UI thread instead.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.system.Os;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * The fps counter and, optionally, a small colour dot that shows whether the phone is
 * cutting its clocks because of heat.
 *
 * It draws on a host of its own, added to the pad's parent FrameLayout: a
 * {@link SurfaceView} painted from its own "dm-fps" thread, or a plain {@link View}.
 * The numbers are read on that thread every tick.
 *
 * With DM_FPS_VIEW=0, or where no host is added, the numbers go to the {@link Legacy}
 * callback instead, which draws them with the pad.
 */
final class FpsOverlay {
    /** Fills out[0] fps, [1] frame ms, [2] max ms, [3] gpu ms or a negative value. */
    interface Stats {
        void read(float[] out);
    }

    /** The counter when the pad draws it: stats(values) paints, null stops. */
    interface Legacy {
        void stats(float[] values);
    }

    static final String PREF_DOT = "fps_dot";

    /**
     * Worker period. The dot's slow readings run every fourth tick, so about every two seconds.
     */
    private static final long TICK_MS = 500;
    /**
     * Set once the native wrap call throws UnsatisfiedLinkError, so that later surfaces skip the
     * call for the rest of the process.
     */
    private static boolean wrapMissing;
    /**
     * Cached result of mainCluster, looked up once per process; null when no cpufreq policy could
     * be read.
     */
    private static String mainDir;
    private static boolean mainLooked;
    /**
     * Indexed by GREEN, YELLOW and RED; GREY (-1) uses DOT_GREY instead.
     */
    private static final int[] DOT = {0xff4caf50, 0xffffc107, 0xfff44336};
    static final int GREEN = 0;
    static final int YELLOW = 1;
    static final int RED = 2;
    static final int GREY = -1;
    /**
     * Arguments are fps, frame ms and max ms, then either an empty suffix or "  GPU x.x".
     */
    private static final String FMT = "%.0f fps  %.1f ms (max %.0f)%s";
    private static final int DOT_GREY = 0xff9e9e9e;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final View pad;
    private final Context ctx;
    private final Stats stats;
    private final Legacy legacy;
    private final BooleanSupplier onSurface;
    private final float dp;
    /**
     * Pixel sizes fixed in the constructor from the density and the text paint's font metrics.
     */
    private final float padT, baseline, height, dotR, dotCy, gap, padR;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Left edge of the pill, kept clear of the rounded corner and the cutout. */
    private volatile float left;
    private boolean shown = true;
    private int level = GREY;
    /**
     * Copies of textPaint, so the worker and the UI thread never measure text with the same Paint
     * object.
     */
    private Paint tpTick, tpUi;

    private HandlerThread thread;
    private volatile Handler tickHandler;
    private PowerManager power;
    private PowerManager.OnThermalStatusChangedListener thermalL;

    private volatile boolean counterOn, dotOn;
    private volatile View host;
    /**
     * pillRight, text and dot are written by the worker and read by the UI thread, always under
     * this object's lock.
     */
    private float pillRight;
    private String text;
    private boolean dot;
    private int ticks;
    /**
     * UI-thread flag, true once legacy has been given values, so that it can later be sent null to
     * stop.
     */
    private boolean legacyOn;
    private volatile boolean running;
    private final float[] statValues = new float[4];
    private final Runnable syncTask = this::syncNow;
    /**
     * Makes the next tick redraw even when the text and the level are unchanged.
     */
    private volatile boolean force;
    /**
     * -1 means the thermal status was never read. NaN in headroom or cap means unreadable.
     */
    private volatile int thermal = -1;
    private volatile float headroom = Float.NaN, cap = Float.NaN;
    private volatile long capKHz, peakKHz;
    /**
     * -2 means nothing has been logged yet, kept apart from GREY (-1).
     */
    private int loggedLevel = -2;
    private long loggedAt;
    private final Runnable tick = this::tickNow;
    /**
     * -1 while no long press is being tracked.
     */
    private int pressId = -1;
    private float pressX, pressY;
    /**
     * Clears pressId first, so a later pointer-up does not try to cancel a press that already
     * fired.
     */
    private final Runnable longPress = () -> {
        pressId = -1;
        showInfo();
    };
    private PopupWindow info;

    /**
     * One row per thermal status from 0 to 6, in Russian and English; Ui.t picks the column.
     */
    private static final String[][] HEAT = {
            {"нет", "none"},
            {"лёгкий", "light"},
            {"умеренный", "moderate"},
            {"сильный", "severe"},
            {"критический", "critical"},
            {"аварийный", "emergency"},
            {"отключение", "shutdown"},
    };

    /** -1 until DM_FPS_VIEW is read, then 1 when it asks for the legacy counter, else 0. */
    private static int envOld = -1;

    FpsOverlay(View pad, Stats stats, Legacy legacy, BooleanSupplier onSurface) {
        this.pad = pad;
        this.ctx = pad.getContext();
        this.stats = stats;
        this.legacy = legacy;
        this.onSurface = onSurface;
        // Worked sizes at density 2: padT is 6 px and the text size is 28 px. The baseline is padT
        // minus the negative ascent. dotCy adds half of the digit's negative top, which centres
        // the dot on the digit height.
        dp = ctx.getResources().getDisplayMetrics().density;
        textPaint.setTextSize(14 * dp);
        textPaint.setColor(0xebffffff);
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textPaint.setFontFeatureSettings("tnum");
        bgPaint.setColor(0x99000000);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        padT = 3 * dp;
        baseline = padT - fm.ascent;
        height = (float) Math.ceil(baseline + fm.descent + 4 * dp);
        Rect r = new Rect();
        textPaint.getTextBounds("8", 0, 1, r);
        dotR = 4 * dp;
        dotCy = baseline + r.top / 2f;
        gap = 7 * dp;
        padR = 9 * dp;
        // Provisional left edge; geometry moves it once the host sees the window insets.
        left = 18 * dp;
        tpTick = new Paint(textPaint);
        tpUi = new Paint(textPaint);
        power = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    }

    void set(boolean counter, boolean dot) {
        // Both flags are volatile, because syncNow reads them on the UI thread and tickNow reads
        // them on the worker.
        counterOn = counter;
        dotOn = dot;
        sync();
    }

    void shown(boolean on) {
        // INVISIBLE hides the pill while the host stays in the layout.
        if (on == shown) return;
        shown = on;
        View v = host;
        if (v != null) v.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
    }

    /** Re-decides everything: which host, whether the thread runs, whether the dot listens. */
    void sync() {
        // Removing before posting collapses a burst of calls into one pending syncNow. This is
        // also how the worker asks for a resync.
        ui.removeCallbacks(syncTask);
        ui.post(syncTask);
    }

    private void syncNow() {
        ViewGroup parent = pad.getParent() instanceof ViewGroup ? (ViewGroup) pad.getParent() : null;
        // A host is needed only while the counter is on and the pad sits attached inside a
        // ViewGroup.
        boolean attach = counterOn && pad.isAttachedToWindow() && parent != null;
        if (!attach) {
            // A detached pad that still has a parent keeps its host, so reattaching does not
            // rebuild it. The host goes before the worker, which still releases its surface.
            if (host != null && (!counterOn || pad.getParent() == null)) removeHost();
            stopThread();
            // Legacy is told to stop only when the counter is switched off, not when the pad is
            // merely detached.
            if (legacyOn && !counterOn) {
                legacyOn = false;
                legacy.stats(null);
            }
            return;
        }
        startThread();
        if (dotOn) thermalStart(); else thermalStop();
        // An own host needs a FrameLayout parent and DM_FPS_VIEW not set to legacy. Otherwise the
        // host is removed, and tickNow then feeds Legacy.
        if (parent instanceof FrameLayout && envOld != 1) {
            boolean surf = onSurface.getAsBoolean();
            // The host is rebuilt when the pad has moved to another parent or when the
            // surface/view choice has changed.
            if (host != null && (host.getParent() != parent || (host instanceof Surf) != surf)) removeHost();
            if (host == null) {
                host = surf ? new Surf(ctx) : new Small(ctx);
                host.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
                // Inserted at the pad's own child index, ahead of the pad in the parent's child
                // order.
                parent.addView(host, Math.max(0, parent.indexOfChild(pad)),
                        new FrameLayout.LayoutParams(width(), (int) height, Gravity.TOP | Gravity.LEFT));
                Log.i("dm", "[java] fps counter: own " + (surf
                        ? "surface (drawn on dm-fps, beside the pad's PadSurface)" : "view (window)")
                        + ", throttle dot " + (dotOn ? "on" : "off"));
            }
            // Once an own host exists, the pad stops drawing its counter.
            if (legacyOn) {
                legacyOn = false;
                legacy.stats(null);
            }
        } else {
            removeHost();
        }
    }

    /** Called only on the UI thread. */
    private void removeHost() {
        // host is cleared before the view is removed, so the worker's hostKind and draw see no
        // host at once.
        View v = host;
        host = null;
        if (v != null && v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        synchronized (this) {
            // Clearing text makes paint draw nothing and makes inPill report no pill.
            text = null;
        }
    }

    private int width() {
        // Measured with wide sample digits, so the host never needs resizing as the numbers
        // change. The total is left, the dot diameter, the gap, the text and the right padding. At
        // density 2 that is 36 + 16 + 14 + w + 18 px. Space for the dot is reserved even when the
        // dot is off.
        float w = tpUi.measureText(String.format(Locale.ROOT, FMT, 888f, 888.8f, 8888f, "  GPU 888.8"));
        return (int) Math.ceil(left + 2 * dotR + gap + w + padR);
    }

    /**
     * Moves the pill's left edge clear of the window's rounded top-left corner and the
     * display cutout, and widens the host to match.
     */
    private void geometry(View v) {
        WindowInsets in = v.getRootWindowInsets();
        float cr = 0, cx = 0, cy = 0, safe = 0;
        if (in != null) {
            RoundedCorner rc = in.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
            if (rc != null) {
                cr = rc.getRadius();
                cx = rc.getCenter().x;
                cy = rc.getCenter().y;
            }
            safe = in.getInsets(WindowInsets.Type.displayCutout()).left;
        }
        float corner = 0;
        // The corner arc is a circle at (cx, cy) with radius cr. At row padT, d = cy - padT. If d
        // >= cr the row misses the circle and the centre x is used. Otherwise the arc's left
        // crossing is cx - sqrt(cr² - d²). With cr = cx = cy = 100 and padT = 6, d = 94 and corner
        // is about 65.9.
        if (cr > 0 && padT < cy) {
            float d = cy - padT;
            corner = d >= cr ? cx : cx - (float) Math.sqrt(cr * cr - d * d);
        }
        // At least 18dp, otherwise 6dp past the cutout or the corner. The example above at density
        // 2 gives max(36, 77.9) = 77.9 px.
        float l = Math.max(18 * dp, Math.max(safe, corner) + 6 * dp);
        // Returning early on an unchanged edge keeps repeated inset dispatches from resetting
        // layout params again and again.
        if (l == left) return;
        left = l;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp != null && lp.width != width()) {
            lp.width = width();
            v.setLayoutParams(lp);
        }
        // The pill's position changed, so the worker repaints at once instead of waiting for the
        // next change.
        force = true;
        kick();
    }

    private void startThread() {
        if (thread != null) return;
        // One worker per running counter; thread != null guards against a second one.
        thread = new HandlerThread("dm-fps", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        tickHandler = new Handler(thread.getLooper());
        running = true;
        ticks = 0;
        // Makes the first tick draw even when nothing differs from the cleared state.
        force = true;
        tickHandler.post(tick);
    }

    private void stopThread() {
        if (thread == null) return;
        // running goes false first, so any tick already queued returns without work.
        running = false;
        Handler h = tickHandler;
        tickHandler = null;
        if (h != null) h.removeCallbacks(tick);
        thermalStop();
        // quitSafely lets messages that are already due still run before the looper ends.
        thread.quitSafely();
        thread = null;
    }

    private void kick() {
        Handler h = tickHandler;
        if (h != null) {
            // Replaces a pending delayed tick with an immediate one, keeping a single tick chain.
            h.removeCallbacks(tick);
            h.post(tick);
        }
    }

    /** Background thread, TICK_MS cadence, kicked early when the thermal status changes. */
    private void tickNow() {
        Handler h = tickHandler;
        if (!running || h == null) return;
        // Drops any other queued tick, so only the postDelayed at the end keeps the chain going.
        h.removeCallbacks(tick);
        try {
            stats.read(statValues);
        } catch (Throwable t) {
            // A failed read sets fps to 0, which later yields null text and hides the pill.
            statValues[0] = 0;
        }
        // DM_FPS_VIEW is read once per process, on the first tick with a frame rate.
        if (envOld < 0 && statValues[0] > 0) {
            String value = null;
            try {
                value = Os.getenv("DM_FPS_VIEW");
            } catch (Throwable ignored) {
            }
            // Only the exact value "0" selects the legacy counter; anything else, or an unset
            // variable, keeps the own host.
            envOld = "0".equals(value) ? 1 : 0;
            if (envOld == 1) {
                Log.i("dm", "[java] fps counter: DM_FPS_VIEW=0, drawn by the pad as before");
                // Lets syncNow remove the host now that the legacy path was chosen.
                sync();
            }
        }
        boolean old = envOld == 1 || hostKind() == 0;
        if (old) {
            // A copy is needed because statValues is refilled by the next tick while the posted
            // lambda may not have run yet.
            float[] s = statValues.clone();
            ui.post(() -> {
                // Checked again on the UI thread, since the counter may have been stopped or given
                // a host in the meantime.
                if (running && counterOn && host == null) {
                    legacyOn = true;
                    legacy.stats(s);
                }
            });
        } else {
            boolean wantDot = dotOn;
            // ticks starts at 0, so the first tick after startThread already reads the slow
            // values.
            if (wantDot && ticks % 4 == 0) readSlow();
            int lv = wantDot ? levelNow() : GREY;
            // For 59.6, 16.8, 33.2 and -1 this gives "60 fps  16.8 ms (max 33)". A frame rate of
            // zero or below gives null, which hides the pill.
            String t = statValues[0] > 0
                    ? String.format(Locale.ROOT, FMT, statValues[0], statValues[1], statValues[2],
                    statValues[3] >= 0 ? String.format(Locale.ROOT, "  GPU %.1f", statValues[3]) : "")
                    : null;
            boolean changed;
            synchronized (this) {
                changed = !Objects.equals(t, text) || lv != level || wantDot != dot;
                text = t;
                level = lv;
                dot = wantDot;
                // Without the dot, the pill's right end is left + text width + padR; the dot adds
                // its diameter plus the gap.
                pillRight = t == null ? 0
                        : left + (wantDot ? 2 * dotR + gap : 0) + tpTick.measureText(t) + padR;
            }
            if (wantDot) note(lv);
            // A surface or view is touched only when something visible changed or a redraw was
            // forced.
            if (changed || force) {
                force = false;
                draw();
            }
        }
        ticks++;
        h.postDelayed(tick, TICK_MS);
    }

    private int hostKind() {
        View v = host;
        return v instanceof Surf ? 2 : v instanceof Small ? 1 : 0;
    }

    private void draw() {
        View v = host;
        if (v instanceof Small) v.postInvalidate();
        else if (v instanceof Surf) ((Surf) v).drawNow();
    }

    /**
     * Runs on the worker for Surf and on the UI thread for Small. The snapshot under the lock
     * keeps one tick's values together.
     */
    private void paint(Canvas c) {
        String t;
        int lv;
        boolean d;
        float right;
        synchronized (this) {
            t = text;
            lv = level;
            d = dot;
            right = pillRight;
        }
        if (t == null) return;
        float r = 8 * dp, l = left;
        // The rectangle starts r above and r left of the canvas. Only its bottom-right corner
        // shows rounded, and the left and top edges meet the screen flush.
        c.drawRoundRect(-r, -r, right, height, r, r, bgPaint);
        float x = l;
        if (d) {
            // A negative level means GREY; levels 0 to 2 index DOT.
            dotPaint.setColor(lv < 0 ? DOT_GREY : DOT[lv]);
            c.drawCircle(x + dotR, dotCy, dotR, dotPaint);
            x += 2 * dotR + gap;
        }
        c.drawText(t, x, baseline, textPaint);
    }

    private void thermalStart() {
        if (power == null || thermalL != null) return;
        try {
            // The first status is read here so the dot has a value before any callback arrives.
            thermal = power.getCurrentThermalStatus();
            thermalL = status -> {
                thermal = status;
                kick();
            };
            // Runnable::run runs the listener on the calling binder thread. It only stores the
            // status and kicks the worker.
            power.addThermalStatusListener(Runnable::run, thermalL);
        } catch (RuntimeException re) {
            // On failure no listener is kept, so thermalStop has nothing to remove.
            thermalL = null;
        }
    }

    private void thermalStop() {
        if (power != null && thermalL != null) {
            try {
                power.removeThermalStatusListener(thermalL);
            } catch (RuntimeException ignored) {
            }
        }
        // thermal keeps its last value after the listener goes.
        thermalL = null;
    }

    /** The slow views the dot judges by — read every fourth tick, not every frame. */
    private void readSlow() {
        if (power != null) {
            try {
                // A 10-second forecast; a NaN result or an exception counts as unreadable in
                // levelNow.
                headroom = power.getThermalHeadroom(10);
            } catch (RuntimeException re) {
                headroom = Float.NaN;
            }
        }
        String dir = mainCluster();
        long k = dir == null ? -1 : readLong(new File(dir, "scaling_max_freq"));
        if (k > 0) {
            // PEAK is shared by every instance, so the peak is the highest ceiling seen in this
            // process for that policy.
            synchronized (PEAK) {
                Long p = PEAK.get(dir);
                if (p == null || k > p) PEAK.put(dir, k);
                peakKHz = PEAK.get(dir);
            }
            capKHz = k;
            // A 1,800,000 kHz ceiling against a 2,400,000 kHz peak gives cap 0.75.
            cap = (float) k / peakKHz;
        } else {
            capKHz = 0;
            cap = Float.NaN;
        }
    }

    /** What the dot would step down to, from what is actually readable. */
    private int levelNow() {
        int th = thermal;
        float hr = headroom, cp = cap;
        // GREY only when none of the three sources gave a value.
        if (th < 0 && Float.isNaN(hr) && Float.isNaN(cp)) return GREY;
        // Comparisons with NaN are false, so an unreadable source never raises the level. A cap of
        // 0.75 fails the RED test (below 0.65) but meets YELLOW (below 0.85). Status 2 or higher,
        // or headroom 1.0 or higher, is enough for RED.
        if (th >= 2 || hr >= 1.0f || cp < 0.65f) return RED;
        if (th >= 1 || hr >= 0.85f || cp < 0.85f) return YELLOW;
        return GREEN;
    }

    /** A line in the dev log per change, at most one every ten seconds after the first. */
    private void note(int level) {
        long now = SystemClock.uptimeMillis();
        // The same level is never logged twice. A new level within ten seconds of the last line is
        // held back. It is logged on a later tick if it still differs.
        if (level == loggedLevel || (loggedLevel != -2 && now - loggedAt < 10_000)) return;
        loggedLevel = level;
        loggedAt = now;
        Log.i("dm", String.format(Locale.ROOT,
                "[java] throttle dot %s: thermal status %d, headroom %.2f, main CPU cluster cap %s",
                level < 0 ? "grey (nothing read)" : new String[]{"green", "yellow", "red"}[level],
                thermal, headroom, capKHz > 0
                        ? String.format(Locale.ROOT, "%.2f GHz = %.0f %% of %.2f GHz (its highest this session)",
                        capKHz / 1e6, cap * 100, peakKHz / 1e6)
                        : "unreadable"));
    }

    /**
     * Highest scaling_max_freq seen per policy directory, guarded by its own monitor.
     */
    private static final HashMap<String, Long> PEAK = new HashMap<>();

    /** The cpufreq policy with the most cores; at a tie, the one with the lower ceiling. */
    private static String mainCluster() {
        synchronized (FpsOverlay.class) {
            if (!mainLooked) {
                // Set before the search, so a failed search is not retried and mainDir stays null.
                mainLooked = true;
                File[] ps = new File("/sys/devices/system/cpu/cpufreq")
                        .listFiles((d, n) -> n.startsWith("policy"));
                if (ps == null) return null;
                long bestMax = 0;
                int bestCores = 0;
                for (File p : ps) {
                    long max = readLong(new File(p, "cpuinfo_max_freq"));
                    if (max <= 0) continue;
                    int cores = 1;
                    try {
                        // Counts the CPU numbers listed in related_cpus; "4 5 6" counts 3. If the
                        // read fails, the policy counts as one core.
                        cores = new String(Files.readAllBytes(new File(p, "related_cpus").toPath()),
                                StandardCharsets.US_ASCII).trim().split("\\s+").length;
                    } catch (Exception ignored) {
                    }
                    // With policies of 4 cores at 1.8 GHz, 3 cores at 2.4 GHz and 1 core at 3.0
                    // GHz, the 4-core one wins.
                    if (cores > bestCores || (cores == bestCores && max < bestMax)) {
                        bestCores = cores;
                        bestMax = max;
                        mainDir = p.getPath();
                    }
                }
            }
            return mainDir;
        }
    }

    /**
     * Returns -1 on any failure: missing file, unreadable file or non-numeric text.
     */
    private static long readLong(File f) {
        try {
            return Long.parseLong(new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.US_ASCII).trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A long press on the pill, while the dot is shown, opens a card that explains the dot.
     */
    void pressDown(int id, float x, float y) {
        // Only one pointer is tracked at a time; other presses are ignored until it ends.
        if (pressId >= 0 || !inPill(x, y)) return;
        pressId = id;
        pressX = x;
        pressY = y;
        // Fires showInfo after the system long-press timeout unless a move or an up cancels it
        // first.
        ui.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
    }

    void pressMove(MotionEvent e) {
        if (pressId < 0) return;
        int k = e.findPointerIndex(pressId);
        // Cancelled when the tracked pointer is gone from the event or has moved beyond the touch
        // slop.
        if (k < 0 || Math.hypot(e.getX(k) - pressX, e.getY(k) - pressY)
                > ViewConfiguration.get(ctx).getScaledTouchSlop()) {
            pressCancel();
        }
    }

    void pressUp(int id, boolean cancel) {
        // A cancel flag ends tracking whatever id is given; otherwise only the tracked pointer's
        // up does.
        if (pressId >= 0 && (cancel || id == pressId)) pressCancel();
    }

    private void pressCancel() {
        pressId = -1;
        ui.removeCallbacks(longPress);
    }

    /** Takes pad coordinates; true over the pill, with a margin, only while the dot is shown. */
    private boolean inPill(float x, float y) {
        View v = host;
        if (v == null || !shown) return false;
        float right;
        boolean d;
        synchronized (this) {
            right = text == null ? 0 : pillRight;
            d = dot;
        }
        if (right <= 0 || !d) return false;
        // Both views are children of the same parent, so their left and top offsets convert pad
        // coordinates into host coordinates.
        float hx = pad.getLeft() + x - v.getLeft();
        float hy = pad.getTop() + y - v.getTop();
        // The margin widens the hit area 12dp past the right and bottom edges, not past the left
        // or top.
        float m = 12 * dp;
        return hx >= 0 && hx <= right + m && hy >= 0 && hy <= height + m;
    }

    private void showInfo() {
        View v = host;
        if (v == null || !v.isAttachedToWindow()) return;
        // Only one card is open at a time.
        if (info != null) info.dismiss();
        int lv;
        synchronized (this) {
            // Taken under the lock; the remaining readings are volatile and read directly.
            lv = level;
        }
        String head;
        if (lv == RED) head = Ui.t(ctx,
                "Телефон горячий и сильно снизил частоты: кадров может стать меньше",
                "The phone is hot and has cut its clocks: the frame rate may drop");
        else if (lv == YELLOW) head = Ui.t(ctx,
                "Телефон нагрелся и немного снизил частоты",
                "The phone is warm and has lowered its clocks a little");
        else head = lv == GREEN
                ? Ui.t(ctx, "Нагрева нет: телефон работает на полной скорости",
                "No throttling: the phone runs at full speed")
                : Ui.t(ctx, "Телефон не сообщает о нагреве",
                "The phone does not report its heat");
        SpannableStringBuilder s = new SpannableStringBuilder();
        s.append("●  ");
        s.setSpan(new ForegroundColorSpan(lv < 0 ? DOT_GREY : DOT[lv]),
                0, 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int t0 = s.length();
        s.append(head);
        s.setSpan(new StyleSpan(Typeface.BOLD),
                t0, s.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int th = thermal;
        float hr = headroom;
        long ck = capKHz, pk = peakKHz;
        // The status row is added only for statuses covered by HEAT.
        if (th >= 0 && th < HEAT.length)
            s.append("\n").append(String.format(Locale.ROOT,
                    Ui.t(ctx, "Нагрев по данным системы: %s", "Heat level the system reports: %s"),
                    Ui.t(ctx, HEAT[th][0], HEAT[th][1])));
        if (!Float.isNaN(hr))
            s.append("\n").append(String.format(Locale.ROOT,
                    Ui.t(ctx, "Тепловой запас: %.2f (с 1.00 телефон сильно режет частоты)",
                            "Thermal headroom: %.2f (from 1.00 the phone throttles hard)"), hr));
        // kHz divided by 1e6 gives GHz; 2,400,000 kHz shows as 2.4.
        if (ck > 0 && pk > 0)
            s.append("\n").append(String.format(Locale.ROOT,
                    Ui.t(ctx, "Предел частоты процессора: %.1f из %.1f ГГц (самого высокого за эту игру)",
                            "CPU clock limit: %.1f of %.1f GHz (the highest this session)"),
                    ck / 1e6, pk / 1e6));
        s.append("\n\n").append(Ui.t(ctx,
                "Зелёная — полная скорость, жёлтая — телефон греется, красная — горячий. Остыть помогают: "
                        + "снять чехол, играть без зарядки, снизить настройки в ⚙.",
                "Green: full speed. Yellow: the phone is warming up. Red: it is hot. To cool it down: "
                        + "take off the case, play unplugged, lower the settings in ⚙."));
        s.append("\n").append(Ui.t(ctx,
                "Точку можно убрать в ⚙.", "The dot can be turned off in ⚙."));
        TextView tv = new TextView(ctx);
        tv.setText(s);
        tv.setTextColor(0xffffffff);
        tv.setTextSize(13);
        tv.setLineSpacing(3 * dp, 1);
        int px = Math.round(14 * dp), py = Math.round(11 * dp);
        tv.setPadding(px, py, px, py);
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xf01b1f24);
        g.setCornerRadius(12 * dp);
        g.setStroke(Math.max(1, Math.round(dp)), 0x40ffffff);
        tv.setBackground(g);
        // Keep the card narrower than the screen, with a margin.
        int sw = pad.getRootView().getWidth();
        // At density 2 on a 720 px wide root view this is min(760, 656) = 656 px.
        tv.setMaxWidth(Math.round(Math.min(380 * dp, sw - 32 * dp)));
        // The popup is created with focusable set to false.
        PopupWindow p = new PopupWindow(tv, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        p.setOutsideTouchable(true);
        p.setTouchable(true);
        // Tapping the card closes it.
        tv.setOnClickListener(view -> p.dismiss());
        int[] at = new int[2];
        v.getLocationInWindow(at);
        try {
            // Placed under the pill, lined up with its left edge and 6dp below it.
            int xPos = at[0] + Math.round(left);
            int yPos = at[1] + Math.round(height + 6 * dp);
            p.showAtLocation(v, Gravity.LEFT | Gravity.TOP, xPos, yPos);
        } catch (RuntimeException re) {
            // The host's window can no longer take the card; nothing to show.
            return;
        }
        info = p;
        // Closes the card after ten seconds if it is still open. Errors from a window that is
        // already gone are ignored.
        ui.postDelayed(() -> {
            if (p.isShowing()) {
                try {
                    p.dismiss();
                } catch (RuntimeException ignored) {
                }
            }
        }, 10_000);
    }

    /** A surface of its own, drawn from the dm-fps thread. Releases only the surfaces it wrapped itself. */
    private final class Surf extends SurfaceView implements SurfaceHolder.Callback {
        /**
         * Surface currently drawn to; owned marks a native wrapper that this class must release.
         */
        private Surface out;
        private boolean owned;
        /** Hand-off slot between the UI thread and the worker's draw. */
        private Surface pend;
        private boolean pendOwn, pendSet;

        Surf(Context c) {
            super(c);
            // Stacks this surface over the window's other non-overlay surfaces.
            setZOrderMediaOverlay(true);
            // A transparent format lets the cleared parts of the canvas show what is beneath.
            getHolder().setFormat(android.graphics.PixelFormat.TRANSPARENT);
            getHolder().addCallback(this);
            setClickable(false);
            setFocusable(false);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Sets the left edge and the width as soon as the root window insets are available.
            geometry(this);
        }

        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets in) {
            // Posted, so that geometry, which may change layout params, runs after inset dispatch
            // finishes.
            post(() -> geometry(this));
            return super.onApplyWindowInsets(in);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Touches pass through to the views behind.
            return false;
        }

        @Override
        public void surfaceCreated(SurfaceHolder h) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {
            // Prefer the native wrapper of the surface; fall back to the surface itself
            // when the native call is missing.
            Surface s = h.getSurface(), d = null;
            if (!wrapMissing) {
                try {
                    d = PadSurface.nativeWrap(s);
                } catch (UnsatisfiedLinkError miss) {
                    wrapMissing = true;
                }
            }
            // Only a wrapper made here is marked owned; the holder's own surface is never released
            // by this class.
            hand(d != null ? d : s, d != null);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder h) {
            // Hands over null, so the worker drops its surface and releases a wrapper it owns.
            hand(null, false);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            hand(null, false);
        }

        /**
         * The slot holds only the latest hand-off; the worker takes it in drawNow.
         */
        private void hand(Surface s, boolean own) {
            synchronized (this) {
                pend = s;
                pendOwn = own;
                pendSet = true;
            }
            force = true;
            Handler h = tickHandler;
            if (h != null) h.post(this::drawNow);
        }

        /**
         * Runs on the worker, from a tick's draw or from a hand-off post.
         */
        void drawNow() {
            synchronized (this) {
                if (pendSet) {
                    pendSet = false;
                    // The old surface is released only when it is owned and is not the one being
                    // handed in.
                    if (out != null && out != pend && owned) {
                        try {
                            out.release();
                        } catch (RuntimeException ignored) {
                        }
                    }
                    out = pend;
                    owned = pendOwn;
                }
            }
            Surface s = out;
            // Skips drawing while no surface exists or the surface is no longer valid.
            if (s == null || !s.isValid()) return;
            Canvas c;
            try {
                c = s.lockCanvas(null);
            } catch (RuntimeException re) {
                return;
            }
            try {
                // Clears the whole surface first, so old text and a removed dot leave no trace.
                c.drawColor(0, PorterDuff.Mode.CLEAR);
                paint(c);
            } finally {
                try {
                    // Always posts the locked canvas, even when paint throws.
                    s.unlockCanvasAndPost(c);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /** The plain view fallback, drawn with the window. */
    private final class Small extends View {
        Small(Context c) {
            super(c);
            // Without this, onDraw would not be called for this plain View.
            setWillNotDraw(false);
            setClickable(false);
            setFocusable(false);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            geometry(this);
        }

        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets in) {
            // Posted for the same reason as in Surf: geometry may change layout params.
            post(() -> geometry(this));
            return super.onApplyWindowInsets(in);
        }

        @Override
        protected void onDraw(Canvas c) {
            // Invalidated from the worker through postInvalidate and drawn with the window.
            paint(c);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Touches pass through to the views behind.
            return false;
        }
    }
}
