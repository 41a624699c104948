package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Arrays;

/**
 * The D3 edition's on-screen pad: DoomPadView with the D3 settings (d3_* in doom_controls), touch
 * walking and the game-UI touches of the "touch" layout, and the skill icons on six buttons.
 * Positions for the engine are in the game's render pixels.
 */
final class D3PadView extends DoomPadView {
    /** What the free finger does: nothing (dropped or taken by the minimap), walk, the map, a menu. */
    private static final int NONE = 0, WALK = 1, MAP = 2, MENU = 3;
    /** The skill buttons, in the order nativeD3Icons fills them. */
    private static final String[] ICON_BUTTONS = {"a", "b", "x", "y", "r", "zr"};

    private final int[] iconIds = new int[6], iconStates = new int[6];
    private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float slop;
    /** Polls the icon serial every half second while the host is resumed and icons are on. */
    private final Runnable iconTick = new Runnable() {
        @Override
        public void run() {
            if (!hostResumed || !iconsOn) return;
            int s = DmActivity.nativeD3IconSerial();
            if (s != iconSerial) {
                iconSerial = s;
                DmActivity.nativeD3Icons(iconIds, iconStates);
                invalidate();
            }
            postDelayed(this, 500L);
        }
    };
    private boolean hostResumed, iconsOn, touchLayout, swipeDpad;
    private int iconSerial;
    private float heroY, depth;

    // the free fingers: p1 leads the gesture, p2 pinches or scrolls; -1 when unused
    private int mode, p1 = -1, p2 = -1;
    private float x0, y0, lx, ly, lx2, ly2; // p1's start and last place, p2's last place
    private boolean moved, swiped;          // p1 passed the tap slop; the swipe's d-pad key went out

    D3PadView(Context c) {
        super(c, PRESET_SWITCH, PadSkin.CLASSIC);
        slop = ViewConfiguration.get(c).getScaledTouchSlop();
        d3Settings();
    }

    void startEdit() {
        // From the settings over the pause menu: the menu steps aside and comes back after.
        FrontMenu m = getContext() instanceof FrontMenu.Owner
                ? ((FrontMenu.Owner) getContext()).frontMenu() : null;
        if (m == null || !m.isOpen()) {
            startEdit(null);
            return;
        }
        m.close();
        startEdit(m::open);
    }

    void setHostResumed(boolean on) {
        hostResumed = on;
        removeCallbacks(iconTick);
        if (hostResumed && iconsOn) postDelayed(iconTick, 500L);
    }

    @Override
    public String[] sliderKeys() {
        return new String[]{"d3_opacity", "d3_scale"};
    }

    @Override
    public void reloadSettings() {
        super.reloadSettings();
        // DoomPadView's constructor calls this before our fields exist; ours reads them then.
        if (iconIds != null) d3Settings();
    }

    private void d3Settings() {
        SharedPreferences p = getContext().getSharedPreferences(prefsName(), Context.MODE_PRIVATE);
        synchronized (paintLock()) {
            touchLayout = "touch".equals(p.getString("d3_layout", "gamepad"));
            noSticks = touchLayout && p.getBoolean("d3_hide_sticks", true);
            heroY = Math.max(40, Math.min(65, p.getInt("d3_hero_y", 53))) / 100f;
            depth = Math.max(40, Math.min(100, p.getInt("d3_depth", 72))) / 100f;
            swipeDpad = p.getInt("d3_menu_swipe", 0) == 1;
            iconsOn = p.getBoolean("d3_icons", true);
        }
        if (!iconsOn) {
            Arrays.fill(iconIds, 0);
            iconSerial = 0;
        }
        setHostResumed(hostResumed);
        invalidate();
    }

    @Override
    public void releaseAll() {
        synchronized (paintLock()) {
            end();
        }
        super.releaseAll();
    }

    // ---- the game picture ----

    /**
     * The game picture's left, top, width and height in pad pixels, then the render width and
     * height; null while the game has no render size.
     */
    private float[] picture() {
        if (!(getContext() instanceof DmActivity)) return null;
        DmActivity a = (DmActivity) getContext();
        View s = a.gameSurface();
        int[] rs = a.d3RenderSize();
        if (s == null || rs == null || s.getWidth() <= 0 || s.getHeight() <= 0) return null;
        int[] p = new int[2], q = new int[2];
        getLocationInWindow(p);
        s.getLocationInWindow(q);
        return new float[]{q[0] - p[0], q[1] - p[1], s.getWidth(), s.getHeight(), rs[0], rs[1]};
    }

    /** pad pixels to render pixels, or null */
    private float[] game(float x, float y) {
        float[] r = picture();
        return r == null ? null : new float[]{(x - r[0]) * r[4] / r[2], (y - r[1]) * r[5] / r[3]};
    }

    /** sets the left stick, clamped to full tilt, unless a finger holds it */
    private void stick(float vx, float vy) {
        Ctl s = moveCtl();
        if (s == null || s.pointer >= 0) return;
        float m = (float) Math.hypot(vx, vy);
        if (m > 1) { vx /= m; vy /= m; }
        float R = box(s)[2];
        s.kx = vx * R;
        s.ky = vy * R;
    }

