/*
 * Checks what the hero home-screen widget shows once the game goes to the background.
 * backgroundWith places a widget through Robolectric's AppWidgetManager shadow, starts the app and
 * writes files/dm/hero.json. It then pauses and stops the activity and returns the widget's view.
 * text reads a TextView from that view.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elvinex.d2r.widget.HeroWidgetProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class HeroWidgetTest {
  @Test
  public void goingToTheBackgroundShowsTheHeroTheEngineKept() throws Exception {
    View w = backgroundWith("{\"name\":\"Mira\",\"class\":\"sorceress\",\"level\":12}");
    assertEquals("Mira", text(w, R.id.hero_title));
    // The detail line puts the level first, then the class.
    assertEquals("level 12 sorceress", text(w, R.id.hero_detail));
  }

  @Test
  public void anUnreadableHeroFileShowsTheStartLine() throws Exception {
    // JSON cut off mid-object: the title falls back to the app name and the detail to the
    // widget_start string.
    View w = backgroundWith("{\"name\":");
    Context c = RuntimeEnvironment.getApplication();
    assertEquals(c.getString(R.string.app_name), text(w, R.id.hero_title));
    assertEquals(c.getString(R.string.widget_start), text(w, R.id.hero_detail));
  }

  /** Places the widget, writes hero.json as the engine would, sends the game to the background. */
  private static View backgroundWith(String json) throws Exception {
    Context c = RuntimeEnvironment.getApplication();
    ShadowAppWidgetManager m = shadowOf(AppWidgetManager.getInstance(c));
    // The widget exists before the app starts, so the update on stop has a target.
    int id = m.createWidget(HeroWidgetProvider.class, R.layout.hero_widget);
    ActivityController<DmActivity> a = StartApp.start();
    File dm = new File(c.getFilesDir(), "dm");
    dm.mkdirs();
    // Written after the start and before the stop, so the file the widget shows is the one present
    // at the stop.
    Files.write(new File(dm, "hero.json").toPath(), json.getBytes("UTF-8"));
    a.pause().stop();
    // The view as the widget shows it after the stop.
    return m.getViewFor(id);
  }

  private static String text(View w, int id) {
    return ((TextView) w.findViewById(id)).getText().toString();
  }
}
