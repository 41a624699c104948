/*
 * Turns multi-touch input into gamepad key and axis events for the native side, and draws the
 * controls either through normal view drawing or on an attached PadSurface. Every touch entry
 * point takes the shared lock, makes sure the control list matches the current preset and screen
 * shape, and routes the event to the pad or to the layout editor. It then recomputes held keys,
 * the wheel and both stick axes, and sends only what changed. Drags on empty screen, on
 * look-flagged buttons and on the wheel-key button become look deltas: the host may take them
 * directly, or they play out over a few frames as right-stick tilt. Places, sizes, hidden flags
 * and custom labels live in SharedPreferences, keyed by layout and control name, and the editor
 * snapshots them so Cancel can put them back.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * On-screen gamepad overlay. Controls are plain data ({@code Ctl}: a place, a size, a kind); the
 * "switch" preset takes its arrangement from the skin's {@link PadTheme}, the "game" preset uses the
 * built-in one. It implements {@link FrontMenu.Pad} so the front menu can drive its settings and
 * layout editor, and {@link PadSurface.Painter} so it can draw on its own surface.
 */
public class DoomPadView extends View implements FrontMenu.Pad, PadSurface.Painter {
    /**
     * Key value given to the gear control; sendKeys only sends keys of K_BUTTON controls, so this
     * value is never sent.
     */
    static final int SETTINGS = -1;

    /**
     * Look scale: with look gain 1, a drag of this many dp queues one second of full right-stick
     * tilt, so a 100 dp drag queues 0.2 tilt-seconds.
     */
    private static final float DP_PER_TILT_SECOND = 500f;
    /**
     * Shared by every instance. It is cleared for good the first time the native look call is
     * missing, and from then on touch look always goes through the right stick.
     */
    private static boolean hostLook = true;
    /**
     * Device id passed with every native key and axis call, so all pad input arrives as one
     * device.
     */
    static final int PAD_DEVICE = 32000;
    /**
     * Control kinds: buttons send a key, sticks feed an axis pair, the d-pad turns an angle into
     * arrow keys, and the gear opens the front menu.
     */
    static final int K_BUTTON = 0, K_STICK = 1, K_DPAD = 2, K_MENU = 3;
    static final String PREFS = "doom_controls";
    static final String PRESET_GAME = "game";
    static final String PRESET_SWITCH = "switch";
    /**
     * Percent of the screen width, on the move stick's side, where a landing finger starts the
     * floating stick; settings are clamped to 25..60 and divided by 100.
     */
    static final int FLOAT_ZONE_DEFAULT = 45, FLOAT_ZONE_MAX = 60, FLOAT_ZONE_MIN = 25;
    /**
     * Gear drawing modes; GEAR_ALPHA_DEFAULT is the faded gear's opacity in percent.
     */
    static final int GEAR_NORMAL = 0, GEAR_FADED = 1, GEAR_ALPHA_DEFAULT = 10;
    /**
     * Both defaults are percents, the same scale as the slider settings they seed.
     */
    static final int OPACITY_DEFAULT = 100, SIZE_DEFAULT = 100;

    /**
     * Positions are fractions of the view width and height; GAP is the offset, in units, of each
     * face button from this centre.
     */
    private static final float ABXY_FX = 0.885f, ABXY_FY = 0.36f; // the diamond's centre
    private static final float DPAD_FX = 0.21f, DPAD_FY = 0.74f; // the cross's
    /**
     * WHEEL_R_DP is the look drag, in dp, that moves the wheel vector from its centre to full
     * deflection.
     */
    private static final float GAP = 50f, WHEEL_R_DP = 40f;
    /**
     * Radius, in units, of the built-in move stick.
     */
    private static final float STICK_R = 64f;
    /**
     * Fraction of the view height the gear must travel before a press turns into a drag instead of
     * a tap.
     */
    private static final float DRAG_SLOP = 0.02f;
    /**
     * Touches above this fraction of the height never start a floating stick; the editor hint is
     * also drawn at this height.
     */
    private static final float FLOAT_TOP = 0.18f;
    /**
     * Smallest face-button diameter, in millimetres, that faceScale aims for.
     */
    private static final float MIN_MM = 10f;
    static final float PHONE_ASPECT = 1.9f; // wider = the phone layout
    /**
     * Play-out time constant in seconds: each frame the look rate is the pending tilt divided by
     * this, capped at full tilt.
     */
    private static final float PLAYOUT_S = 0.05f;
    /**
     * Reach floor for theme-placed controls as a fraction of the height, measured from the
     * control's centre, so that small buttons still catch a finger that lands close to them.
     */
    private static final float REACH_MIN = 0.045f;
    // editor panel
    private static final int ED_SPLIT = 2, ED_HIDE = 3, ED_ADD = 4, ED_RENAME = 5, ED_RESET = 6, ED_CANCEL = 7,
            ED_BUTTONS = 9;

    /**
     * Display density and vertical dots per inch, read once at construction; dp scales built-in
     * controls and dpi feeds faceScale.
     */
    private final float dp, dpi;
    private final String defPreset;
    private final String defSkin;
    /**
     * Default wheel and map keys used when the settings hold none; 0 means the feature is off.
     */
    private final int wheelDefault, mapDefault;
    /**
     * floatDefault is true only when the floating stick is offered.
     */
    private final boolean floatOffered, floatDefault;
    private final PadSkin skin;

    /**
     * Controls of the current layout, rebuilt by build(). List order is the draw order and also
     * the index that the editor snapshot and paintSignature rely on.
     */
    private final List<Ctl> ctls = new ArrayList<>();
    /**
     * Guards control and look state shared by touch handling, settings and the painter, which gets
     * it through paintLock().
     */
    private final Object lock = new Object();
    private PadSurface surface; // the drawing happens on this while it is attached

    /**
     * -1 means the built-in layout and 0 or 1 a theme layout; the value also picks the preference
     * key prefix.
     */
    private int builtFor = -2; // layout the controls were built for; -2 = none yet
    private String preset = PRESET_GAME, skinPack = PadSkin.CLASSIC;
    /**
     * look follows a free-space drag, fireLook a drag that starts on a look-flagged button, and
     * wheelLook a drag that starts on the wheel-key button; each holds one pointer id or -1.
     */
    private final Look look = new Look(), fireLook = new Look(), wheelLook = new Look();
    private float pendX, pendY, lookX, lookY; // touch-look: pending delta and the rate still spreading
    /**
     * Look movement in dp gathered during one touch event and consumed by flushLook().
     */
    private float lookDx, lookDy;
    /**
     * Time of the last play-out step; 0 means the next step uses dt = 0.
     */
    private long lookNanos;
    private int lookTakenLog = -1; // last logged look route; only changes are logged
    private int lookTakenLogs;     // how many have been logged
    /**
     * Key whose press toggles map mode; while mapOn is set, touch look skips the host and always
     * goes to the right stick.
     */
    private int mapKey;
    private boolean mapOn;
    /**
     * Keys currently reported as down, so sendKeys emits only presses and releases that changed.
     */
    private final Set<Integer> sent = new HashSet<>();

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean edit, controllerMode;
    private float deadzone = 0f;
    private float lookGain = 1f;
    private float floatZone = 0.45f;
    private float opacity = 1f, sizeK = 1f;
    private boolean shown = true;
    private boolean lookOn = true;
    private boolean split;
    private boolean floatOn; // the move stick starts where the thumb lands
    private boolean showFps;
    private boolean tick;    // buzz on every press
    boolean noSticks;        // sticks are neither drawn nor touched (still read for the axes)
    private int gearMode = GEAR_NORMAL;
    private int gearAlpha = GEAR_ALPHA_DEFAULT;
    /**
     * Native frame stats in the order drawFps reads them: fps, frame ms, max ms, and GPU ms, which
     * is negative when absent.
     */
    private final float[] fstats = new float[4];
    private final FpsOverlay fps;
    /**
     * playoutPosted stops more than one play-out step from being queued at once.
     */
    private final Runnable playout;
    private boolean playoutPosted;

    /**
     * Top-left rounded-corner radius and centre plus the left cutout inset, used to keep the fps
     * readout on the visible part of the screen.
     */
    private float cornerR, cornerCx, cornerCy, safeLeft;

    private int wheelKey;
    private boolean wheelOn;
    /**
     * Wheel vector, kept on the unit disc, that is added to the right stick while wheelOn.
     */
    private float wheelX, wheelY;

    // the gear: dragged or tapped
    private int menuPtr = -1;
    /**
     * Set once the gear has moved past the drag slop; on release it chooses between saving the new
     * place and opening the menu.
     */
    private boolean menuMoved;
    /**
     * Where the gear press started, and the offset from the finger to the gear centre, which is
     * kept during a drag.
     */
    private float menuX0, menuY0, menuGX, menuGY;

    // ---- the layout editor's state ----

    /** Where every button was when the editor opened — Cancel must put them back exactly. */
    private float[][] edSaved;
    /**
     * Custom labels at the moment the editor opened, matched to controls by list index.
     */
    private String[] edLabels;
    /**
     * The control picked in the editor; its group, if any, is moved and resized with it.
     */
    private Ctl edSel;
    private Runnable editDone;
    /**
     * edPtr is the dragging finger, edPtr2 the pinch finger, and edBtnDown the panel button
     * currently pressed; each is -1 when unused.
     */
    private int edPtr = -1, edPtr2 = -1, edBtnDown = -1;
    private final List<Ctl> edGroup = new ArrayList<>();
    /**
     * For each member of edGroup: centre x, centre y and size factor when it was grabbed.
     */
    private float[][] edStart = new float[0][];
    /**
     * edCX/edCY is the group's centroid, edGX/edGY the finger-to-centre offset, and edD0 the
     * finger distance when a pinch started.
     */
    private float edCX, edCY, edGX, edGY, edD0, edS0;

    private DoomPadView(Context c, String defaultPreset, String defaultSkin, int wheelKeyDefault, int mapKeyDefault,
            boolean offerFloat, boolean floatStickDefault) {
        // The native side is reached only through static DmActivity calls, so the view needs no
        // reference to it.
        super(c);
        // The counter draws on a host of its own; on the legacy path its numbers come here for
        // drawFps, and null clears them.
        fps = new FpsOverlay(this, DmActivity::nativeFrameStats, s -> {
            synchronized (lock) {
                if (s == null) fstats[0] = 0f;
                else System.arraycopy(s, 0, fstats, 0, fstats.length);
            }
            redraw();
        }, this::drawsOnSurface);
        // Steps the look play-out on animation frames in surface mode, where onDraw never runs; it
        // re-posts through kickPlayout while pending tilt or rate remains.
        playout = () -> {
            synchronized (lock) {
                // Cleared first so the kickPlayout call below may queue the next step.
                playoutPosted = false;
                if (pendX != 0 || pendY != 0 || lookX != 0 || lookY != 0) {
                    axes();
                    kickPlayout();
                }
            }
        };
        dp = c.getResources().getDisplayMetrics().density;
        dpi = c.getResources().getDisplayMetrics().ydpi;
        defPreset = defaultPreset;
        defSkin = defaultSkin;
        wheelDefault = wheelKeyDefault;
        mapDefault = mapKeyDefault;
        floatOffered = offerFloat;
        // A floating-stick default is honoured only when the floating stick is offered at all.
        floatDefault = offerFloat && floatStickDefault;
        skin = new PadSkin(c);
        // Stroke width and text size are set in dp here; several drawing paths change them later
        // and reset what they need.
        line.setStyle(Paint.Style.STROKE); line.setStrokeWidth(2 * dp);
        text.setTextAlign(Paint.Align.CENTER); text.setTextSize(15 * dp);
        // Settings load last, after the paints and all defaults are in place.
        reloadSettings();
    }

