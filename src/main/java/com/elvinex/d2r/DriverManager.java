package com.elvinex.d2r;

import android.content.Intent;

/** SKELETON: the driver manager dialog (issue 6). */
final class DriverManager {
  DriverManager(VkDrivers drivers, Runnable refresh) {}

  void show() {}

  static void picked(GearHost host, Intent data) {}
}
