package com.elvinex.d2r;

import android.view.View;

import java.io.File;

/** SKELETON: Vulkan driver packages (issue 6). */
final class VkDrivers {
  private final GearHost host;

  VkDrivers(GearHost host) {
    this.host = host;
  }

  void prepare() {}

  void extractBundled(File dir) {}

  void choose() {}

  String[] packages() { return new String[0]; }

  String problem(String name) { return null; }

  String label(String name) { return name; }

  String reasonText(String why) { return why; }

  String[] status() { return null; }

  void gameStarted(View v, Runnable then) { then.run(); }

  boolean graphicsFailed() { return false; }

  String gpuDefault() { return ""; }

  static String hardwareSummary() { return DmActivity.hardwareSummary(); }

  static String[] readOrigin(File dir) { return null; }

  static void writeOrigin(File dir, String kind, String path) {}
}