    public DoomPadView(Context c) {
        // Built-in preset and classic skin, with no wheel key, no map key and no floating stick.
        this(c, PRESET_GAME, PadSkin.CLASSIC, 0);
    }

    public DoomPadView(Context c, String defaultPreset, String defaultSkin) {
        this(c, defaultPreset, defaultSkin, 0);
    }

    public DoomPadView(Context c, String defaultPreset, String defaultSkin, int wheelKeyDefault) {
        this(c, defaultPreset, defaultSkin, wheelKeyDefault, 0, false, false);
    }

    public DoomPadView(Context c, String defaultPreset, String defaultSkin, int wheelKeyDefault, int mapKeyDefault,
            boolean floatStickDefault) {
        // Only this form offers the floating stick.
        this(c, defaultPreset, defaultSkin, wheelKeyDefault, mapKeyDefault, true, floatStickDefault);
    }

    // ---- the drawing surface ----

    PadSurface attachSurface() {
        // Creates the surface once; setWillNotDraw(true) then stops the normal draw pass, and
        // every redraw goes to the surface.
        if (surface == null) {
            surface = new PadSurface(getContext(), this);
            surface.setVisibility(getVisibility());
            setWillNotDraw(true);
        }
        return surface;
    }

    void detachSurface() {
        PadSurface s;
        // The surface is swapped out under the lock, so the painter never sees a half-detached
        // one; the removal and the return to normal drawing happen after the lock is released.
        synchronized (lock) {
            s = surface;
            surface = null;
        }
        if (s == null) return;
        if (s.getParent() instanceof ViewGroup) ((ViewGroup) s.getParent()).removeView(s);
        setWillNotDraw(false);
        invalidate();
        Log.i("dm", "[java] pad drawn on the window again (HWUI)");
    }

    boolean drawsOnSurface() {
        return surface != null;
    }

    /**
     * Redraw requests go to the surface while one is attached, otherwise they invalidate this
     * view.
     */
    private void redraw() {
        PadSurface s = surface;
        if (s != null) s.request();
        else invalidate();
    }

    @Override
    public void setVisibility(int v) {
        // The surface mirrors this view's visibility so that hiding the pad hides whichever one
        // draws it.
        super.setVisibility(v);
        fps.shown(v == VISIBLE);
        PadSurface s = surface;
        if (s != null) s.setVisibility(v);
    }

    String defaultSkin() { return defSkin; }

    boolean floatingOffered() { return floatOffered; }

    boolean floatingDefault() { return floatDefault; }

    // ---- building the layout ----

    private void build(int layout) {
        // builtFor is set before any control is added, so the placeKey calls inside loadPlaces use
        // the new layout's prefix.
        ctls.clear();
        builtFor = layout;
        // Built-in layout: each control sits at a screen fraction plus an offset in units, so the
        // ABXY diamond spreads GAP units around its centre.
        if (layout < 0) {
            ctls.add(new Ctl("x", "X", K_BUTTON, 46, ABXY_FX, ABXY_FY, 0f, -GAP, 26f, 26f, false));
            ctls.add(new Ctl("a", "A", K_BUTTON, 66, ABXY_FX, ABXY_FY, GAP, 0f, 28f, 28f, false));
            ctls.add(new Ctl("b", "B", K_BUTTON, 111, ABXY_FX, ABXY_FY, 0f, GAP, 26f, 26f, false));
            ctls.add(new Ctl("y", "Y", K_BUTTON, 34, ABXY_FX, ABXY_FY, -GAP, 0f, 26f, 26f, false));
            // FIRE and ZR send the same key, so sendKeys merges them: one press while either is
            // held and one release when both are up.
            Ctl fire = new Ctl("fire", "FIRE", K_BUTTON, 113, 0.86f, 0.79f, 0f, 0f, 44f, 44f, false);
            fire.look = true;
            ctls.add(fire);
            // The built-in layout has a visible R3, so addStickButtons adds only the hidden L3
            // here.
            ctls.add(new Ctl("rs", "R3", K_BUTTON, 107, 0.86f, 0.79f, -88f, 14f, 28f, 28f, false));
            ctls.add(new Ctl("r", "R", K_BUTTON, 33, 0.84f, 0.09f, 0f, 0f, 26f, 26f, false));
            ctls.add(new Ctl("zr", "ZR", K_BUTTON, 113, 0.95f, 0.09f, 0f, 0f, 28f, 28f, false));
            ctls.add(new Ctl("plus", "+", K_BUTTON, 61, 0.62f, 0.09f, 0f, 0f, 22f, 22f, false));
            // With split, the d-pad is four separate arrow buttons that can be moved one by one.
            if (split) {
                ctls.add(new Ctl("dpad_up", "\u2191", K_BUTTON, 19, DPAD_FX, DPAD_FY, 0f, -GAP, 24f, 24f, false));
                ctls.add(new Ctl("dpad_right", "\u2192", K_BUTTON, 22, DPAD_FX, DPAD_FY, GAP, 0f, 24f, 24f, false));
                ctls.add(new Ctl("dpad_down", "\u2193", K_BUTTON, 20, DPAD_FX, DPAD_FY, 0f, GAP, 24f, 24f, false));
                ctls.add(new Ctl("dpad_left", "\u2190", K_BUTTON, 21, DPAD_FX, DPAD_FY, -GAP, 0f, 24f, 24f, false));
            } else {
                // One control covers the whole cross; dpadAt turns the finger's angle into
                // direction bits.
                ctls.add(new Ctl("dpad", "", K_DPAD, 0, DPAD_FX, DPAD_FY, 0f, 0f, 74f, 74f, false));
            }
            ctls.add(new Ctl("l", "L", K_BUTTON, 45, 0.16f, 0.09f, 0f, 0f, 26f, 26f, false));
            ctls.add(new Ctl("zl", "ZL", K_BUTTON, 59, 0.05f, 0.09f, 0f, 0f, 28f, 28f, false));
            ctls.add(new Ctl("minus", "-", K_BUTTON, 41, 0.38f, 0.09f, 0f, 0f, 22f, 22f, false));
            // The gear's half-size is in dp, not units, so the size slider never scales it.
            ctls.add(new Ctl("menu", "\u2699", K_MENU, SETTINGS, 0.5f, 0.09f, 0f, 0f, 20f, 20f, false));
            Ctl st = new Ctl("stick_l", "", K_STICK, 0, 0.12f, 0.42f, 0f, 0f, STICK_R, STICK_R, false);
            // Clicking the move stick sends the same key as an L3 button.
            st.clickKey = 106;
            ctls.add(st);
        } else if (skin.theme != null) {
            for (PadTheme.Ctl c : skin.theme.layouts[layout]) {
                // theme kinds: 0/1 = left/right stick, 3 = d-pad, 4 = gear, the rest buttons
                int kind;
                if (c.kind == 0 || c.kind == 1) kind = K_STICK;
                else if (c.kind == 3) kind = K_DPAD;
                else if (c.kind == 4) kind = K_MENU;
                else kind = K_BUTTON;
                if (kind == K_DPAD && split) {
                    // A split theme d-pad becomes four round buttons, each a third of the d-pad
                    // width across, placed that same third away from its centre; with a width of
                    // 0.3 the offsets are 0.1 and the half-sizes 0.05.
                    float t = c.w / 3f;
                    String[] n = {"dpad_up", "dpad_right", "dpad_down", "dpad_left"};
                    String[] lab = {"\u2191", "\u2192", "\u2193", "\u2190"};
                    int[] key = {19, 22, 20, 21};
                    float[][] o = {{0f, -t}, {t, 0f}, {0f, t}, {-t, 0f}};
                    for (int i = 0; i < 4; i++) {
                        ctls.add(new Ctl(n[i], lab[i], K_BUTTON, key[i], c.ax, c.y + o[i][1], c.x + o[i][0], 0f,
                                t / 2f, t / 2f, true));
                    }
                } else {
                    Ctl k = new Ctl(c.name, c.kind == 4 ? "\u2699" : c.label, kind,
                            kind == K_MENU ? SETTINGS : keyOf(c.btn), c.ax, c.y, c.x, 0f, c.w / 2f, c.h / 2f, true);
                    if (kind == K_STICK) {
                        k.right = c.kind == 1;
                        // kind 1 is the right stick, which clicks with the R3 key; the left stick
                        // clicks with the L3 key.
                        k.clickKey = k.right ? 107 : 106;
                        // Theme sticks accept touches within 1.15 radii, tighter than the default
                        // 1.6.
                        k.grab = 1.15f;
                    }
                    ctls.add(k);
                }
            }
        }
        // Added after the main controls so a layout that already has L3 or R3 is left alone.
        addStickButtons(layout);
        // Grouping applies only without split: the four face buttons then move, resize, hide and
        // show together in the editor.
        if (!split) {
            for (Ctl c : ctls) {
                if (c.kind == K_BUTTON
                        && ("a".equals(c.name) || "b".equals(c.name) || "x".equals(c.name) || "y".equals(c.name))) {
                    c.group = "abxy";
                }
            }
        }
        // Places are loaded only after every control exists, because loadPlaces looks up each one
        // by name.
        loadPlaces();
    }

    /** L3 / R3 buttons, hidden by default, for layouts that don't have them */
    private void addStickButtons(int layout) {
        // r = 0 handles L3 ("ls") and r = 1 handles R3 ("rs"); a name the layout already has is
        // skipped.
        for (int r = 0; r < 2; r++) {
            String n = r == 0 ? "ls" : "rs";
            boolean has = false;
            for (Ctl c : ctls) {
                if (n.equals(c.name)) { has = true; break; }
            }
            if (has) continue;
            int key = r == 0 ? 106 : 107;
            String lab = r == 0 ? "L3" : "R3";
            Ctl k;
            // Built-in L3 sits beside the move stick; the R3 branch is there for a built-in layout
            // without its own "rs".
            if (layout < 0) {
                k = r == 0
                        ? new Ctl(n, lab, K_BUTTON, key, 0.12f, 0.42f, 92f, -52f, 24f, 24f, false)
                        : new Ctl(n, lab, K_BUTTON, key, 0.86f, 0.79f, -88f, 14f, 28f, 28f, false);
            } else {
                // Theme layouts use fixed height-fraction spots mirrored through anchor 0 or 1 and
                // offset x or -x. In a 2000 by 1000 px view on layout 1, L3 is centred at 611.7 px
                // and R3 at 2000 − 611.7 = 1388.3 px.
                boolean ph = layout == 1;
                float x = ph ? 0.6117f : 0.3974f;
                float y = ph ? 0.4854f : 0.5079f;
                float w = ph ? 0.1068f : 0.0684f;
                k = new Ctl(n, lab, K_BUTTON, key, r == 0 ? 0f : 1f, y, r == 0 ? x : -x, 0f, w / 2f, w / 2f, true);
            }
            // These extra buttons start hidden and reach the screen through the editor's Add menu.
            k.defHidden = true;
            ctls.add(k);
        }
    }

    /**
     * Maps a theme's single-bit button mask to the key the built-in layout uses for that button: 1
     * → A, 2 → B, 4 → X, 8 → Y, 16/32 → L3/R3, 64/128 → L/R, 256/512 → ZL/ZR, 1024/2048 → +/−.
     * Anything else gives 0, which sendKeys never sends.
     */
    static int keyOf(int btn) {
        switch (btn) {
            case 1: return 66;
            case 2: return 111;
            case 4: return 46;
            case 8: return 34;
            case 16: return 106;
            case 32: return 107;
            case 64: return 45;
            case 128: return 33;
            case 256: return 59;
            case 512: return 113;
            case 1024: return 61;
            case 2048: return 41;
            default: return 0;
        }
    }

