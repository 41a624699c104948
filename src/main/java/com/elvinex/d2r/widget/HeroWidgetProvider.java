package com.elvinex.d2r.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.elvinex.d2r.DmActivity;
import com.elvinex.d2r.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home-screen widget: the player's last hero from files/dm/hero.json, the file the engine
 * keeps for it ({@code name}, {@code class}, {@code level}); without it, the app's name and a line
 * asking to start the game. A tap opens the game.
 */
public class HeroWidgetProvider extends AppWidgetProvider {
  @Override
  public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
    String title = c.getString(R.string.app_name);
    String detail = c.getString(R.string.widget_start);
    try {
      File f = new File(c.getFilesDir(), "dm/hero.json");
      JSONObject hero = new JSONObject(new String(Files.readAllBytes(f.toPath()),
          StandardCharsets.UTF_8));
      detail = c.getString(R.string.widget_level, hero.getInt("level"), hero.getString("class"));
      title = hero.getString("name");
    } catch (IOException | JSONException e) {
      // No hero yet (or none it can read): the start line.
    }
    RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.hero_widget);
    v.setTextViewText(R.id.hero_title, title);
    v.setTextViewText(R.id.hero_detail, detail);
    v.setOnClickPendingIntent(R.id.hero_widget, PendingIntent.getActivity(c, 0,
        new Intent(c, DmActivity.class), PendingIntent.FLAG_IMMUTABLE));
    m.updateAppWidget(ids, v);
  }

  /** Refreshes every placed widget (none placed: nothing to do). */
  public static void requestUpdate(Context c) {
    AppWidgetManager m = AppWidgetManager.getInstance(c);
    int[] ids = m.getAppWidgetIds(new ComponentName(c, HeroWidgetProvider.class));
    if (ids.length > 0) new HeroWidgetProvider().onUpdate(c, m, ids);
  }
}
