/*
 * The phone for the start command (README): main runs this Robolectric class through JUnitCore
 * (its name is not *Test, so surefire skips it). Like a person with a new phone, it starts the
 * forecast stand-in, opens the app from the launcher, allows its location request, places one
 * widget at the device location and prints what the widget shows, each notification posted and
 * the main screen's list. Settings: -Dlat, -Dlng, -Daddress, -Dforecast (the data file) and
 * -Dhttp.proxyPort (where the forecast stand-in listens).
 */
package com.miribex.carryumbrellawidget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the main looper until the widget's forecast fetch has ended and nothing is left to do. */
    static void settle() throws InterruptedException {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (CarryUmbrellaWidget.thread != null) {
                CarryUmbrellaWidget.thread.join();
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    static String imageName(ImageView image) {
        return image.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void run() throws Exception {
        ForecastServer server = new ForecastServer(Integer.getInteger("http.proxyPort"));
        server.load(Files.readAllLines(Paths.get(System.getProperty("forecast", "stubs/forecast.txt"))));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        ShadowFusedLocationProviderClient.setLocation(Double.parseDouble(System.getProperty("lat", "37.5665")),
                Double.parseDouble(System.getProperty("lng", "126.9780")));
        ShadowDeviceGeocoder.setAddress(System.getProperty("address", "서울특별시 중구 세종대로 110"));

        // The launcher opens the app; the widget asks for the location permission through it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            settle();
        }

        // The home screen places one widget.
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(manager).createWidget(CarryUmbrellaWidget.class, R.layout.carryumbrellawidget_layout);
        settle();

        View widget = shadowOf(manager).getViewFor(widgetId);
        System.out.println("== Widget ==");
        System.out.println("weatherImage: " + imageName((ImageView) widget.findViewById(R.id.weatherImage)));
        for (int id : new int[]{R.id.worktime, R.id.timeInfo, R.id.weatherInfo, R.id.locationInfo}) {
            TextView text = widget.findViewById(id);
            System.out.println(app.getResources().getResourceEntryName(id) + ": "
                    + text.getText().toString().replace("\n", " / ")
                    + String.format(" (#%06X)", 0xFFFFFF & text.getCurrentTextColor()));
        }
        System.out.println("== Notifications ==");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        // A tap on the weather image opens the main screen.
        widget.findViewById(R.id.weatherImage).performClick();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        settle();
        System.out.println("== Main screen ==");
        ListView list = main.findViewById(R.id.forecastList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Button slot = list.getAdapter().getView(i, null, list).findViewById(R.id.btnImage);
            System.out.println(slot.getText().toString().replace("\n", " ") + " ("
                    + slot.getResources().getResourceEntryName(shadowOf(slot.getBackground()).getCreatedFromResId()) + ")");
        }
        server.stop();
    }
}