    private int wantLayout() {
        // The built-in layout (-1) is used unless the switch preset is chosen, a theme exists and
        // the view has been laid out.
        if (!PRESET_SWITCH.equals(preset) || skin.theme == null || getHeight() <= 0) return -1;
        // Width at least 1.9 × height picks the phone layout: 2400×1080 gives 2400 ≥ 2052, so
        // layout 1, while 2000×1200 gives layout 0.
        return getWidth() >= getHeight() * PHONE_ASPECT ? 1 : 0;
    }

    private void ensureBuilt() {
        int l = wantLayout();
        if (l != builtFor) {
            // Held keys are released before the controls that own them are replaced, so none stays
            // stuck down.
            releaseAllLocked();
            build(l);
        }
    }

    // ---- saved places ----

    private String placeKey(Ctl c) {
        // For example "pos_game_a" holds the built-in A button's place; theme layouts use their
        // layout name in the middle.
        return "pos_" + (builtFor < 0 ? "game" : PadTheme.LAYOUT_NAMES[builtFor]) + "_" + c.name;
    }

    private String labelKey(Ctl c) {
        return "lbl_" + (builtFor < 0 ? "game" : PadTheme.LAYOUT_NAMES[builtFor]) + "_" + c.name;
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void loadPlaces() {
        SharedPreferences p = prefs();
        for (Ctl c : ctls) {
            // Every control is reset first, so a missing entry means defaults rather than whatever
            // the previous layout or edit left behind.
            c.px = c.py = -1f;
            c.ps = 1f;
            c.hidden = c.defHidden;
            // Only buttons carry custom labels; the stored text goes through PadEdit.clean before
            // use.
            c.custom = c.kind == K_BUTTON ? PadEdit.clean(p.getString(labelKey(c), null)) : null;
            String v = p.getString(placeKey(c), null);
            if (v == null) continue;
            try {
                // Stored as "px;py;ps;hidden"; the fourth field is optional, and the gear can
                // never load as hidden.
                String[] f = v.split(";");
                c.px = Float.parseFloat(f[0]);
                c.py = Float.parseFloat(f[1]);
                c.ps = Float.parseFloat(f[2]);
                if (f.length >= 4) c.hidden = "1".equals(f[3].trim()) && c.kind != K_MENU;
            } catch (Exception e) {
                c.px = c.py = -1f;
                c.ps = 1f;
                c.hidden = c.defHidden;
            }
        }
    }

    private void savePlaces() {
        SharedPreferences.Editor e = prefs().edit();
        for (Ctl c : ctls) {
            String k = placeKey(c);
            // The gear is always saved as shown, so it can never be lost off the pad.
            boolean hid = c.hidden && c.kind != K_MENU;
            // A control at its default place, size and hidden state has its entry removed rather
            // than stored.
            if (c.px < 0 && c.ps == 1f && hid == c.defHidden) {
                e.remove(k);
            } else {
                // Locale.ROOT keeps the decimal point a '.', which Float.parseFloat in loadPlaces
                // expects.
                e.putString(k, String.format(Locale.ROOT, "%.5f;%.5f;%.4f;%d", c.px, c.py, c.ps, hid ? 1 : 0));
            }
            // Labels are stored separately from places, so resetting a place keeps the label and
            // the other way round.
            if (c.custom == null) e.remove(labelKey(c));
            else e.putString(labelKey(c), c.custom);
        }
        e.apply();
    }

    private static void toDefault(Ctl c) {
        c.px = c.py = -1f;
        c.ps = 1f;
        c.hidden = c.defHidden;
        c.custom = null;
    }

    // ---- insets and the fps readout ----

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets in) {
        // Cleared first so a corner or cutout that goes away leaves no stale value.
        cornerR = 0f;
        safeLeft = 0f;
        RoundedCorner rc = in.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
        if (rc != null) {
            cornerR = rc.getRadius();
            cornerCx = rc.getCenter().x;
            cornerCy = rc.getCenter().y;
        }
        safeLeft = in.getInsets(WindowInsets.Type.displayCutout()).left;
        redraw();
        return super.onApplyWindowInsets(in);
    }

    /** left edge of the screen at height y, past the top-left rounded corner */
    private float cornerLeft(float y) {
        // Below the corner's centre, or with no rounded corner, the screen edge is at x = 0.
        if (cornerR <= 0 || y >= cornerCy) return 0f;
        float dy = cornerCy - y;
        if (dy >= cornerR) return cornerCx;
        // On the arc: with radius 100, centre (100, 100) and y = 40, dy is 60 and the edge lies at
        // 100 − √(10000 − 3600) = 20.
        return cornerCx - (float) Math.sqrt(cornerR * cornerR - dy * dy);
    }

    private void drawFps(Canvas c) {
        // Nothing is drawn until the native side reports a positive fps.
        if (!showFps || fstats[0] <= 0) return;
        String t = String.format(Locale.ROOT, "%.0f fps  %.1f ms (max %.0f)%s", fstats[0], fstats[1], fstats[2],
                fstats[3] >= 0 ? String.format(Locale.ROOT, "  GPU %.1f", fstats[3]) : "");
        text.setTextSize(15 * dp);
        text.setColor(0xD0FFFFFF);
        float y = text.getTextSize();
        float top = y + text.ascent();
        // Text starts 6 dp past the cutout or the rounded corner at the text's top, and never
        // closer than 18 dp to the edge.
        float left = Math.max(18 * dp, Math.max(safeLeft, cornerLeft(top)) + 6 * dp);
        float w = text.measureText(t);
        float x = left + w / 2f;
        fill.setColor(0x80000000);
        // Dark backing from the top-left corner to 6 dp past the text, so the readout stays
        // legible over the game.
        c.drawRect(0f, 0f, x + w / 2f + 6 * dp, y + 5 * dp, fill);
        c.drawText(t, x, y, text);
    }

    // ---- settings ----

    void setControllerMode(boolean on) {
        // Turning controller mode on releases every held key and zeroes the axes; touches then
        // reach only the gear.
        synchronized (lock) {
            if (on == controllerMode) return;
            controllerMode = on;
            if (on) releaseAllLocked();
        }
        redraw();
    }

    boolean controllerMode() {
        return controllerMode;
    }

    @Override
    public void reloadSettings() {
        synchronized (lock) {
            reloadSettingsLocked();
        }
        redraw();
    }

    private void reloadSettingsLocked() {
        // Every value is re-read and clamped here, so out-of-range stored numbers never reach the
        // touch or drawing code.
        SharedPreferences p = prefs();
        deadzone = p.getFloat("move_dz", 0f);
        showFps = p.getBoolean("fps", true);
        fps.set(showFps, p.getBoolean(FpsOverlay.PREF_DOT, true));
        lookGain = p.getFloat("look", 1f);
        wheelKey = p.getInt("wheel_key", wheelDefault);
        mapKey = p.getInt("map_key", mapDefault);
        // Without a map key, map mode cannot be toggled off, so it is forced off here.
        if (mapKey == 0) mapOn = false;
        floatOn = floatOffered && p.getBoolean("float_stick", floatDefault);
        // For example, a stored 70 is clamped to 60 and becomes 0.6 of the width.
        floatZone = Math.max(FLOAT_ZONE_MIN, Math.min(FLOAT_ZONE_MAX, p.getInt("float_zone", FLOAT_ZONE_DEFAULT)))
                / 100f;
        // Any stored mode other than normal counts as faded.
        gearMode = p.getInt("gear_mode", GEAR_NORMAL) == GEAR_NORMAL ? GEAR_NORMAL : GEAR_FADED;
        gearAlpha = Math.max(1, Math.min(100, p.getInt("gear_alpha", GEAR_ALPHA_DEFAULT)));
        // Opacity runs 5..100 % and size 60..160 %, both turned into factors.
        opacity = Math.max(5, Math.min(100, p.getInt(sliderKeys()[0], OPACITY_DEFAULT))) / 100f;
        sizeK = Math.max(60, Math.min(160, p.getInt(sliderKeys()[1], SIZE_DEFAULT))) / 100f;
        shown = p.getBoolean("shown", true);
        lookOn = p.getBoolean("look_on", true);
        tick = p.getBoolean("tick", false);
        boolean sp = p.getBoolean("split", false);
        // A split change marks the layout stale, but only after a first build, so the next
        // ensureBuilt rebuilds it with or without separate arrows.
        if (sp != split) {
            split = sp;
            if (builtFor != -2) {
                releaseAllLocked();
                builtFor = -2;
            }
        }
        String pr = p.getString("preset", defPreset);
        // A new preset also forces a rebuild, because wantLayout depends on it.
        if (!pr.equals(preset)) {
            preset = pr;
            builtFor = -2;
        }
        // When the layout stays the same, saved places are re-read in case they changed behind
        // this view.
        if (builtFor != -2) loadPlaces();
        skinPack = p.getString("skin", defSkin);
        // In surface mode onDraw never runs, so the rebuild happens here once the view has a size.
        if (surface != null && getHeight() > 0) ensureBuilt();
    }

    @Override
    public String prefsName() {
        return PREFS;
    }

    @Override
    public String[] sliderKeys() {
        // Preference keys of the two percent sliders, in the same order as sliderDefaults.
        return new String[]{"opacity", "size"};
    }

    @Override
    public int[] sliderDefaults() {
        return new int[]{OPACITY_DEFAULT, SIZE_DEFAULT};
    }

    @Override
    public String[] presets() {
        // Without a theme only the built-in arrangement exists, so no preset choice is returned.
        return skin.theme == null ? null : new String[]{PRESET_GAME, PRESET_SWITCH};
    }

    @Override
    public View view() {
        return this;
    }

    // ---- geometry ----

    private float u() { return dp * sizeK; } // one control unit at the current size

    private float faceScale() {
        // Starting value used when no theme-placed "a" button exists; otherwise it is that
        // button's diameter as a fraction of the height.
        float face = 0.10f;
        for (Ctl c : ctls) if (c.win && "a".equals(c.name)) face = c.hw * 2;
        // Example: a 1080 px tall view at 400 dpi with face 0.1 gives 108 px, or about 6.86 mm, so
        // s ≈ 1.46, which is clamped to 1.45.
        float mm = getHeight() * face / dpi * 25.4f;
        float s = mm > 0 ? MIN_MM / mm : 1f; // grow the face buttons to at least MIN_MM
        return Math.max(1f, Math.min(1.45f, s));
    }

    /**
     * Returns centre x, centre y, half-width and half-height in pixels. Theme controls scale with
     * the height, faceScale and the size slider (the gear excepted), and built-in ones with u().
     * The editor's size factor multiplies either kind, an editor place replaces the default
     * position, and keep holds the centre on screen.
     */
    float[] box(Ctl c) {
        float W = getWidth(), H = getHeight();
        float hw, hh, x, y;
        if (c.win) { // sized as a fraction of the screen height
            float s = faceScale() * (c.kind == K_MENU ? 1f : sizeK);
            hw = c.hw * H * s; hh = c.hh * H * s;
            x = c.fx * W + c.ox * H; y = c.fy * H;
        } else {
            hw = c.hw * (c.kind == K_MENU ? dp : u());
            hh = c.hh * (c.kind == K_MENU ? dp : u());
            x = c.fx * W + c.ox * u(); y = c.fy * H + c.oy * u();
        }
        hw *= c.ps; hh *= c.ps; // resized by the editor
        if (c.px >= 0) { x = c.px * W; y = c.py * H; } // moved by the editor
        return new float[]{ keep(x, hw, W), keep(y, hh, H), hw, hh };
    }

