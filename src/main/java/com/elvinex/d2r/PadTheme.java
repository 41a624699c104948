package com.elvinex.d2r;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** SKELETON: pad themes and skin packs (issue 10). */
final class PadTheme {
  static final String[] LAYOUT_NAMES = {"regular", "wide"};
  static final int[] DPAD_BITS = {0x2000, 0x4000, 0x8000, 0x1000};

  final Ctl[][] layouts = new Ctl[2][0];
  final Map<String, String> packs = new LinkedHashMap<>();

  static final class Ctl {
    String name, label;
    int kind, btn;
    float ax, x, y, w, h;
  }

  static final class Sprite {
    int ctl, state, dir;
    float u, v, w, h, ox, oy;
  }

  static final class Skin {
    final List<Sprite> sprites = new ArrayList<>();
    float alpha = 1f, dh = 1f, travel, scale = 1f;
    Bitmap atlas;
  }

  PadTheme(AssetManager assets) throws IOException {
    throw new IOException("no themes");
  }

  Skin skin(AssetManager assets, String pack, int layout) { return null; }

  int index(int layout, String name) { return -1; }
}
