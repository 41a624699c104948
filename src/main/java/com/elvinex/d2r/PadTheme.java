package com.elvinex.d2r;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pad themes from the APK's assets (pad/themes.json): the two layouts' geometry for DoomPadView and
 * the skin packs for PadSkin. A pack's atlas is only read when {@link #skin} asks for it.
 */
final class PadTheme {
  /** Layout names as the JSON and the saved place keys use them; index 1 is the wide layout. */
  static final String[] LAYOUT_NAMES = {"regular", "wide"};
  /** A sprite's dir (up, right, down, left) → the d-pad bit DoomPadView sets. */
  static final int[] DPAD_BITS = {0x2000, 0x4000, 0x8000, 0x1000};

  final Ctl[][] layouts = new Ctl[2][0];
  /** Pack titles by key. */
  final Map<String, String> packs = new LinkedHashMap<>();
  private final JSONObject packDefs;

  /**
   * One control: kind 0/1 left/right stick, 3 d-pad, 4 gear, others buttons; btn the single-bit
   * button mask. Placed at ax × width + x × height, y × height; w and h in view heights.
   */
  static final class Ctl {
    String name, label;
    int kind, btn;
    float ax, x, y, w, h;
  }

  /**
   * A piece of the atlas: state 0 idle, 1 pressed, 2 knob, 3 the layer under the control; dir the
   * d-pad direction or -1. u, v, w, h in atlas pixels; ox, oy its top left from the control's
   * centre in sheet units.
   */
  static final class Sprite {
    int ctl, state, dir;
    float u, v, w, h, ox, oy;
  }

  /** A pack loaded for one layout: dh sheet units per view height, scale atlas pixels per unit. */
  static final class Skin {
    final List<Sprite> sprites = new ArrayList<>();
    float alpha = 1f, dh = 1f, travel, scale = 1f;
    Bitmap atlas;
  }

  PadTheme(AssetManager assets) throws IOException {
    try (InputStream in = assets.open("pad/themes.json")) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
      JSONObject o = new JSONObject(b.toString("UTF-8"));
      for (int l = 0; l < layouts.length; l++) {
        JSONArray a = o.getJSONObject("layouts").getJSONArray(LAYOUT_NAMES[l]);
        layouts[l] = new Ctl[a.length()];
        for (int i = 0; i < a.length(); i++) {
          JSONObject j = a.getJSONObject(i);
          Ctl c = new Ctl();
          c.name = j.getString("name");
          c.label = j.getString("label");
          c.kind = j.getInt("kind");
          c.btn = j.getInt("btn");
          c.ax = (float) j.getDouble("ax");
          c.x = (float) j.getDouble("x");
          c.y = (float) j.getDouble("y");
          c.w = (float) j.getDouble("w");
          c.h = (float) j.getDouble("h");
          layouts[l][i] = c;
        }
      }
      packDefs = o.getJSONObject("packs");
      for (Iterator<String> it = packDefs.keys(); it.hasNext(); ) {
        String k = it.next();
        packs.put(k, packDefs.getJSONObject(k).getString("title"));
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  /** The pack's sprites for the layout's controls and its atlas; null when it can't be loaded. */
  Skin skin(AssetManager assets, String pack, int layout) {
    JSONObject p = packDefs.optJSONObject(pack);
    if (p == null) return null;
    try (InputStream in = assets.open(p.getString("atlas"))) {
      Skin s = new Skin();
      s.atlas = BitmapFactory.decodeStream(in);
      if (s.atlas == null) return null;
      s.alpha = (float) p.getDouble("alpha");
      s.dh = (float) p.getDouble("dh");
      s.travel = (float) p.getDouble("travel");
      s.scale = (float) p.getDouble("scale");
      JSONArray a = p.getJSONArray("sprites");
      for (int i = 0; i < a.length(); i++) {
        JSONObject j = a.getJSONObject(i);
        Sprite sp = new Sprite();
        sp.ctl = index(layout, j.getString("ctl"));
        if (sp.ctl < 0) continue; // a control this layout doesn't have
        sp.state = j.getInt("state");
        sp.dir = j.optInt("dir", -1);
        sp.u = (float) j.getDouble("u");
        sp.v = (float) j.getDouble("v");
        sp.w = (float) j.getDouble("w");
        sp.h = (float) j.getDouble("h");
        sp.ox = (float) j.getDouble("ox");
        sp.oy = (float) j.getDouble("oy");
        s.sprites.add(sp);
      }
      return s;
    } catch (IOException | JSONException e) {
      return null;
    }
  }

  /** The control's index in the layout, or -1. */
  int index(int layout, String name) {
    for (int i = 0; i < layouts[layout].length; i++) {
      if (layouts[layout][i].name.equals(name)) return i;
    }
    return -1;
  }
}