    private static float keep(float p, float half, float extent) {
        // Keeps the whole control on screen: with half 50 on a 1000 px extent, p = 20 becomes 50;
        // a control larger than the extent gets lo = extent/2 and is centred.
        float lo = Math.min(half, extent / 2f);
        return Math.max(lo, Math.min(extent - lo, p));
    }

    /** signed distance to a rounded box (negative inside) */
    private static float boxSdf(float x, float y, float hw, float hh, float r) {
        // Rounded-box distance: q is how far the point lies beyond the box shrunk by r. Outside,
        // the result is the length of q's positive part minus r; inside, it is the larger
        // component of q minus r, which is negative.
        float qx = Math.abs(x) - hw + r, qy = Math.abs(y) - hh + r;
        float ox = Math.max(qx, 0), oy = Math.max(qy, 0);
        return (float) Math.sqrt(ox * ox + oy * oy) + Math.min(Math.max(qx, qy), 0f) - r;
    }

    private boolean visible(Ctl c) {
        // The gear is always visible; other controls vanish when the pad is off, in controller
        // mode, or when the editor hid them.
        return c.kind == K_MENU || shown && !controllerMode && !c.hidden && !(noSticks && c.kind == K_STICK);
    }

    /** the control under a finger: buttons first (closest relative to size), then sticks */
    private Ctl hit(float x, float y, boolean any) {
        // any = true (the editor) also finds hidden controls and uses the sticks' exact radius.
        Ctl best = null;
        float bd = Float.MAX_VALUE;
        float H = getHeight();
        for (Ctl c : ctls) {
            if (c.kind == K_STICK || !(any || visible(c))) continue;
            float[] b = box(c);
            float m = Math.min(b[2], b[3]);
            // Round controls use their radius as the corner, and wide ones a corner of 0.35 ×
            // their smaller half.
            float rad = b[2] == b[3] ? m : 0.35f * m;
            float d = boxSdf(x - b[0], y - b[1], b[2], b[3], rad);
            // Reach is how far outside its edge a control still catches a touch: a quarter of its
            // smaller half, or for theme controls enough to reach REACH_MIN × height from the
            // centre.
            float reach = c.win ? Math.max(0.25f * m, REACH_MIN * H - m) : 0.25f * m;
            // The score runs from 0 at a round control's centre to 1 at its reach: with m = 40 and
            // reach = 10, a touch 5 px outside scores 45/50 = 0.9, so the closest control relative
            // to its size wins.
            if (d < reach && (d + m) / (m + reach) < bd) {
                bd = (d + m) / (m + reach);
                best = c;
            }
        }
        // Sticks are considered only when no button is close enough, so a button overlapping a
        // stick's wide grab circle still gets the touch.
        if (best != null) return best;
        for (Ctl c : ctls) {
            if (c.kind != K_STICK || !(any || visible(c))) continue;
            float[] b = box(c);
            float dx = x - b[0], dy = y - b[1];
            // Play mode widens the grab circle by grab (1.6 or 1.15); the score is distance in
            // stick radii.
            float r = b[2] * (any ? 1f : c.grab);
            if (dx * dx + dy * dy <= r * r && (best == null || Math.hypot(dx, dy) / b[2] < bd)) {
                best = c;
                bd = (float) Math.hypot(dx, dy) / b[2];
            }
        }
        return best;
    }

    // ---- sticks ----

    /** a stick's box, centred where a floating stick was dropped */
    private float[] stickBox(Ctl s) {
        float[] b = box(s);
        // bx is NaN unless a floating stick was dropped, in which case its base replaces the
        // laid-out centre.
        if (!Float.isNaN(s.bx)) { b[0] = s.bx; b[1] = s.by; }
        return b;
    }

    private void moveStick(Ctl s, float x, float y) {
        float[] b = stickBox(s);
        float R = b[2];
        float dx = x - b[0], dy = y - b[1];
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        // The knob is clamped to the rim: with R = 100 and a finger 200 px to the right, kx
        // becomes 100.
        if (d > R) { dx *= R / d; dy *= R / d; }
        s.kx = dx; s.ky = dy;
        // travel keeps the longest distance from the base during this press, for the click test in
        // release().
        s.travel = Math.max(s.travel, d);
    }

    private void grab(Ctl s, int id, float x, float y) {
        float[] b = box(s);
        // onKnob records whether the touch began inside the stick's circle, as opposed to its
        // wider grab area.
        s.onKnob = Math.hypot(x - b[0], y - b[1]) <= b[2];
        s.bx = Float.NaN;
        s.pointer = id;
        s.down = SystemClock.uptimeMillis();
        moveStick(s, x, y);
        // Reset after moveStick, so the first jump of the knob to the finger does not count
        // against a click.
        s.travel = 0f;
    }

    private void grabFloat(Ctl s, int id, float x, float y) {
        float[] b = box(s);
        s.onKnob = Math.hypot(x - b[0], y - b[1]) <= b[2];
        // The base moves under the finger and the knob starts centred, so the first input is zero.
        s.bx = x; s.by = y;
        s.pointer = id;
        s.down = SystemClock.uptimeMillis();
        s.kx = s.ky = 0f;
        s.travel = 0f;
    }

    private boolean floats(Ctl s) {
        // Only the left (move) stick can float.
        return floatOn && s.kind == K_STICK && !s.right;
    }

    Ctl moveCtl() {
        // Returns the first left stick, or null when the layout has none.
        for (Ctl c : ctls) if (c.kind == K_STICK && !c.right) return c;
        return null;
    }

    private boolean inFloatZone(Ctl s, float x, float y) {
        float W = getWidth(), H = getHeight();
        if (y < FLOAT_TOP * H) return false;
        // The zone is on the stick's side: a stick on the left half uses x < zone × width, one on
        // the right uses x > (1 − zone) × width.
        return box(s)[0] <= W / 2f ? x < floatZone * W : x > (1f - floatZone) * W;
    }

    /** a short tap on the knob that barely moved clicks the stick */
    private void release(Ctl s) {
        float R = box(s)[2];
        // A click needs a touch that began on the knob, moved less than half a radius, lasted
        // under 300 ms, on a stick with a click key.
        if (s.onKnob && s.travel < 0.5f * R && SystemClock.uptimeMillis() - s.down < 300L && s.clickKey != 0) {
            int k = s.clickKey;
            key(k, true);
            // The click goes straight to native, outside the sent set, and its release runs 120 ms
            // later through the view's message queue.
            postDelayed(() -> key(k, false), 120L);
        }
        s.pointer = -1;
        s.kx = s.ky = 0f;
        // Clearing bx returns a floating stick to its laid-out place.
        s.bx = Float.NaN;
    }

    private void dpadAt(Ctl c, float x, float y) {
        float[] b = box(c);
        // The offset is normalised by the half-sizes, so an oval box still yields a true angle.
        float dx = (x - b[0]) / b[2], dy = (y - b[1]) / b[3];
        float m = (float) Math.sqrt(dx * dx + dy * dy);
        c.dirBits = 0;
        // Inside a quarter of the radius no direction is held.
        if (m > 0.25f) {
            // eight sectors, starting at "right", clockwise
            int s = Math.round((float) Math.atan2(dy, dx) / 0.7853982f) & 7;
            // Bits as sendKeys reads them: 0x2000 up, 0x4000 right, 0x8000 down, 0x1000 left; the
            // diagonals combine two of them.
            c.dirBits = new int[]{0x4000, 0xC000, 0x8000, 0x9000, 0x1000, 0x3000, 0x2000, 0x6000}[s];
        }
    }

    private float[] shape(float x, float y) {
        float m = (float) Math.sqrt(x * x + y * y);
        // An inner zone of 0.04 gives zero, so a resting thumb sends nothing.
        if (m < 0.04f) return new float[]{0f, 0f};
        // Past that zone, magnitude is rescaled to start at deadzone: with deadzone 0.2 and m =
        // 0.5 the output is 0.2 + 0.8 × 0.5 = 0.6, in the same direction.
        float o = Math.min(1f, deadzone + (1f - deadzone) * Math.min(1f, m));
        return new float[]{x / m * o, y / m * o};
    }

    // ---- touch look ----

    private void lookStart(Look l, int id, float x, float y) {
        l.pointer = id;
        // Only the start point is stored; movement is counted from here by lookMove.
        l.x = x; l.y = y;
    }

    private void lookMove(Look l, float x, float y) {
        // Deltas are kept in dp, so look speed does not depend on screen density.
        lookDx += (x - l.x) / dp;
        lookDy += (y - l.y) / dp;
        l.x = x; l.y = y;
    }

    private void flushLook() {
        if (lookDx == 0 && lookDy == 0) return;
        // While the wheel is on, look drags steer the wheel vector: 20 dp moves it half-way out,
        // and it is clamped to the unit circle.
        if (wheelOn) {
            wheelX += lookDx / WHEEL_R_DP;
            wheelY += lookDy / WHEEL_R_DP;
            float m = (float) Math.sqrt(wheelX * wheelX + wheelY * wheelY);
            if (m > 1) { wheelX /= m; wheelY /= m; }
            lookDx = lookDy = 0f;
            return;
        }
        // k turns dp into tilt-seconds; gain 1 and 100 dp give 0.2.
        float k = lookGain / DP_PER_TILT_SECOND;
        boolean taken = false;
        // The host gets the delta first unless map mode is on; if it takes it, nothing is queued
        // for the right stick.
        if (hostLook && !mapOn) {
            try {
                taken = DmActivity.nativeLookDelta(lookDx, lookDy, k);
            } catch (UnsatisfiedLinkError e) {
                hostLook = false;
            }
        }
        // Declined or unavailable deltas are added to the pending tilt, which updateLook plays
        // out.
        if (!taken) {
            pendX += lookDx * k;
            pendY += lookDy * k;
        }
        // Only a change of route is logged, and at most 60 times over the view's life.
        if (hostLook && (taken ? 1 : 0) != lookTakenLog && lookTakenLogs < 60) {
            lookTakenLog = taken ? 1 : 0;
            lookTakenLogs++;
            Log.i("dm", "[java] touch look -> " + (taken ? "gyro aim channel (host)"
                    : mapOn ? "right stick (map mode)"
                    : "right stick (host declined: not in gameplay / no gyro reads / DM_TOUCH_LOOK=stick)"));
        }
        lookDx = lookDy = 0f;
    }

    private void mapKeyPressed(int k) {
        if (mapKey == 0) return;
        // the map key toggles the mode, B turns it off, anything else leaves it
        boolean now = k == mapKey ? !mapOn : k != 111 && mapOn;
        // Pressing a key that does not change the mode leaves look state alone.
        if (now == mapOn) return;
        mapOn = now;
        // Pending look is dropped so tilt meant for one route never plays out on the other, and
        // the next route is logged afresh.
        lookDx = lookDy = 0; pendX = pendY = 0; lookTakenLog = -1;
        Log.i("dm", "[java] map mode " + (now ? "on (map key): touch look turns the right stick"
                : "off (" + (k == mapKey ? "map key" : "B") + ")"));
    }

