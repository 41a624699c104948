/*
 * Draws pad controls from a theme pack's sprite atlas when a pack other than classic is selected.
 * The constructor loads the themes from assets once and leaves theme null if that fails. select
 * picks a pack and layout and loads their Skin. The skin stays null for classic or a pack that
 * fails to load, and then every draw call returns false. Each control's layout box is measured in
 * view heights. It is fitted into the caller's rect to get a scale factor, and each sprite is
 * offset from the control's centre by that factor. packKeys and label build the pack picker's
 * entries.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Draws the pad's controls from a theme pack's sprite atlas, placed by {@link PadTheme}'s layout
 * geometry. With the classic pack nothing is drawn here.
 */
final class PadSkin {
  static final String CLASSIC = "classic";

  /**
   * skin is only set when this is non-null, so methods that check skin first may use theme.
   */
  final PadTheme theme; // null when the APK carries no themes

  private final Context ctx;
  private String pack = "";
  /**
   * -1 matches no layout index, so the first select always goes through.
   */
  private int layout = -1;
  private PadTheme.Skin skin; // null while classic or when the pack is missing
  private final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Rect src = new Rect();
  private final RectF dst = new RectF();

  PadSkin(Context context) {
    ctx = context;
    PadTheme loaded = null;
    try {
      loaded = new PadTheme(context.getAssets());
    } catch (Exception e) {
      Log.i("dm", "[front] no gamepad themes in the APK: " + e);
    }
    theme = loaded;
  }

  /** The layout a view that wide and tall uses: 1 for wide views, 0 otherwise. */
  static int layoutFor(float w, float h) {
    // Example: 1920x1000 is wide, since 1.9 × 1000 = 1900 ≤ 1920; 1600x900 is not, since 1710 >
    // 1600.
    return w >= DoomPadView.PHONE_ASPECT * h ? 1 : 0;
  }

  /** Chooses the pack and its layout; loads the skin only when either actually changes. */
  void select(String packName, int layoutIndex) {
    if (packName == null) packName = CLASSIC;
    // Same pack and layout keeps the loaded skin without touching assets.
    if (packName.equals(pack) && layoutIndex == layout) return;
    pack = packName;
    layout = layoutIndex;
    // Cleared first, so classic or a failed load leaves no stale skin behind.
    skin = null;
    if (theme != null && !CLASSIC.equals(packName)) {
      skin = theme.skin(ctx.getAssets(), packName, layoutIndex);
    }
    if (theme != null && !CLASSIC.equals(packName)) {
      // layoutIndex must be a valid index into LAYOUT_NAMES here.
      Log.i("dm", "[front] pad skin " + packName + " ("
          + PadTheme.LAYOUT_NAMES[layoutIndex] + "): "
          + (skin == null ? "missing, classic" : skin.sprites.size() + " sprites"));
    }
  }

  boolean on() {
    return skin != null;
  }

  String pack() {
    return pack;
  }

  /** The pack's own alpha; 1 when classic draws. */
  float packAlpha() {
    return skin == null ? 1f : skin.alpha;
  }

  /** Whether the current pack has this control in its layout. */
  boolean has(String name) {
    return skin != null && theme.index(layout, name) >= 0;
  }

  /**
   * Draws one control from its sprites, scaled to fit the control's rect ({@code hw}, {@code hh}
   * are its half sizes). Returns whether anything was drawn.
   */
  boolean draw(
      Canvas c, String name, float cx, float cy, float hw, float hh, boolean rectDown,
      int dirBits, float dx, float dy, float alpha, float viewHeight) {
    if (skin == null) return false;
    int ctl = theme.index(layout, name);
    if (ctl < 0) return false;
    PadTheme.Ctl def = theme.layouts[layout][ctl];

    // Sheet pixels to view pixels, fitted into the control's rect.
    float f = (viewHeight / skin.dh) * Math.min(hw * 2f / (def.w * viewHeight), hh * 2f / (def.h * viewHeight));
    // Controls of kind 0 or 1 only ever draw their state 0 sprites, besides the knob and the layer
    // under it.
    boolean socket = def.kind == 0 || def.kind == 1;
    boolean drew = false;
    // Clamped so the alpha handed to the paint stays within 0 to 255.
    alpha = Math.max(0f, Math.min(1f, alpha));

    // State 3 sprites first, under everything else.
    for (PadTheme.Sprite s : skin.sprites) {
      if (s.ctl != ctl || s.state != 3) continue;
      sprite(c, s, cx, cy, f, alpha);
      drew = true;
    }

    for (PadTheme.Sprite s : skin.sprites) {
      if (s.ctl != ctl) continue;
      if (s.state == 3) continue; // drawn above
      if (s.state == 2) { // the knob: follows the deflection
        // Example: travel 40, dx 0.5 and f 2 move the knob 40 px right of the centre.
        sprite(c, s, cx + skin.travel * dx * f, cy + skin.travel * dy * f, f, alpha);
        drew = true;
        continue;
      }
      // For kind 3, each sprite's dir selects its bit in dirBits; sprites with a negative dir
      // always count as off. Every other kind follows rectDown.
      boolean on = def.kind == 3
          ? (s.dir >= 0 && (dirBits & PadTheme.DPAD_BITS[s.dir]) != 0)
          : rectDown && !socket; // sticks never show a pressed state
      // A sprite is drawn only when its state is 0 while off or 1 while on; other states are
      // skipped.
      if (s.state != (on ? 1 : 0)) continue;
      sprite(c, s, cx, cy, f, alpha);
      drew = true;
    }
    return drew;
  }

