/*
 * Stand-in for the home screen's part of AppWidgetManager: Robolectric's ShadowAppWidgetManager
 * lacks updateAppWidget(ComponentName, RemoteViews), the overload the widget uses, so this shadow
 * applies such updates to every widget id of that provider.
 */
package com.miribex.carryumbrellawidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowProviderAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