    private void updateLook() {
        // pendX/pendY is tilt-seconds still to deliver and lookX/lookY the rate applied on the
        // last step; each step spends rate × dt from the pending amount.
        long now = System.nanoTime();
        // The first step after settling uses dt = 0, and long gaps are capped at 0.1 s so a stall
        // cannot overshoot.
        float dt = lookNanos == 0 ? 0 : Math.min(0.1f, (now - lookNanos) * 1e-9f);
        lookNanos = now;
        float px = pendX, py = pendY;
        pendX -= lookX * dt; pendY -= lookY * dt;
        if (pendX * px <= 0) pendX = 0; // crossed zero this frame — that IS the settled position
        if (pendY * py <= 0) pendY = 0;
        // With pendX = 0.02 the rate is 0.4; after 16 ms pendX is 0.02 − 0.4 × 0.016 = 0.0136 and
        // the rate falls to 0.272, so the queue drains smoothly.
        float fx = pendX / PLAYOUT_S, fy = pendY / PLAYOUT_S;
        float m = (float) Math.sqrt(fx * fx + fy * fy);
        if (m > 1) { fx /= m; fy /= m; } // a flick is up to a full tilt, never beyond
        if (Math.abs(pendX) < 1e-5f && Math.abs(pendY) < 1e-5f) {
            fx = fy = 0; pendX = pendY = 0; lookNanos = 0; // settled: stop exactly, keep no residue
        }
        lookX = fx; lookY = fy;
    }

    // ---- output ----

    private static void key(int k, boolean down) {
        // Static because it touches no view state; everything goes out as PAD_DEVICE.
        DmActivity.nativePadKey(PAD_DEVICE, k, down);
    }

    private void sendKeys() {
        // Wanted keys are rebuilt from scratch from every held control, so two controls sharing a
        // key collapse into one.
        Set<Integer> want = new HashSet<>();
        for (Ctl c : ctls) {
            if (c.pointer < 0) continue;
            if (c.kind == K_BUTTON && c.key != 0) {
                want.add(c.key);
            } else if (c.kind == K_DPAD) {
                if ((c.dirBits & 0x2000) != 0) want.add(19);
                if ((c.dirBits & 0x8000) != 0) want.add(20);
                if ((c.dirBits & 0x1000) != 0) want.add(21);
                if ((c.dirBits & 0x4000) != 0) want.add(22);
            }
        }
        // Releases go first, iterating a copy because sent is changed in the loop.
        for (int k : new ArrayList<>(sent)) if (!want.contains(k)) { key(k, false); sent.remove(k); }
        boolean pressed = false;
        // sent.add is true only for keys newly down, so held keys are not re-sent and only fresh
        // presses reach the map-mode check.
        for (int k : want) if (sent.add(k)) {
            key(k, true);
            pressed = true;
            mapKeyPressed(k);
        }
        // The buzz fires once per event with a new press, and only when the context implements
        // Ticker.
        if (pressed && tick && getContext() instanceof Ticker t) t.padTick();
    }

    private void axes() {
        // The play-out step runs first, so the right stick carries this frame's look rate.
        updateLook();
        float lx = 0, ly = 0, rx = 0, ry = 0;
        for (Ctl c : ctls) if (c.kind == K_STICK) {
            float R = box(c)[2];
            // The knob offset is divided by the stick radius, so shape sees 0..1 whatever the
            // stick's size.
            float[] v = shape(c.kx / R, c.ky / R);
            if (c.right) { rx = v[0]; ry = v[1]; } else { lx = v[0]; ly = v[1]; }
        }
        // The wheel vector adds to the right stick while the wheel key is held.
        if (wheelOn) { rx += wheelX; ry += wheelY; }
        // The right stick sums look rate, stick and wheel and is clamped per axis to −1..1; the
        // trailing four values are always zero.
        DmActivity.nativePadAxes(PAD_DEVICE, lx, ly,
                Math.max(-1, Math.min(1, lookX + rx)), Math.max(-1, Math.min(1, lookY + ry)),
                0f, 0f, 0f, 0f);
    }

    /** the wheel is on while a finger holds the wheel key */
    private void updateWheel() {
        boolean on = false;
        // The wheel is on while any held button sends the wheel key; with no wheel key it is
        // always off.
        if (wheelKey != 0) for (Ctl c : ctls)
            if (c.pointer >= 0 && c.kind == K_BUTTON && c.key == wheelKey) { on = true; break; }
        if (on == wheelOn) return;
        // Any change resets the wheel vector and drops pending look, so neither carries over
        // between modes.
        wheelOn = on; wheelX = wheelY = 0;
        lookDy = lookDx = 0; pendX = pendY = 0;
    }

    @Override
    public void releaseAll() {
        synchronized (lock) {
            releaseAllLocked();
        }
        redraw();
    }

    private void releaseAllLocked() {
        // Every finger, knob, direction and floating base is cleared, then every key down is
        // released, so nothing stays pressed after a rebuild, the editor or controller mode.
        for (Ctl c : ctls) {
            c.pointer = -1;
            c.kx = c.ky = 0f;
            c.dirBits = 0;
            c.bx = Float.NaN;
        }
        look.pointer = fireLook.pointer = wheelLook.pointer = -1;
        lookDx = lookDy = 0f;
        lookX = lookY = 0f;
        pendX = pendY = 0f;
        lookNanos = 0L;
        menuPtr = -1;
        wheelOn = false;
        wheelX = wheelY = 0f;
        for (int k : sent) key(k, false);
        sent.clear();
        // In controller mode the axes are left alone.
        if (!controllerMode) {
            try {
                DmActivity.nativePadAxes(PAD_DEVICE, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
            } catch (UnsatisfiedLinkError e) {
                // native side not loaded yet: nothing to release
            }
        }
    }

    private void openMenu() {
        // Opens nothing unless the context is a FrontMenu.Owner with a menu.
        if (getContext() instanceof FrontMenu.Owner) {
            FrontMenu m = ((FrontMenu.Owner) getContext()).frontMenu();
            if (m != null) m.open();
        }
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // A long press on the fps pill opens its card; the touch still goes to the pad.
        int a = e.getActionMasked(), i = e.getActionIndex();
        if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN)
            fps.pressDown(e.getPointerId(i), e.getX(i), e.getY(i));
        else if (a == MotionEvent.ACTION_MOVE) fps.pressMove(e);
        else fps.pressUp(e.getPointerId(i), a == MotionEvent.ACTION_CANCEL);
        // Touch handling and the play-out kick run under the lock, and the redraw happens after
        // it; returning true keeps the rest of the gesture coming to this view.
        synchronized (lock) {
            touch(e);
            kickPlayout();
        }
        redraw();
        return true;
    }

    private void touch(MotionEvent e) {
        // Rebuilding here, before any hit test, means a size or preset change never leaves touches
        // hitting stale controls.
        ensureBuilt();
        if (edit) {
            editTouch(e);
            return;
        }
        int a = e.getActionMasked();
        int i = e.getActionIndex();
        int id = e.getPointerId(i);
        float x = e.getX(i), y = e.getY(i);
        switch (a) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Only the pointer that changed is read; ACTION_MOVE below reads them all.
                Ctl c = hit(x, y, false);
                // The gear is handled before the controller-mode check, so it works in every mode.
                if (c != null && c.kind == K_MENU) {
                    c.pointer = id;
                    menuPtr = id;
                    menuMoved = false;
                    menuX0 = x; menuY0 = y;
                    float[] b = box(c);
                    // The offset from finger to gear centre is kept so a drag does not make the
                    // gear jump under the finger.
                    menuGX = b[0] - x; menuGY = b[1] - y;
                    break;
                }
                // In controller mode only the gear reacts to touches.
                if (controllerMode) break;
                // A stick, d-pad or button already held by another finger ignores a second one,
                // which falls through to look or the floating stick.
                if (c != null && c.kind == K_STICK && c.pointer < 0) {
                    if (floats(c)) grabFloat(c, id, x, y);
                    else grab(c, id, x, y);
                    break;
                }
                if (c != null && c.kind == K_DPAD && c.pointer < 0) {
                    c.pointer = id;
                    dpadAt(c, x, y);
                    break;
                }
                if (c != null && c.kind == K_BUTTON && c.pointer < 0) {
                    c.pointer = id;
                    // A look-flagged button (FIRE) also starts fireLook, so dragging off it aims
                    // while it keeps firing.
                    if (c.look && fireLook.pointer < 0) lookStart(fireLook, id, x, y);
                    if (wheelKey != 0 && c.key == wheelKey && wheelLook.pointer < 0) lookStart(wheelLook, id, x, y);
                    break;
                }
                if (c == null && freeTouch(id, x, y)) break;
                Ctl ms;
                // A touch on no control inside the zone drops the floating move stick there, if it
                // is visible and free.
                if (c == null && floatOn && (ms = moveCtl()) != null && ms.pointer < 0 && visible(ms)
                        && inFloatZone(ms, x, y)) {
                    grabFloat(ms, id, x, y);
                    break;
                }
                // Anything else starts free-space look, if look is on and no other finger holds
                // it.
                if (lookOn && look.pointer < 0) lookStart(look, id, x, y);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP: {
                // UP and CANCEL end every finger, while POINTER_UP ends only the lifted one.
                boolean all = a == MotionEvent.ACTION_CANCEL || a == MotionEvent.ACTION_UP;
                for (Ctl c : ctls) {
                    if (c.pointer < 0 || (c.pointer != id && !all)) continue;
                    if (c.kind == K_STICK) {
                        release(c);
                    } else if (c.kind == K_MENU) {
                        // A dragged gear stores its new place; an untouched one opens the menu,
                        // posted so it runs after this event is done.
                        if (menuMoved) savePlaces();
                        else if (a != MotionEvent.ACTION_CANCEL && c.pointer == id) post(this::openMenu);
                        c.pointer = -1;
                        menuPtr = -1;
                    } else {
                        c.pointer = -1;
                        c.dirBits = 0;
                    }
                }
                // The look trackers are cleared by the same rule as the controls.
                if (id == look.pointer || all) look.pointer = -1;
                if (id == fireLook.pointer || all) fireLook.pointer = -1;
                if (id == wheelLook.pointer || all) wheelLook.pointer = -1;
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // Every finger is read on a move, since one event carries all pointers.
                for (int k = 0; k < e.getPointerCount(); k++) {
                    int pid = e.getPointerId(k);
                    float px = e.getX(k), py = e.getY(k);
                    for (Ctl c : ctls) {
                        if (c.pointer != pid) continue;
                        if (c.kind == K_STICK) moveStick(c, px, py);
                        else if (c.kind == K_DPAD) dpadAt(c, px, py);
                        else if (c.kind == K_MENU && pid == menuPtr) menuDrag(c, px, py);
                    }
                    // A finger can drive at most one look tracker, tried in this order.
                    Look l = pid == look.pointer ? look
                            : pid == fireLook.pointer ? fireLook
                            : pid == wheelLook.pointer ? wheelLook : null;
                    if (l != null) {
                        // Batched samples are replayed in order, so no part of a fast swipe is
                        // lost.
                        int n = e.getHistorySize();
                        for (int h = 0; h < n; h++) lookMove(l, e.getHistoricalX(k, h), e.getHistoricalY(k, h));
                        lookMove(l, px, py);
                    }
                }
                // All look movement of this event goes out in one call.
                flushLook();
                break;
            default:
                break;
        }
        // Wheel first, so sendKeys and axes see this event's wheel state; nothing is sent in
        // controller mode.
        if (!controllerMode) {
            updateWheel();
            sendKeys();
            axes();
        }
    }

    /** a finger that landed on no control, outside the editor and controller mode; true = taken */
    boolean freeTouch(int id, float x, float y) { return false; }

    private void menuDrag(Ctl c, float x, float y) {
        // Until the finger has moved 2 % of the height, the press is still a tap.
        if (!menuMoved && Math.hypot(x - menuX0, y - menuY0) < getHeight() * DRAG_SLOP) return;
        menuMoved = true;
        // The place is stored as screen fractions, like an editor place, and survives a size
        // change.
        c.px = Math.max(0f, Math.min(1f, (x + menuGX) / getWidth()));
        c.py = Math.max(0f, Math.min(1f, (y + menuGY) / getHeight()));
    }

