/*
 * Draws a fixed set of round buttons, placed from a table of fractions inside the safe area, and a
 * row of navigation labels above the game. Touches are not mapped to buttons here: each event
 * passes every pointer's id and view coordinates to DmActivity.nativeTouch, and the buttons are
 * only lit for display. Input stays off until setInputEnabled(true) is called. dumpArt renders the
 * same buttons into PNG files, sized by the screen's short side.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The touch controls over the game surface: one round button per game label at fixed fractions
 * of the view and a row of the navigation labels, kept clear of the safe insets. Every touch hands
 * all pointers to the engine; the buttons only light while a finger is on them.
 */
final class TouchOverlay extends View {
    /** Per button (DmActivity's gameIds order): x, y in the safe area, radius by the short side. */
    private static final float[] BUTTONS = {
        0.88f, 0.72f, 0.11f,                         // attack
        0.70f, 0.84f, 0.065f, 0.72f, 0.60f, 0.065f,  // skills 1..4
        0.80f, 0.42f, 0.065f, 0.94f, 0.40f, 0.065f,
        0.62f, 0.92f, 0.05f,                         // portal
        0.36f, 0.92f, 0.045f, 0.42f, 0.92f, 0.045f,  // potions 1..4
        0.48f, 0.92f, 0.045f, 0.54f, 0.92f, 0.045f,
        0.06f, 0.10f, 0.05f,                         // menu
        0.94f, 0.10f, 0.05f,                         // map
        0.14f, 0.72f, 0.12f,                         // move
        0.80f, 0.22f, 0.05f,                         // swap
        0.16f, 0.10f, 0.05f,                         // difficulty
    };
    /**
     * Three floats per button, so 15 buttons; labels must have at least this many entries or
     * drawButton fails.
     */
    private static final int COUNT = BUTTONS.length / 3;
    private static final int IDLE = 0x66303030, PRESSED = 0xccffb300, RIM = 0xccffffff;

    private final String[] labels;
    private final String[] navLabels;
    private final boolean[] lit = new boolean[COUNT];
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int safeLeft, safeRight, safeBottom;
    private boolean inputOn;

    TouchOverlay(Activity a, String[] gameLabels, String[] navLabels) {
        super(a);
        labels = gameLabels;
        this.navLabels = navLabels;
        float dp = a.getResources().getDisplayMetrics().density;
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(2 * dp);
        rim.setColor(RIM);
        text.setColor(0xffffffff);
        text.setTextSize(12 * dp);
        text.setTextAlign(Paint.Align.CENTER);
    }

    /** Writes every button, idle and pressed, into dir: buttonN_idle.png, buttonN_pressed.png. */
    void dumpArt(File dir) throws IOException {
        // mkdirs returns false for a directory that already exists, so that case is checked before
        // failing.
        if (!dir.mkdirs() && !dir.isDirectory()) throw new IOException("cannot create " + dir);
        DisplayMetrics m = getResources().getDisplayMetrics();
        int side = Math.min(m.widthPixels, m.heightPixels);
        for (int i = 0; i < COUNT; i++) {
            float r = BUTTONS[i * 3 + 2] * side;
            // The stroke straddles the circle's edge, so the stroke width is added to fit the rim.
            // For a 1080-pixel short side and a 5.5-pixel stroke, the attack button has r = 118.8
            // and size = ceil(243.1) = 244.
            int size = (int) Math.ceil(2 * r + rim.getStrokeWidth());
            for (boolean pressed : new boolean[] {false, true}) {
                Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                drawButton(new Canvas(b), i, size / 2f, size / 2f, r, pressed);
                File f = new File(dir, "button" + i + (pressed ? "_pressed" : "_idle") + ".png");
                try (OutputStream out = new FileOutputStream(f)) {
                    if (!b.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        throw new IOException("cannot write " + f);
                    }
                }
            }
        }
    }

    void setSafeInsets(int left, int right, int bottom) {
        safeLeft = left;
        safeRight = right;
        safeBottom = bottom;
        invalidate();
    }

    void setInputEnabled(boolean on) {
        // Cancelling before inputOn changes means that turning input off still sends the engine
        // its count-0 release while inputOn is true.
        if (!on) cancelTouches();
        inputOn = on;
    }

    /** Lets go of every finger: the buttons go dark and the engine gets count 0. */
    void cancelTouches() {
        Arrays.fill(lit, false);
        invalidate();
        // Lights are cleared even when input is off; the engine is told only while input is on.
        if (inputOn) DmActivity.nativeTouch(0, new int[0], new float[0], new float[0]);
    }

    private float cx(int i) {
        // Width 2400 with a left inset of 100 puts the attack button at 100 + 0.88 × 2300 = 2124.
        return safeLeft + BUTTONS[i * 3] * (getWidth() - safeLeft - safeRight);
    }

    private float cy(int i) {
        // Only the bottom inset is taken off; y is measured from the view's top.
        return BUTTONS[i * 3 + 1] * (getHeight() - safeBottom);
    }

    private float radius(int i) {
        // Scales by the smaller of the full width and the height above the bottom inset, so a
        // 2400×1080 view gives the attack button a radius of 118.8.
        return BUTTONS[i * 3 + 2] * Math.min(getWidth(), getHeight() - safeBottom);
    }

    private void drawButton(Canvas c, int i, float x, float y, float r, boolean pressed) {
        fill.setColor(pressed ? PRESSED : IDLE);
        c.drawCircle(x, y, r, fill);
        c.drawCircle(x, y, r, rim);
        if (labels == null) return;
        // The ascent is negative, so this shift centres the text vertically on y.
        c.drawText(labels[i], x, y - (text.ascent() + text.descent()) / 2, text);
    }

    @Override
    protected void onDraw(Canvas c) {
        for (int i = 0; i < COUNT; i++) drawButton(c, i, cx(i), cy(i), radius(i), lit[i]);
        if (navLabels == null) return;
        float w = getWidth() - safeLeft - safeRight;
        for (int i = 0; i < navLabels.length; i++) {
            // Labels sit at 30%, 40%, 50%… of the safe width, at 8% of the view height.
            c.drawText(navLabels[i], safeLeft + w * (0.3f + 0.1f * i), getHeight() * 0.08f, text);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false leaves the gesture unconsumed, so this view gets no further events from
        // it.
        if (!inputOn) return false;
        int action = e.getActionMasked();
        // The lit set is rebuilt from the current fingers on every event.
        Arrays.fill(lit, false);
        // Both mean no finger remains, so the engine gets an empty pointer list.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            DmActivity.nativeTouch(0, new int[0], new float[0], new float[0]);
            invalidate();
            return true;
        }
        // A finger that lifts is left out.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1;
        // On POINTER_UP the lifting finger is still counted by getPointerCount. With three fingers
        // where the second lifts, skip is 1 and n is 2.
        int n = e.getPointerCount() - (skip >= 0 ? 1 : 0);
        int[] ids = new int[n];
        float[] xs = new float[n];
        float[] ys = new float[n];
        for (int i = 0, k = 0; i < e.getPointerCount(); i++) {
            if (i == skip) continue;
            ids[k] = e.getPointerId(i);
            xs[k] = e.getX(i);
            ys[k] = e.getY(i);
            for (int b = 0; b < COUNT; b++) {
                // The hit test is a distance check against the circle, so a finger inside
                // overlapping circles lights each of them.
                if (Math.hypot(xs[k] - cx(b), ys[k] - cy(b)) <= radius(b)) lit[b] = true;
            }
            k++;
        }
        DmActivity.nativeTouch(n, ids, xs, ys);
        invalidate();
        return true;
    }
}
