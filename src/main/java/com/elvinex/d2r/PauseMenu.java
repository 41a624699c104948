package com.elvinex.d2r;

/** How the controller's face buttons are read in the port's menus. */
final class PauseMenu {
  /**
   * True: buttons by their letters (A confirms); false: by position, as on a Switch-style pad,
   * where confirm sits on the right (B). Written from the doom_graphics pref d3_pad_layout.
   */
  static volatile boolean byLetter;

  private PauseMenu() {}
}