    // ---- the layout editor ----

    private void edSnapshot() {
        // Stores place, size and hidden flag per control by list index; endEdit(false) copies them
        // back.
        edSaved = new float[ctls.size()][];
        edLabels = new String[ctls.size()];
        for (int i = 0; i < ctls.size(); i++) {
            Ctl c = ctls.get(i);
            edSaved[i] = new float[]{c.px, c.py, c.ps, c.hidden ? 1f : 0f};
            edLabels[i] = c.custom;
        }
    }

    @Override
    public void startEdit(Runnable done) {
        synchronized (lock) {
            // The layout is built and released first, so the editor starts from the current
            // controls with no key held.
            ensureBuilt();
            releaseAllLocked();
            edit = true;
            edSel = null;
            edPtr = edPtr2 = -1;
            editDone = done;
            edSnapshot();
            Log.i("dm", "[java] layout editor open (" + preset + ")");
        }
        redraw();
    }

    @Override
    public boolean editing() {
        return edit;
    }

    @Override
    public void endEdit(boolean save) {
        // After saving or restoring, edit mode ends under the lock, then the caller's callback
        // runs outside it.
        synchronized (lock) {
            if (!edit) return;
            if (save) {
                savePlaces();
            } else {
                // The restore goes by index; edToggleSplit re-takes the snapshot whenever the list
                // changes.
                for (int i = 0; i < ctls.size() && i < edSaved.length; i++) {
                    Ctl c = ctls.get(i);
                    c.px = edSaved[i][0];
                    c.py = edSaved[i][1];
                    c.ps = edSaved[i][2];
                    c.hidden = edSaved[i][3] != 0f;
                    c.custom = edLabels[i];
                }
            }
            edit = false;
            edSel = null;
        }
        redraw();
        Log.i("dm", "[java] layout editor " + (save ? "saved" : "cancelled"));
        Runnable d = editDone;
        // Cleared before running, so a callback that starts the editor again keeps its own new
        // callback.
        editDone = null;
        if (d != null) d.run();
    }

    @Override
    public void resetLayout() {
        synchronized (lock) {
            ensureBuilt();
            // Every control goes back to its default, and savePlaces then removes their stored
            // entries.
            for (Ctl c : ctls) toDefault(c);
            savePlaces();
        }
        redraw();
    }

    /**
     * A centred row of nine pill buttons near the top. With H = 1000, W = 2000 and dp = 3: gap 20,
     * width min(170, 193.8) = 170, row 1690 wide, starting at x = 155.
     */
    private RectF edButton(int k) {
        float H = getHeight(), W = getWidth();
        float gap = 0.02f * H;
        float bw = Math.min(0.17f * H, (W - 32 * dp - gap * (ED_BUTTONS - 1)) / ED_BUTTONS);
        float bh = 0.085f * H;
        float total = ED_BUTTONS * bw + (ED_BUTTONS - 1) * gap;
        float x0 = (W - total) / 2f;
        float y0 = 0.035f * H;
        return new RectF(x0 + k * (bw + gap), y0, x0 + k * (bw + gap) + bw, y0 + bh);
    }

    private int edButtonAt(float x, float y) {
        // Returns the panel button index under the point, or -1.
        for (int k = 0; k < ED_BUTTONS; k++) if (edButton(k).contains(x, y)) return k;
        return -1;
    }

    private void edToggleSplit() {
        // Current edits are saved before the rebuild, because build reloads places from
        // preferences; Cancel afterwards goes back only to this point.
        savePlaces();
        split = !split;
        prefs().edit().putBoolean("split", split).apply();
        Log.i("dm", "[java] layout editor: " + (split ? "every button on its own" : "ABXY and d-pad grouped"));
        // Rebuilding the same layout with the new split swaps the d-pad and ABXY between one
        // control and separate arrows, and adds or drops their group.
        build(builtFor);
        edSel = null;
        edGroup.clear();
        // A new snapshot is needed because the control list and its indexes changed.
        edSnapshot();
    }

    private boolean edCanHide() {
        if (edSel == null) return false;
        // Hiding applies when the selection holds at least one non-gear control.
        for (Ctl c : ctls) if (inSel(c) && c.kind != K_MENU) return true;
        return false;
    }

    /**
     * True only when every non-gear control in the selection is hidden; an empty selection gives
     * false.
     */
    private boolean edSelHidden() {
        boolean any = false;
        if (edSel != null) {
            for (Ctl c : ctls) {
                if (inSel(c) && c.kind != K_MENU) {
                    if (!c.hidden) return false;
                    any = true;
                }
            }
        }
        return any;
    }

    private void edToggleHide() {
        if (!edCanHide()) return;
        // Mixed selections are hidden; only an all-hidden selection is shown again.
        boolean hide = !edSelHidden();
        for (Ctl c : ctls) if (inSel(c) && c.kind != K_MENU) c.hidden = hide;
        Log.i("dm", "[java] layout editor: " + edSel.name + (hide ? " hidden" : " shown"));
    }

    private String edTitle(Ctl c) {
        boolean ru = Ui.ru(getContext());
        switch (c.name) {
            case "stick_l": return ru ? "Левый стик" : "Left stick";
            case "stick_r": return ru ? "Правый стик" : "Right stick";
            case "dpad": return ru ? "Крестовина" : "D-pad";
            case "ls": return ru ? "L3 (нажатие левого стика)" : "L3 (left stick click)";
            case "rs": return ru ? "R3 (нажатие правого стика)" : "R3 (right stick click)";
            // Buttons show their custom label followed by the original in brackets.
            default: return c.custom != null ? c.custom + " (" + c.label + ")" : c.label;
        }
    }

