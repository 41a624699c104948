package org.lorvolin.port135557;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

/**
 * Usage minimal :
 *   Entry.show(activity)
 *
 * Une erreur d'exécution pendant la vérification de mise à jour est
 * journalisée et ignorée.
 */
public final class Entry {
    public static void show(Activity activity) {
        // The catch covers RuntimeException only; any Error thrown from s.g still reaches the
        // caller.
        try {
            s.g(activity);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135557", "Update check unavailable", e);
        }
    }
}
