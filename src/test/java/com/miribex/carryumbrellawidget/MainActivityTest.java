/*
 * Tests the main screen from start to finish. Forecast rows are written straight into the database
 * for cell 60,127, then the activity is started, and the test checks the forecast list, the widget
 * refresh broadcasts it sends, the permission request the widget makes through it, and where its
 * two buttons lead.
 */
package com.miribex.carryumbrellawidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every row gets the same base date and time and cell 60,127; only the category, slot and
     * value vary.
     */
    static WeatherItem item(String category, String date, String time, float value) {
        WeatherItem item = new WeatherItem();
        item.setWeatherItem("20261212", "0500", category, date, time, 60, 127, value);
        return item;
    }

    /**
     * Counts the REFRESHWIDGET broadcasts sent so far, which is how the test sees refreshWidget
     * being called.
     */
    static int refreshes() {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            count += CarryUmbrellaWidget.REFRESHWIDGET.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void listsComingSlotsAsksForLocationAndOpensSettingsAndIntro() {
        CarryUmbrellaWidget.xPos = 60;
        CarryUmbrellaWidget.yPos = 127;
        // checkingDate sets mfcstDate and mfcstTime to the next slot, the same slot that
        // loadForecast will start from.
        CarryUmbrellaWidget.checkingDate();
        String date = CarryUmbrellaWidget.mfcstDate;
        String time = CarryUmbrellaWidget.mfcstTime;
        WeatherDBAdapter db = new WeatherDBAdapter(RuntimeEnvironment.getApplication());
        db.open();
        // The rows make three slots: the next slot (rainy, with an R06 row as well), a far later
        // clear slot, and a POP row for a slot before the next one.
        db.insertReplaceWeather(new WeatherItem[]{
                item("POP", date, time, 70), item("PTY", date, time, 1), item("SKY", date, time, 4),
                item("T3H", date, time, 12), item("R06", date, time, 5),
                item("POP", "99991231", "2100", 10), item("PTY", "99991231", "2100", 0),
                item("SKY", "99991231", "2100", 1), item("T3H", "99991231", "2100", -3),
                item("POP", "20000101", "0000", 90)});
        db.close();

        // Only INTERNET is granted, so the widget still lacks the location permission and asks for
        // it through this activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(activity, MainActivity.instance);
        ListView list = activity.findViewById(R.id.forecastList);
        // Two items, because the slot before the next one is left out by getFCSTPop, which returns
        // rows from the given slot on.
        assertEquals(2, list.getAdapter().getCount());

        Button rainy = list.getAdapter().getView(0, null, list).findViewById(R.id.btnImage);
        assertEquals(date.substring(6) + "일" + time.substring(0, 2) + "시\n70.0%\n12.0℃", rainy.getText().toString());
        assertEquals(Color.RED, rainy.getCurrentTextColor());
        // PTY 1 is above zero, so the image comes from PTY_IMAGES[1].
        assertEquals(R.drawable.weatherrainy, shadowOf(rainy.getBackground()).getCreatedFromResId());
        Button clear = list.getAdapter().getView(1, null, list).findViewById(R.id.btnImage);
        assertEquals("31일21시\n10.0%\n-3.0℃", clear.getText().toString());
        assertEquals(Color.parseColor("#3CB371"), clear.getCurrentTextColor());
        // PTY 0 falls back to the sky image, here SKY_IMAGES[1].
        assertEquals(R.drawable.weatherclear, shadowOf(clear.getBackground()).getCreatedFromResId());

        // The widget, refreshed on create, asks for the location permission through this screen.
        assertEquals(1, refreshes());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The widget asks for the coarse location permission, not the fine one granted in the
        // widget tests.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // A granted result sends a second refresh, so the widget can ask for the location again.
        assertEquals(2, refreshes());

        activity.findViewById(R.id.btnSettings).performClick();
        assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnIntro).performClick();
        assertEquals(IntroScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