    /** points the stick from the hero to the finger; full tilt a quarter of the picture away */
    private void walk(float x, float y) {
        float[] r = picture();
        if (r == null) return;
        float q = r[3] / 4f;
        stick((x - r[0] - r[2] / 2f) / q, (y - r[1] - r[3] * heroY) / depth / q);
    }

    /** a menu drag: the stick follows it, or its direction's d-pad key is pressed once */
    private void swipe(float x, float y) {
        float dx = x - x0, dy = y - y0;
        if (!swipeDpad) {
            float[] r = picture();
            if (r != null) stick(dx / (r[3] / 4f), dy / (r[3] / 4f));
            return;
        }
        if (swiped) return;
        swiped = true;
        int k = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 22 : 21) : (dy > 0 ? 20 : 19);
        DmActivity.nativePadKey(PAD_DEVICE, k, true);
        postDelayed(() -> DmActivity.nativePadKey(PAD_DEVICE, k, false), 120L);
    }

    /** ends the free gesture; a walking or swiping stick goes back to the centre */
    private void end() {
        if (mode == WALK || mode == MENU && !swipeDpad) stick(0f, 0f);
        p1 = p2 = -1;
        mode = NONE;
    }

    // ---- touch ----

    @Override
    boolean freeTouch(int id, float x, float y) {
        if (!touchLayout) return false;
        if (p1 >= 0) {
            // A second finger pinches the map or scrolls a menu; any other is dropped.
            if (p2 < 0 && (mode == MAP || mode == MENU)) {
                if (mode == MENU && !swipeDpad) stick(0f, 0f);
                p2 = id;
                lx2 = x; ly2 = y;
                moved = true;
            }
            return true;
        }
        float[] g = game(x, y);
        if (g == null) return true; // the game has not started: dropped
        p1 = id;
        x0 = lx = x; y0 = ly = y;
        moved = swiped = false;
        if (DmActivity.nativeD3UiMapOpen()) mode = MAP;
        else if (DmActivity.nativeD3UiMenuOpen()) mode = MENU;
        else if (DmActivity.nativeD3UiMinimapHit(g[0], g[1])) mode = NONE;
        else { mode = WALK; walk(x, y); }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The free fingers' moves and lifts go first, so DoomPadView sends the stick they set.
        synchronized (paintLock()) {
            if (p1 >= 0 && (editing() || controllerMode())) end();
            if (p1 >= 0) own(e);
        }
        return super.onTouchEvent(e);
    }

    private void own(MotionEvent e) {
        int a = e.getActionMasked();
        if (a == MotionEvent.ACTION_MOVE) {
            int i = e.findPointerIndex(p1), j = p2 < 0 ? -1 : e.findPointerIndex(p2);
            if (i < 0) return;
            float x = e.getX(i), y = e.getY(i);
            if (Math.hypot(x - x0, y - y0) > slop) moved = true;
            if (j >= 0) {
                float x2 = e.getX(j), y2 = e.getY(j);
                float[] c = game((x + x2) / 2f, (y + y2) / 2f), o = game((lx + lx2) / 2f, (ly + ly2) / 2f);
                float d0 = (float) Math.hypot(lx - lx2, ly - ly2);
                if (c != null && o != null && mode == MAP && d0 > 0) {
                    DmActivity.nativeD3UiMapZoom(c[0], c[1], (float) Math.hypot(x - x2, y - y2) / d0);
                } else if (c != null && o != null && mode == MENU && c[1] != o[1]) {
                    DmActivity.nativeD3UiScroll(c[0], c[1], c[1] - o[1]);
                }
                lx2 = x2; ly2 = y2;
            } else if (mode == WALK) {
                walk(x, y);
            } else if (mode == MAP) {
                float[] c = game(x, y), o = game(lx, ly);
                if (c != null && o != null) DmActivity.nativeD3UiMapPan(c[0] - o[0], c[1] - o[1]);
            } else if (mode == MENU && moved) {
                swipe(x, y);
            }
            lx = x; ly = y;
            return;
        }
        boolean all = a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL;
        if (!all && a != MotionEvent.ACTION_POINTER_UP) return;
        int id = e.getPointerId(e.getActionIndex());
        if (id == p2 && !all) {
            // The map goes back to panning with the first finger; a menu scroll ends the gesture.
            p2 = -1;
            if (mode == MENU) mode = NONE;
            return;
        }
        if (id != p1 && !all) return;
        if (id == p1 && mode == MENU && !moved && a != MotionEvent.ACTION_CANCEL) {
            float[] g = game(e.getX(e.getActionIndex()), e.getY(e.getActionIndex()));
            if (g != null) DmActivity.nativeD3UiTap(g[0], g[1]);
        }
        end();
    }

    // ---- skill icons ----

    @Override
    void underLabel(Canvas c, Ctl k, float[] b, float al) {
        for (int i = 0; i < ICON_BUTTONS.length; i++) {
            if (iconIds[i] <= 0 || !ICON_BUTTONS[i].equals(k.name)) continue;
            // A plain placeholder: a disc in a colour taken from the id, dimmed while not ready.
            disc.setColor(Color.HSVToColor(new float[]{iconIds[i] * 67 % 360, 0.55f, 0.9f}));
            disc.setAlpha(Math.round((iconStates[i] != 0 ? 60 : 200) * al));
            c.drawCircle(b[0], b[1], Math.min(b[2], b[3]) * 0.75f, disc);
        }
    }
}