    /** menu of hidden controls: those hidden by the player first, then the ones hidden by default */
    private void edAdd() {
        // Pass 0 collects controls the player hid, pass 1 those hidden by default, so the player's
        // own come first.
        List<Ctl> hid = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            for (Ctl c : ctls) {
                if (c.hidden && c.kind != K_MENU && c.defHidden == (pass == 1)) hid.add(c);
            }
        }
        List<String> labels = new ArrayList<>();
        List<String> groupsSeen = new ArrayList<>();
        List<Ctl> pick = new ArrayList<>();
        // A group appears once, labelled "A B X Y", and choosing it shows all members through
        // inSel.
        for (Ctl c : hid) {
            if (c.group != null) {
                if (groupsSeen.contains(c.group)) continue;
                groupsSeen.add(c.group);
            }
            pick.add(c);
            labels.add(c.group != null ? "A B X Y" : edTitle(c));
        }
        Context x = getContext();
        // The menu is opened with the list of labels; the callback receives the picked index.
        PadEdit.addMenu(x,
                Ui.t(x, "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u043a\u043d\u043e\u043f\u043a\u0443",
                        "Add a button"),
                labels.toArray(new String[0]),
                Ui.t(x,
                        "\u0412\u0441\u0435 \u043a\u043d\u043e\u043f\u043a\u0438 \u0443\u0436\u0435 \u043d\u0430 \u044d\u043a\u0440\u0430\u043d\u0435",
                        "Every button is already shown"),
                i -> {
                    synchronized (lock) {
                        // The pick is ignored if the editor closed or a rebuild replaced the
                        // controls while the menu was open.
                        if (!edit || i < 0 || i >= pick.size() || !ctls.contains(pick.get(i))) return;
                        Ctl c = pick.get(i);
                        edSel = c;
                        for (Ctl k : ctls) if (inSel(k) && k.kind != K_MENU) k.hidden = false;
                        Log.i("dm", "[java] layout editor: added " + c.name);
                    }
                    redraw();
                });
    }

    private void edRename() {
        Ctl c = edSel;
        Context x = getContext();
        // Only buttons can be renamed; otherwise a short notice is shown.
        if (c == null || c.kind != K_BUTTON) {
            Toast.makeText(x, Ui.t(x,
                    "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443",
                    "Choose a button first"), Toast.LENGTH_SHORT).show();
            return;
        }
        PadEdit.rename(x, Ui.t(x, "\u0418\u043c\u044f \u043a\u043d\u043e\u043f\u043a\u0438", "Button name"),
                Ui.t(x,
                        "\u0414\u043e 8 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432; \u043f\u0443\u0441\u0442\u043e \u2014 \u043a\u0430\u043a \u0431\u044b\u043b\u043e ("
                                + c.label + ")",
                        "Up to 8 characters; empty = the default (" + c.label + ")"),
                c.custom, c.label,
                Ui.t(x, "\u0413\u043e\u0442\u043e\u0432\u043e", "OK"),
                Ui.t(x, "\u041f\u043e \u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e", "Default"),
                Ui.t(x, "\u041e\u0442\u043c\u0435\u043d\u0430", "Cancel"),
                s -> {
                    synchronized (lock) {
                        // The label is dropped if the editor closed or the control was replaced
                        // meanwhile.
                        if (!edit || !ctls.contains(c)) return;
                        c.custom = PadEdit.clean(s);
                    }
                    Log.i("dm", "[java] layout editor: " + c.name + " label "
                            + (c.custom == null ? "default" : "set"));
                    redraw();
                });
    }

    private void edResize(Ctl c, float s) {
        // Editor sizes stay within half to two and a half times the default.
        c.ps = Math.max(0.5f, Math.min(2.5f, s));
    }

    private void edPlace(Ctl c, float cx, float cy) {
        // Places are stored as screen fractions clamped to 0..1; box then keeps the whole control
        // on screen.
        c.px = Math.max(0f, Math.min(1f, cx / getWidth()));
        c.py = Math.max(0f, Math.min(1f, cy / getHeight()));
    }

    /** takes the selection and its group, remembering where each was and their common centre */
    private void edGrab(Ctl sel) {
        // The group is the selection plus every control sharing its group name.
        edGroup.clear();
        if (sel != null) {
            for (Ctl c : ctls) {
                if (c == sel || (sel.group != null && sel.group.equals(c.group))) edGroup.add(c);
            }
        }
        edStart = new float[edGroup.size()][];
        edCX = edCY = 0f;
        for (int i = 0; i < edGroup.size(); i++) {
            Ctl c = edGroup.get(i);
            float[] b = box(c);
            // Positions and sizes are recorded as they are now, so later moves and scales are
            // computed from this start, not step by step.
            edStart[i] = new float[]{b[0], b[1], c.ps};
            edCX += b[0];
            edCY += b[1];
        }
        if (!edGroup.isEmpty()) {
            edCX /= edGroup.size();
            edCY /= edGroup.size();
        }
    }

    private void edMoveGroup(float dx, float dy) {
        // dx/dy is relative to each member's start, so repeated moves never accumulate error.
        for (int i = 0; i < edGroup.size(); i++) {
            edPlace(edGroup.get(i), edStart[i][0] + dx, edStart[i][1] + dy);
        }
    }

    private void edScaleGroup(float f) {
        for (int i = 0; i < edGroup.size(); i++) {
            Ctl c = edGroup.get(i);
            // Each member scales from its start size; k is the ratio actually applied after
            // clamping.
            edResize(c, edStart[i][2] * f);
            float k = c.ps / edStart[i][2];
            if (edGroup.size() > 1) {
                // Members spread from the centroid by k, not by f: with ps 2.4 and f = 1.1 the
                // size clamps to 2.5, k ≈ 1.042, and spacing grows to match. A single control
                // stays in place.
                edPlace(c, edCX + (edStart[i][0] - edCX) * k, edCY + (edStart[i][1] - edCY) * k);
            }
        }
    }

    // first finger picks a control or a panel button; a second finger resizes the selection
    private void editTouch(MotionEvent e) {
        int a = e.getActionMasked();
        int ai = e.getActionIndex();
        // A press either hits a panel button, adds a pinch finger, or picks a control; tapping
        // empty space clears the selection.
        if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN) {
            int id = e.getPointerId(ai);
            float x = e.getX(ai), y = e.getY(ai);
            int bt = edButtonAt(x, y);
            // A panel button acts on release, so the press is only remembered and highlighted.
            if (bt >= 0 && edPtr < 0) {
                edBtnDown = bt;
                edPtr = id;
                redraw();
                return;
            }
            // A second finger while a control is held starts a pinch from the current distance and
            // re-grabs the group.
            if (edPtr >= 0 && edSel != null && edPtr2 < 0 && edBtnDown < 0) {
                int k = e.findPointerIndex(edPtr);
                if (k >= 0) {
                    edD0 = (float) Math.hypot(x - e.getX(k), y - e.getY(k));
                    edPtr2 = id;
                    edS0 = edSel.ps;
                    edGrab(edSel);
                }
                return;
            }
            // Any further fingers are ignored.
            if (edPtr >= 0) return;
            // any = true lets hidden controls be picked and moved.
            Ctl c = hit(x, y, true);
            edSel = c;
            edPtr = c != null ? id : -1;
            edBtnDown = -1;
            if (c != null) {
                float[] b = box(c);
                edGX = b[0] - x;
                edGY = b[1] - y;
                edGrab(c);
            }
            redraw();
        } else if (a == MotionEvent.ACTION_MOVE) {
            if (edPtr < 0 || edBtnDown >= 0 || edSel == null) return;
            int k1 = e.findPointerIndex(edPtr);
            int k2 = edPtr2 >= 0 ? e.findPointerIndex(edPtr2) : -1;
            // A pinch needs both fingers and a start distance over 1 px, so the ratio never
            // divides by almost zero.
            if (k1 >= 0 && k2 >= 0 && edD0 > 1f) {
                edScaleGroup((float) Math.hypot(e.getX(k1) - e.getX(k2), e.getY(k1) - e.getY(k2)) / edD0);
            } else if (k1 >= 0) {
                // The drag moves the selection's centre to finger plus grab offset, and the whole
                // group by the same amount.
                int s = edGroup.indexOf(edSel);
                if (s >= 0) edMoveGroup(e.getX(k1) + edGX - edStart[s][0], e.getY(k1) + edGY - edStart[s][1]);
            }
            redraw();
        } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_POINTER_UP
                || a == MotionEvent.ACTION_CANCEL) {
            int id = e.getPointerId(ai);
            // Lifting the pinch finger re-grabs from the current places, so the first finger
            // carries on without a jump.
            if (id == edPtr2) {
                // back to dragging with the first finger from where things are now
                edPtr2 = -1;
                if (edSel != null) {
                    edGrab(edSel);
                    int k = e.findPointerIndex(edPtr);
                    int s = edGroup.indexOf(edSel);
                    if (k >= 0 && s >= 0) {
                        edGX = edStart[s][0] - e.getX(k);
                        edGY = edStart[s][1] - e.getY(k);
                    }
                }
                return;
            }
            // Other fingers lifting change nothing; CANCEL always ends the gesture.
            if (id != edPtr && a != MotionEvent.ACTION_CANCEL) return;
            int bt = edBtnDown;
            edPtr = edPtr2 = -1;
            edBtnDown = -1;
            // A panel button acts only if the finger is released over the same button it pressed.
            if (bt >= 0 && a != MotionEvent.ACTION_CANCEL && bt == edButtonAt(e.getX(ai), e.getY(ai))) {
                if (bt == 0 || bt == 1) {
                    // 0.9090909 is 1/1.1, so one minus undoes one plus.
                    float f = bt == 1 ? 1.1f : 0.9090909f;
                    if (edSel != null) {
                        edGrab(edSel);
                        edScaleGroup(f);
                    } else {
                        // With nothing selected, − and + resize every control about its own
                        // centre.
                        for (Ctl c : ctls) edResize(c, c.ps * f);
                    }
                } else if (bt == ED_SPLIT) {
                    edToggleSplit();
                } else if (bt == ED_HIDE) {
                    edToggleHide();
                } else if (bt == ED_ADD) {
                    // Posted so the dialog opens after this touch event finishes.
                    post(this::edAdd);
                } else if (bt == ED_RENAME) {
                    post(this::edRename);
                } else if (bt == ED_RESET) {
                    // Reset in the editor only changes the controls in memory; Save stores it and
                    // Cancel brings back the snapshot.
                    for (Ctl c : ctls) toDefault(c);
                    edSel = null;
                } else if (bt == ED_CANCEL) {
                    endEdit(false);
                    // endEdit has already redrawn and may have run the done callback, so nothing
                    // more happens here.
                    return;
                } else {
                    endEdit(true);
                    return;
                }
            }
            redraw();
        }
    }

    // ---- drawing (shared with the SurfaceView painter) ----

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // In surface mode the surface painter draws the pad, and this view draws nothing.
        if (surface != null) return; // the pad is drawn on the surface instead
        ensureBuilt();
        // Without a surface, pending look plays out through animation-frame redraws, each running
        // one axes step.
        if (pendX != 0 || pendY != 0 || lookX != 0 || lookY != 0) { axes(); postInvalidateOnAnimation(); }
        drawPad(c);
    }

    /** keeps the look play-out going on animation frames while the pad draws on its surface */
    private void kickPlayout() {
        // Queues one play-out step only in surface mode and only while look is pending or moving.
        if (surface != null && !playoutPosted && (pendX != 0 || pendY != 0 || lookX != 0 || lookY != 0)) {
            playoutPosted = true;
            postOnAnimation(playout);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        fps.sync();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        fps.sync();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Without a surface, onDraw rebuilds on the next frame; with one, it is done here.
        if (surface != null) {
            synchronized (lock) {
                ensureBuilt();
            }
            redraw();
        }
    }

    @Override
    public Object paintLock() {
        return lock;
    }

    /** a hash of everything drawn; PadSurface.NOT_READY means "nothing to draw yet" */
    @Override
    public long paintSignature() {
        // Returns a hash of everything drawPad uses, so the surface can tell whether a repaint is
        // needed.
        int w = getWidth(), ht = getHeight();
        if (w <= 0 || ht <= 0) return PadSurface.NOT_READY;
        // A stale layout is rebuilt on the UI thread, and nothing is drawn until it is current.
        if (builtFor != wantLayout()) {
            post(() -> {
                synchronized (lock) {
                    ensureBuilt();
                }
                redraw();
            });
            return PadSurface.NOT_READY;
        }
        long s = 17L;
        s = s * 31L + w;
        s = s * 31L + ht;
        s = s * 31L + builtFor;
        s = s * 31L + ctls.size();
        s = s * 31L + ((edit ? 1 : 0) | (controllerMode ? 2 : 0) | (shown ? 4 : 0) | (showFps ? 8 : 0)
                | (split ? 16 : 0) | gearMode << 5);
        s = s * 31L + Float.floatToIntBits(opacity);
        s = s * 31L + Float.floatToIntBits(sizeK);
        s = s * 31L + gearAlpha;
        s = s * 31L + skinPack.hashCode();
        s = s * 31L + preset.hashCode();
        s = s * 31L + (edSel == null ? -1 : ctls.indexOf(edSel));
        s = s * 31L + edBtnDown;
        // Frame stats count only when the readout is drawn, and drawPad skips it in the editor.
        if (showFps && !edit) {
            for (float f : fstats) s = s * 31L + Float.floatToIntBits(f);
        }
        for (Ctl k : ctls) {
            s = s * 31L + (k.pointer >= 0 ? 1 : 0);
            s = s * 31L + k.dirBits;
            s = s * 31L + Float.floatToIntBits(k.kx);
            s = s * 31L + Float.floatToIntBits(k.ky);
            s = s * 31L + Float.floatToIntBits(k.bx);
            s = s * 31L + Float.floatToIntBits(k.by);
            s = s * 31L + Float.floatToIntBits(k.px);
            s = s * 31L + Float.floatToIntBits(k.py);
            s = s * 31L + Float.floatToIntBits(k.ps);
            s = s * 31L + (k.hidden ? 1 : 0);
            s = s * 31L + (k.custom == null ? 0 : k.custom.hashCode());
        }
        // A real hash equal to NOT_READY is moved by one, so it never reads as "nothing to
        // draw".
        return s == PadSurface.NOT_READY ? s + 1L : s;
    }

    @Override
    public void paint(Canvas c) {
        drawPad(c);
    }

    private void drawPad(Canvas c) {
        // The fps readout is drawn first, so controls paint over it.
        if (!edit) drawFps(c);
        skin.select(skinPack, PadSkin.layoutFor(getWidth(), getHeight()));
        if (edit) c.drawColor(0x55000000);
        // Outside the editor only visible controls are drawn; in it, hidden ones too, dimmed and
        // struck out.
        for (Ctl k : ctls) if (k.kind != K_MENU && (edit || visible(k))) drawCtl(c, k);
        for (Ctl k : ctls) if (k.kind == K_MENU) drawCtl(c, k); // the gear goes over everything
        if (edit) drawEditor(c); // the panel, and the selection's border, over all of them
    }

    private float alphaOf(Ctl k) {
        // The gear is faded to gearAlpha % only while untouched in faded mode; opacity never
        // applies to it.
        if (k.kind == K_MENU) return k.pointer < 0 && gearMode == GEAR_FADED ? gearAlpha / 100f : 1f;
        float a = edit ? Math.max(opacity, 0.7f) : opacity;
        // In the editor controls are at least 70 % opaque, the selection fully, and hidden ones at
        // 40 % of that.
        return (edit && inSel(k) ? 1f : a) * (edit && k.hidden ? 0.4f : 1f);
    }

    private boolean inSel(Ctl k) {
        return edSel != null && (k == edSel || edSel.group != null && edSel.group.equals(k.group));
    }

    private void drawCtl(Canvas c, Ctl k) {
        // In play a floating stick is drawn at its dropped base; the editor always shows the
        // laid-out place.
        float[] b = k.kind == K_STICK && !edit ? stickBox(k) : box(k);
        float al = alphaOf(k);
        boolean held = k.pointer >= 0;
        float R = b[2];
        // Knob offset in radii, used by the skin art; it is zero for everything but sticks.
        float kx = k.kind == K_STICK ? k.kx / R : 0f;
        float ky = k.kind == K_STICK ? k.ky / R : 0f;
        // The skin's own alpha multiplies in, except on the gear.
        float sa = al * (k.kind == K_MENU ? 1f : skin.packAlpha());
        float bw = b[2], bh = b[3];
        // Built-in shoulders and the gear use art 1.6 times wider than their box.
        if (!k.win && (k.name.equals("l") || k.name.equals("r") || k.name.equals("zl") || k.name.equals("zr")
                || k.kind == K_MENU)) {
            bw = b[2] * 1.6f; // wide art for the shoulders and the gear
        }
        // The skin draws the control unless it has a custom label; if the skin has no art it falls
        // back to drawClassic.
        if (k.custom == null && skin.draw(c, k.name, b[0], b[1], bw, bh, held, k.dirBits, kx, ky, sa, getHeight())) {
            underLabel(c, k, b, al);
            strike(c, k, b);
            return;
        }
        drawClassic(c, k, b, al, held);
        strike(c, k, b);
    }

    /** crosses out a hidden control in the editor */
    private void strike(Canvas c, Ctl k, float[] b) {
        if (!edit || !k.hidden) return;
        // One red diagonal across three quarters of the smaller half, drawn only in the editor
        // over hidden controls.
        float d = Math.min(b[2], b[3]) * 0.75f;
        line.setColor(0xFFFF5050);
        line.setAlpha(224);
        line.setStrokeWidth(2 * dp);
        c.drawLine(b[0] - d, b[1] + d, b[0] + d, b[1] - d, line);
    }

    private void drawClassic(Canvas c, Ctl k, float[] b, float al, boolean held) {
        float x = b[0], y = b[1];
        line.setColor(0x90FFFFFF);
        // Base alphas are multiplied by al, so one factor fades line, text and fill together.
        line.setAlpha(Math.round(144 * al));
        text.setColor(0xD0FFFFFF);
        text.setAlpha(Math.round(208 * al));
        if (k.kind == K_STICK) {
            float R = b[2];
            fill.setColor(0x20FFFFFF);
            fill.setAlpha(Math.round(32 * al));
            c.drawCircle(x, y, R, fill);
            c.drawCircle(x, y, R, line);
            fill.setColor(held ? 0x80FFFFFF : 0x40FFFFFF);
            fill.setAlpha(Math.round((held ? 128 : 64) * al));
            // The knob is drawn at the clamped offset, 0.42 of the radius in size, brighter while
            // held.
            c.drawCircle(x + k.kx, y + k.ky, 0.42f * R, fill);
            return;
        }
        if (k.kind == K_DPAD) {
            // The arms keep the split layout's proportions of GAP to 74: with a 148 px half-width,
            // arms sit 100 px out with radius 48.
            float g = b[2] * GAP / 74f;
            float r = b[2] - g;
            text.setTextSize(Math.max(10 * dp, 0.62f * r));
            float[][] d = {{0f, -g}, {g, 0f}, {0f, g}, {-g, 0f}};
            String[] lab = {"\u2191", "\u2192", "\u2193", "\u2190"};
            int[] bit = {0x2000, 0x4000, 0x8000, 0x1000};
            for (int i = 0; i < 4; i++) {
                boolean on = held && (k.dirBits & bit[i]) != 0;
                fill.setColor(on ? 0x80FFFFFF : 0x30FFFFFF);
                fill.setAlpha(Math.round((on ? 128 : 48) * al));
                c.drawCircle(x + d[i][0], y + d[i][1], r, fill);
                c.drawCircle(x + d[i][0], y + d[i][1], r, line);
                c.drawText(lab[i], x + d[i][0], y + d[i][1] + text.getTextSize() * 0.35f, text);
            }
            return;
        }
        // Held buttons are bright, look-flagged ones tinted, and the rest faint.
        int base = held ? 0x80FFFFFF : k.look ? 0x40FF6040 : 0x30FFFFFF;
        fill.setColor(base);
        fill.setAlpha(Math.round((base >>> 24 & 0xff) * al));
        // Label size is 15 dp times the size factor, capped at three quarters of the box and never
        // below 10 dp.
        text.setTextSize(Math.max(10 * dp, Math.min(15 * dp * sizeK, Math.min(b[2], b[3]) * 0.75f)));
        if (b[2] == b[3]) {
            c.drawCircle(x, y, b[2], fill);
            c.drawCircle(x, y, b[2], line);
        } else {
            RectF r = new RectF(x - b[2], y - b[3], x + b[2], y + b[3]);
            float rad = Math.min(b[2], b[3]);
            c.drawRoundRect(r, rad, rad, fill);
            c.drawRoundRect(r, rad, rad, line);
        }
        String lab = k.custom != null ? k.custom : k.label;
        // The label is fitted to about the circle's width, or for pills the width minus the
        // rounded ends.
        PadEdit.fit(text, lab, b[2] == b[3] ? b[2] * 1.7f : b[2] * 2f - Math.min(b[2], b[3]) * 0.6f);
        underLabel(c, k, b, al);
        c.drawText(lab, x, y + text.getTextSize() * 0.35f, text);
    }

    /** draws under a button's label; al is the button's opacity */
    void underLabel(Canvas c, Ctl k, float[] b, float al) {}

    private void drawEditor(Canvas c) {
        boolean ru = Ui.ru(getContext());
        boolean sh = edSelHidden();
        boolean ch = edCanHide();
        // Rename applies only to a selected button; the flag dims its panel button.
        boolean cr = edSel != null && edSel.kind == K_BUTTON;
        String[] names = ru
                ? new String[]{"\u2212", "+",
                        split ? "\u0420\u0430\u0437\u0434\u0435\u043b\u044c\u043d\u043e"
                                : "\u0413\u0440\u0443\u043f\u043f\u0430\u043c\u0438",
                        sh ? "\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c" : "\u0421\u043a\u0440\u044b\u0442\u044c",
                        "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c\u2026",
                        "\u0418\u043c\u044f\u2026",
                        "\u0421\u0431\u0440\u043e\u0441",
                        "\u041e\u0442\u043c\u0435\u043d\u0430",
                        "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c"}
                : new String[]{"\u2212", "+", split ? "Separate" : "Grouped", sh ? "Show" : "Hide",
                        "Add\u2026", "Rename\u2026", "Reset", "Cancel", "Save"};
        for (int k = 0; k < ED_BUTTONS; k++) {
            RectF r = edButton(k);
            // The pressed button is highlighted, and the last one (Save) gets its own colour.
            fill.setColor(k == edBtnDown ? 0xFF1FB5C9 : k == ED_BUTTONS - 1 ? 0xE0157A8A : 0xD0202833);
            line.setColor(0xFF7FE4F0);
            line.setStrokeWidth(1.5f * dp);
            float rad = r.height() / 2f;
            c.drawRoundRect(r, rad, rad, fill);
            c.drawRoundRect(r, rad, rad, line);
            text.setTextSize(getHeight() * 0.04f);
            PadEdit.fit(text, names[k], r.width() * 0.9f);
            text.setColor(0xFFFFFFFF);
            // Hide and Rename are drawn dim when they would do nothing.
            text.setAlpha(k == ED_HIDE && !ch || k == ED_RENAME && !cr ? 96 : 255);
            c.drawText(names[k], r.centerX(), r.centerY() + text.getTextSize() * 0.35f, text);
        }
        if (edSel != null) {
            // The selection border is the union of every member's box, padded by 4 dp.
            float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = -Float.MAX_VALUE, bt = -Float.MAX_VALUE;
            for (Ctl k : ctls) {
                if (!inSel(k)) continue;
                float[] b = box(k);
                l = Math.min(l, b[0] - b[2]);
                t = Math.min(t, b[1] - b[3]);
                r = Math.max(r, b[0] + b[2]);
                bt = Math.max(bt, b[1] + b[3]);
            }
            line.setColor(0xFF7FE4F0);
            line.setStrokeWidth(2 * dp);
            c.drawRoundRect(new RectF(l - 4 * dp, t - 4 * dp, r + 4 * dp, bt + 4 * dp), 12 * dp, 12 * dp, line);
        }
        line.setStrokeWidth(2 * dp);
        String hint = ru
                ? (split
                        ? "\u0422\u044f\u043d\u0438\u0442\u0435 \u043a\u043e\u043d\u0442\u0440\u043e\u043b \u043f\u0430\u043b\u044c\u0446\u0435\u043c (\u043a\u0430\u0436\u0434\u0430\u044f \u043a\u043d\u043e\u043f\u043a\u0430 \u043e\u0442\u0434\u0435\u043b\u044c\u043d\u043e)"
                        : "\u0422\u044f\u043d\u0438\u0442\u0435 \u043a\u043e\u043d\u0442\u0440\u043e\u043b \u043f\u0430\u043b\u044c\u0446\u0435\u043c (\u0440\u043e\u043c\u0431 ABXY \u0438 \u043a\u0440\u0435\u0441\u0442\u043e\u0432\u0438\u043d\u0430 \u2014 \u0446\u0435\u043b\u0438\u043a\u043e\u043c)")
                        + ", \u0432\u0442\u043e\u0440\u043e\u0439 \u043f\u0430\u043b\u0435\u0446 \u2014 \u0440\u0430\u0437\u043c\u0435\u0440; \u2212/+ \u0431\u0435\u0437 \u0432\u044b\u0431\u043e\u0440\u0430 \u043c\u0435\u043d\u044f\u044e\u0442 \u0432\u0441\u0435; \u00ab\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c\u2026\u00bb \u2014 L3/R3 \u0438 \u0441\u043a\u0440\u044b\u0442\u044b\u0435"
                : (split ? "Drag a control (every button on its own)"
                        : "Drag a control (the ABXY diamond and the d-pad move as one)")
                        + "; a second finger resizes it; \u2212 / + with none chosen resize all; Add\u2026 = L3 / R3 and hidden ones";
        text.setTextSize(getHeight() * 0.032f);
        PadEdit.fit(text, hint, getWidth() * 0.96f);
        text.setColor(0xFFFFFFFF);
        text.setAlpha(220);
        // The hint sits at FLOAT_TOP, below the panel, fitted to 96 % of the width.
        c.drawText(hint, getWidth() / 2f, getHeight() * FLOAT_TOP, text);
    }

    /**
     * Implemented by a context that wants a buzz on new presses when the tick setting is on.
     */
    interface Ticker { void padTick(); }

    /**
     * A finger tracked for look: its pointer id, or -1, and its last position.
     */
    private static final class Look { float x, y; int pointer = -1; }

    /**
     * One control: fixed layout data set by build, plus per-touch state and editor overrides that
     * change as it is used.
     */
    static final class Ctl {
        final String name, label;
        final int kind, key;
        /** fx/fy: fraction of the screen; ox/oy, hw/hh: offsets and half-size (units, or height fractions when win) */
        final float fx, fy, ox, oy, hw, hh;
        /**
         * When set, positions are ax × width + x × height and sizes are height fractions;
         * otherwise offsets and sizes are in units.
         */
        final boolean win; // placed by a theme, sized by the screen height
        String group; // controls of one group are edited together
        /**
         * Stick grab radius as a multiple of its radius during play.
         */
        float grab = 1.6f;
        /**
         * Id of the finger holding this control, or -1.
         */
        int pointer = -1;
        boolean onKnob; // the stick's finger started on the knob
        boolean right;
        /**
         * A held button with this flag also starts look from its finger.
         */
        boolean look;
        /**
         * Key sent by a short tap on a stick's knob; 0 means none.
         */
        int clickKey;
        /**
         * D-pad direction bits from dpadAt; 0 means no direction.
         */
        int dirBits;
        /**
         * Knob offset in pixels from the base, and the longest distance moved during this press.
         */
        float kx, ky, travel;
        /**
         * Floating stick base in pixels; NaN when the stick sits at its laid-out place.
         */
        float bx = Float.NaN, by;
        /**
         * Editor place as screen fractions (px < 0 means the default place) and editor size
         * factor.
         */
        float px = -1f, py = -1f, ps = 1f;
        /**
         * defHidden is the state Reset and missing saved entries go back to.
         */
        boolean hidden, defHidden;
        /**
         * Player's label, or null for the default one.
         */
        String custom;
        /**
         * Uptime in ms when the stick was touched, for the click time limit.
         */
        long down;

        /**
         * Offsets and half-sizes are in units for built-in controls and in height fractions when
         * win is set, as box reads them.
         */
        Ctl(String name, String label, int kind, int key, float fx, float fy,
            float ox, float oy, float hw, float hh, boolean win) {
            this.name = name; this.label = label; this.kind = kind; this.key = key;
            this.fx = fx; this.fy = fy; this.ox = ox; this.oy = oy; this.hw = hw; this.hh = hh;
            this.win = win;
        }
    }
}
