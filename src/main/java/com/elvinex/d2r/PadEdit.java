/*
 * Builds the pad editor's dialogs, a pick list and a label box, plus helpers that trim a label,
 * shrink text to a width and restore immersive mode. Both dialogs first resolve the Activity
 * behind the given Context, and do nothing when none is found or it is finishing or destroyed.
 * Results come back through callbacks: an index into the list, or a label where null means the
 * control's default. Every dialog is shown through show, so dismissing it hides the system bars
 * again.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.EditText;
import android.widget.Toast;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * The two dialogs the pad editor is made of: a list to pick a control and a field to type its
 * label into. Dismissing either puts the activity back into immersive mode.
 */
final class PadEdit {
  /** Longest label a control can carry. */
  static final int MAX_LABEL = 8;

  private PadEdit() {}

  /** A titled click list; an empty list answers with a toast instead. */
  static void addMenu(
      Context ctx, String title, String[] labels, String none, IntConsumer pick) {
    // A context with no live activity behind it drops the request silently.
    Activity act = activity(ctx);
    if (act == null) return;
    if (labels.length == 0) {
      Toast.makeText(act, none, Toast.LENGTH_SHORT).show();
      return;
    }
    // The callback gets the tapped row's index into labels; cancel calls nothing.
    show(
        act,
        new AlertDialog.Builder(act)
            .setTitle(title)
            .setItems(labels, (dlg, which) -> pick.accept(which))
            .setNegativeButton(cancelText(ctx), null)
            .create());
  }

  /** A rename box: blank or the default text clears the label, Reset clears. */
  static void rename(
      Context ctx,
      String title,
      String message,
      String current,
      String defLabel,
      String ok,
      String reset,
      String cancel,
      Consumer<String> done) {
    Activity act = activity(ctx);
    if (act == null) return;
    EditText in = new EditText(act);
    in.setSingleLine(true);
    in.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    // Typing stops at MAX_LABEL characters, so OK can never hand back a longer label.
    in.setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX_LABEL)});
    in.setHint(defLabel);
    in.setText(current != null ? current : "");
    // Puts the cursor after the existing text.
    in.setSelection(in.length());
    AlertDialog d =
        new AlertDialog.Builder(act)
            .setTitle(title)
            .setMessage(message)
            .setView(in)
            .setPositiveButton(
                ok,
                (dlg, w) -> {
                  // Example: default "A" and input " A " trims to "A", equal to the default, so
                  // done gets null rather than a copy of the default.
                  String t = in.getText().toString().trim();
                  done.accept(t.isEmpty() || t.equals(defLabel) ? null : t);
                })
            .setNeutralButton(reset, (dlg, w) -> done.accept(null))
            .setNegativeButton(cancel, null)
            .create();
    show(act, d);
  }

  /** Shrink {@code paint} until {@code text} fits {@code maxW} px; returns the size used. */
  static float fit(Paint paint, String text, float maxW) {
    // Only shrinks; a text that already fits keeps the paint's size.
    float size = paint.getTextSize();
    float w = paint.measureText(text);
    if (w > maxW && w > 0) {
      // Width is taken as proportional to size: 200 px at size 20 with maxW 150 gives 20 × 150 /
      // 200 = 15. The paint is changed in place.
      size *= maxW / w;
      paint.setTextSize(size);
    }
    return size;
  }

  /** A label folded to one line and cut to {@link #MAX_LABEL}, or null for empty/blank input. */
  static String clean(String text) {
    if (text == null) return null;
    // Line breaks and tabs become spaces before trimming, so "Fire\nBall" folds to "Fire Ball" and
    // is cut to "Fire Bal".
    text = text.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').trim();
    if (text.isEmpty()) return null;
    // The cut counts chars, as the length filter does.
    return text.length() > MAX_LABEL ? text.substring(0, MAX_LABEL) : text;
  }

  private static String cancelText(Context ctx) {
    return Ui.t(ctx, "Отмена", "Cancel");
  }

  private static Activity activity(Context ctx) {
    // Unwraps wrapper layers until an Activity turns up or the chain ends in a non-wrapper.
    while (ctx instanceof ContextWrapper && !(ctx instanceof Activity)) {
      ctx = ((ContextWrapper) ctx).getBaseContext();
    }
    Activity act = ctx instanceof Activity ? (Activity) ctx : null;
    // An activity that is going away gets no dialog.
    return act != null && !act.isFinishing() && !act.isDestroyed() ? act : null;
  }

  private static void show(Activity act, AlertDialog dialog) {
    // Set before show so every way of dismissing restores immersive mode.
    dialog.setOnDismissListener(dlg -> immersive(act));
    dialog.show();
  }

  static void immersive(Activity act) {
    // With no controller the bars are left as they are.
    WindowInsetsController controller = act.getWindow().getInsetsController();
    if (controller != null) {
      controller.hide(WindowInsets.Type.systemBars());
      // Hidden bars come back briefly on a swipe and hide again.
      controller.setSystemBarsBehavior(
          WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
  }
}
