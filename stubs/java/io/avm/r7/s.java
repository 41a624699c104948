/*
 * Stand-in for an outside update-check library that cannot be had here. Only the one member the
 * port's Entry calls; it checks nothing and shows nothing.
 */
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
  private s() {}

  public static void g(Activity activity) {
    Log.i("AV-PORT-135557", "update check: stand-in, nothing checked");
  }
}
