package com.elvinex.d2r.widget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

/** SKELETON: the home-screen widget (issue 12). */
public class HeroWidgetProvider extends AppWidgetProvider {
  public static void requestUpdate(Context c) {}
}
