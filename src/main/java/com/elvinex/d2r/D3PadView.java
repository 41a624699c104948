package com.elvinex.d2r;

import android.content.Context;

/** SKELETON: the D3 edition's on-screen pad (issue 4). */
final class D3PadView extends DoomPadView {
  D3PadView(Context c) {
    super(c, PRESET_SWITCH, PadSkin.CLASSIC);
  }

  void startEdit() {
    startEdit(null);
  }

  void setHostResumed(boolean on) {
  }
}