  /** Draws one D-pad arrow centred on ({@code cx}, {@code cy}); returns whether it was drawn. */
  boolean drawDpadPart(
      Canvas c, int dir, float cx, float cy, float size, boolean pressed, float alpha,
      float viewHeight) {
    if (skin == null) return false;
    int ctl = theme.index(layout, "dpad");
    if (ctl < 0) return false;
    PadTheme.Ctl def = theme.layouts[layout][ctl];
    // Same fitting as draw, with a square box of half size size.
    float f = (viewHeight / skin.dh) * Math.min(size * 2f / (def.w * viewHeight), size * 2f / (def.h * viewHeight));
    PadTheme.Sprite idle = null, down = null;
    for (PadTheme.Sprite s : skin.sprites) {
      if (s.ctl != ctl || s.dir != dir) continue;
      // With several matches the last one in the list wins; when not pressed, idle and down end up
      // the same sprite.
      if (s.state == 0) idle = s;
      if (s.state == (pressed ? 1 : 0)) down = s;
    }
    // A pressed arrow with no pressed sprite falls back to its idle one.
    if (down == null) down = idle;
    if (down == null) return false;
    // Centre on the middle of the idle sprite (or the drawn one when there is no idle sprite).
    PadTheme.Sprite at = idle != null ? idle : down;
    // The sprite's centre in sheet units from the control centre; subtracting it below puts that
    // centre on (cx, cy), and the pressed sprite shares the idle sprite's anchor so the two line
    // up.
    float ox = at.ox + at.w / skin.scale / 2f, oy = at.oy + at.h / skin.scale / 2f;
    sprite(c, down, cx - ox * f, cy - oy * f, f, Math.max(0f, Math.min(1f, alpha)));
    return true;
  }

  private void sprite(
      Canvas c, PadTheme.Sprite s, float centerX, float centerY, float f, float alpha) {
    // Atlas coordinates are truncated to whole pixels for the source rect.
    src.set((int) s.u, (int) s.v, (int) (s.u + s.w), (int) (s.v + s.h));
    // The sheet's scale turns atlas pixels into sprite units before the factor above applies.
    float left = centerX + s.ox * f, top = centerY + s.oy * f;
    dst.set(left, top, left + s.w / skin.scale * f, top + s.h / skin.scale * f);
    // Maps the 0 to 1 alpha onto the paint's 0 to 255 range.
    bmp.setAlpha(Math.round(255f * alpha));
    c.drawBitmap(skin.atlas, src, dst, bmp);
  }

  /** Classic first, then packs by their titles. */
  static List<String> packKeys(Context ctx, Map<String, String> packs) {
    List<String> keys = new ArrayList<>(packs.keySet());
    // Titles are compared case-insensitively, so the order does not depend on capitals.
    Collections.sort(keys, (a, b) -> packs.get(a).compareToIgnoreCase(packs.get(b)));
    // Inserted after sorting, so classic always comes first whatever the titles.
    keys.add(0, CLASSIC);
    return keys;
  }

  static String label(Context ctx, Map<String, String> packs, String key) {
    if (CLASSIC.equals(key)) {
      return Ui.t(ctx, "Классический (без скина)", "Classic (no skin)");
    }
    String n = packs.get(key);
    // A pack with no title is shown by its key.
    return n != null ? n : key;
  }
}
