/*
 * Integration tests that drive the widget the way the system would: they place it, send update,
 * refresh, resize and disable broadcasts, and move the device. The forecast answers come from a
 * local ForecastServer reached through the test's proxy port, and location and address come from
 * the two location shadows. The widget keeps its state in static fields, so each test first clears
 * them. Assertions then read the widget's RemoteViews, shared preferences, posted notifications
 * and toasts. The last two tests call the grid and base-time conversions directly, the first one
 * through reflection.
 */
package com.miribex.carryumbrellawidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CarryUmbrellaWidgetTest {
    static final String SEOUL = "서울특별시 중구 세종대로 110";
    // Seoul's slots: rainy as first fetched, clear in a later answer
    static final String[] RAINY = {"POP 70", "PTY 1", "R06 5", "SKY 4", "T3H 12"};
    static final String[] CLEAR = {"POP 20", "PTY 0", "R06 0", "SKY 1", "T3H 12"};
    Application app;
    /**
     * Replaced for each test in setUp and stopped in tearDown, so a test can switch its answer
     * with load or make it unreachable with stop.
     */
    ForecastServer server;
    AppWidgetManager manager;

    /** Forecast rows for a cell: the same values at every slot of the next days. */
    static List<String> rows(String cell, String... values) {
        List<String> rows = new ArrayList<>();
        // Slots run at offsets 4, 7, …, 64, which is 21 slots, and each one repeats every value,
        // so five values give 105 rows and eleven give 231.
        for (int hours = 4; hours <= 64; hours += 3) {
            for (String value : values) {
                rows.add(cell + " " + hours + " " + value);
            }
        }
        return rows;
    }

    @Before
    public void setUp() throws Exception {
        // Static fields of the widget are reset here so that no view, handler, thread, cell or
        // timer is left over from another test.
        CarryUmbrellaWidget.views = null;
        CarryUmbrellaWidget.mContext = null;
        CarryUmbrellaWidget.dbAdapter = null;
        CarryUmbrellaWidget.mHandler = null;
        CarryUmbrellaWidget.thread = null;
        CarryUmbrellaWidget.xPos = CarryUmbrellaWidget.yPos = 0;
        CarryUmbrellaWidget.workTime = 0L;
        CarryUmbrellaWidget.alarmSet = 0L;
        // termTime is private, so it can only be zeroed through reflection.
        Field termTime = CarryUmbrellaWidget.class.getDeclaredField("termTime");
        termTime.setAccessible(true);
        termTime.set(null, 0L);
        MainActivity.instance = null;
        ShadowFusedLocationProviderClient.reset();
        ShadowDeviceGeocoder.reset();

        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        // The server listens on the port named by the http.proxyPort system property, so the
        // widget's requests reach it without changing the forecast URL.
        server = new ForecastServer(Integer.getInteger("http.proxyPort"));
        server.load(rows("60 127", RAINY));
        // This point converts to grid cell 60,127 (see locConvertGivesTheForecastGridCell), which
        // matches the rows loaded above.
        ShadowFusedLocationProviderClient.setLocation(37.5665, 126.9780);
        ShadowDeviceGeocoder.setAddress(SEOUL);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    View place() throws InterruptedException {
        // Permissions are granted before the widget is created; placingWithoutPermission… shows
        // what happens when they are not.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET);
        int id = shadowOf(manager).createWidget(CarryUmbrellaWidget.class, R.layout.carryumbrellawidget_layout);
        Phone.settle();
        return shadowOf(manager).getViewFor(id);
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** A periodic update, as the home screen sends it; with stale set, after three hours. */
    void update(boolean stale) throws InterruptedException {
        sendUpdate(stale);
        Phone.settle();
    }

    /** Dates the last fetch just over three hours back. */
    void makeStale() {
        // 10800001 ms is three hours plus one millisecond, so the next update counts the cached
        // forecast as expired and fetches again.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(Preferences.PREF_WORKTIME_SET, System.currentTimeMillis() - 10800001L).commit();
    }

    void sendUpdate(boolean stale) {
        if (stale) {
            makeStale();
        }
        // The id list is read back from the manager, so the update reaches every placed widget, as
        // a home screen's update would.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, CarryUmbrellaWidget.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(
                new ComponentName(app, CarryUmbrellaWidget.class)));
        app.sendBroadcast(intent);
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void placingTheWidgetShowsTheFetchedNextSlot() throws Exception {
        View widget = place();

        String hour = CarryUmbrellaWidget.mfcstTime.substring(0, 2);
        // The image changes with the slot's hour: for example, mfcstTime "0300" gives 300, which
        // is below 700, so the night rain image is expected.
        boolean night = Integer.parseInt(CarryUmbrellaWidget.mfcstTime) > 2000 || Integer.parseInt(CarryUmbrellaWidget.mfcstTime) < 700;
        long fetched = PreferenceManager.getDefaultSharedPreferences(app).getLong(Preferences.PREF_WORKTIME_SET, 0);
        // A real fetch has just stored its time, so the stored value must be less than a minute
        // old.
        assertTrue(System.currentTimeMillis() - fetched < 60000);
        assertEquals(hour + "시", text(widget, R.id.timeInfo));
        assertEquals("비(70.0%)\n흐림 기온12.0 ℃\n예상강수량: 1~4mm\n예보수집" + CarryUmbrellaWidget.convertTime(fetched),
                text(widget, R.id.weatherInfo));
        assertEquals(Color.parseColor("#DC143C"), ((TextView) widget.findViewById(R.id.weatherInfo)).getCurrentTextColor());
        assertEquals(SEOUL + " [60,127]", text(widget, R.id.locationInfo));
        assertEquals(night ? R.drawable.weatherrainy_nite : R.drawable.weatherrainy,
                shadowOf(((ImageView) widget.findViewById(R.id.weatherImage)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, widget.findViewById(R.id.progLayer).getVisibility());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) widget.findViewById(R.id.widgetLayout).getBackground()).getColor());

        widget.findViewById(R.id.weatherImage).performClick();
        // Tapping the weather image opens the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCellWithNoForecastShowsTheNoDataImageAndText() throws Exception {
        // This point converts to cell 53,38, for which the server has no rows, so the fetch brings
        // back nothing for this cell.
        ShadowFusedLocationProviderClient.setLocation(33.4996, 126.5312);
        View widget = place();

        assertTrue(text(widget, R.id.locationInfo).endsWith(" [53,38]"));
        // With no forecast, the collection time is shown as 00:00:00 instead of a clock time.
        assertEquals(app.getString(R.string.noinfowidget) + "\n예보수집00:00:00", text(widget, R.id.weatherInfo));
        assertEquals(R.drawable.nodata,
                shadowOf(((ImageView) widget.findViewById(R.id.weatherImage)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void placingWithoutPermissionBeforeTheAppWasOpenedLeavesTheAskingToTheApp() throws Exception {
        // Nothing is granted and no MainActivity exists, so the widget has no screen through which
        // to ask for permission.
        int id = shadowOf(manager).createWidget(CarryUmbrellaWidget.class, R.layout.carryumbrellawidget_layout);
        Phone.settle();

        assertEquals("", text(shadowOf(manager).getViewFor(id), R.id.locationInfo));
        // No fetch thread is started.
        assertNull(CarryUmbrellaWidget.thread);
    }

    @Test
    public void aNewLocationShowsItsAddressAndFetchesForTheChangedCell() throws Exception {
        View widget = place();
        // The server now answers for both cells, so the fetch that follows the move finds rows for
        // 98,76.
        List<String> rows = rows("60 127", RAINY);
        rows.addAll(rows("98 76", "POP 10", "PTY 0", "R06 0", "SKY 1", "T3H 15"));
        server.load(rows);

        ShadowDeviceGeocoder.setAddress("부산광역시 연제구 중앙대로 1001");
        ShadowFusedLocationProviderClient.setLocation(35.1796, 129.0756);
        Phone.settle();

        assertEquals("부산광역시 연제구 중앙대로 1001 [98,76]", text(widget, R.id.locationInfo));
        assertTrue(text(widget, R.id.weatherInfo).startsWith("비(10.0%)\n맑음 기온15.0 ℃\n"));
    }

    @Test
    public void refreshTapWaitsFiveMinutesAfterTheLastFetch() throws Exception {
        View widget = place();
        ParsingThread first = CarryUmbrellaWidget.thread;
        server.load(rows("60 127", CLEAR));

        // A tap right after the fetch is refused, and a toast shows the seconds left: 290 to 300,
        // depending on how long the test has taken so far.
        widget.findViewById(R.id.worktime).performClick();
        Phone.settle();
        assertTrue(ShadowToast.getTextOfLatestToast().matches(app.getString(R.string.app_name) + " : (29\\d|300)초 후에 갱신가능합니다."));
        assertSame(first, CarryUmbrellaWidget.thread);

        // Moving the last fetch five minutes back lets the next tap start a new thread, and that
        // thread picks up the CLEAR rows.
        CarryUmbrellaWidget.workTime -= 300000L;
        widget.findViewById(R.id.worktime).performClick();
        Phone.settle();
        assertNotSame(first, CarryUmbrellaWidget.thread);
        assertTrue(text(widget, R.id.weatherInfo).startsWith("비(20.0%)\n맑음"));
    }

    @Test
    public void laterUpdatesRedrawFromTheCacheForThreeHoursThenFetch() throws Exception {
        View widget = place();
        server.load(rows("60 127", CLEAR));

        // A fresh cache is redrawn, so the RAINY values stay even though the server now serves
        // CLEAR.
        update(false);
        assertTrue(text(widget, R.id.weatherInfo).startsWith("비(70.0%)\n흐림"));
        // Once the cache is three hours old, the update fetches and shows the CLEAR values.
        update(true);
        assertTrue(text(widget, R.id.weatherInfo).startsWith("비(20.0%)\n맑음"));
    }

    @Test
    public void theMotorolaHomesResizeBroadcastRedrawsTheWidget() throws Exception {
        View widget = place();
        server.load(rows("60 127", CLEAR));
        // The cache is made stale first, so the broadcast's redraw can only show CLEAR if it also
        // fetches.
        makeStale();

        app.sendBroadcast(new Intent("com.motorola.blur.home.ACTION_SET_WIDGET_SIZE").putExtra("spanX", 4).putExtra("spanY", 1));
        Phone.settle();
        assertTrue(text(widget, R.id.weatherInfo).startsWith("비(20.0%)\n맑음"));
    }

    @Test
    public void aFailedFetchRedrawsFromTheCacheAndClearsTheFetchTime() throws Exception {
        View widget = place();
        // Eleven values over 21 slots give 231 rows, which is the numOfRows asked for below.
        List<String> tooMany = rows("60 127", "POP 20", "PTY 0", "R06 0", "SKY 1", "T3H 12", "S06 0", "TMN 1", "TMX 9", "UUU 0", "VVV 0", "WWW 0");
        // Four cases, each expected to fail: a single slot with no R06 row, a non-numeric R06
        // value, an answer that is too long, and a stopped server (null).
        List<List<String>> failures = Arrays.asList(
                Arrays.asList("60 127 4 POP 20", "60 127 4 PTY 0", "60 127 4 SKY 1", "60 127 4 T3H 12"),
                rows("60 127", "POP 20", "PTY 0", "R06 x", "SKY 1", "T3H 12"),
                tooMany, null);
        for (List<String> failure : failures) {
            if (failure == null) {
                server.stop();
            } else {
                server.load(failure);
            }
            if (failure == tooMany) {
                // The widget asks for 224 rows at most; a longer answer overflows the parser's items.
                new ParsingThread(CarryUmbrellaWidget.URL + CarryUmbrellaWidget.checkingDate() + "&nx=60&ny=127&numOfRows=231",
                        app, CarryUmbrellaWidget.mHandler, "").run();
                Phone.settle();
            } else {
                update(true);
            }
            // After every failure, the widget still shows the cached RAINY forecast with no
            // collection time.
            assertEquals("비(70.0%)\n흐림 기온12.0 ℃\n예상강수량: 1~4mm\n예보수집00:00:00", text(widget, R.id.weatherInfo));
            // The stored fetch time is set to 0 rather than removed, since the default of -1 would
            // otherwise come back.
            assertEquals(0L, PreferenceManager.getDefaultSharedPreferences(app).getLong(Preferences.PREF_WORKTIME_SET, -1));
        }
    }

    @Test
    public void badWeatherNotifiesNoMoreOftenThanTheAlarmFrequency() throws Exception {
        place();
        String hour = CarryUmbrellaWidget.mfcstTime.substring(0, 2);
        // The first fetch's 70% rain slot posts exactly one notification.
        assertEquals(1, notifications().size());
        assertEquals(app.getString(R.string.app_name), notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(hour + "시에 비 올 확률(70.0%) 입니다.", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        server.load(rows("60 127", "POP 0", "PTY 0", "R06 0", "SKY 1", "T3H 31"));
        // This answer is dry but hot, yet the text stays the rain one because the default alarm
        // frequency of one hour has not passed.
        update(true);
        assertEquals(hour + "시에 비 올 확률(70.0%) 입니다.", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        // 3600001 ms is one hour plus one millisecond, so the next check is allowed to notify
        // again.
        CarryUmbrellaWidget.alarmSet -= 3600001L;
        update(true);
        // The 31℃ forecast is above the default maximum of 30℃ (see PreferencesTest), so a
        // temperature warning replaces the rain text.
        assertEquals(hour + "시 기온 주의하세요 : 31.0℃ 예상됩니다", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void testAlarmPostsTheFixedRainNotification() throws Exception {
        // testAlarm posts its fixed text without looking at the value or the flag passed to it.
        CarryUmbrellaWidget.testAlarm(app, "비", 0f, false);

        Notification notification = notifications().get(0);
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("시에 비 올 확률", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void disablingTheLastWidgetInterruptsARunningFetch() throws Exception {
        place();
        server.stop();
        // A socket that listens on the proxy port but never answers keeps the fetch thread
        // blocked, so it is still running when the widget is disabled.
        try (ServerSocket silent = new ServerSocket(Integer.getInteger("http.proxyPort"))) {
            sendUpdate(true);
            // Only the main looper is idled, not Phone.settle, so the blocked thread is not waited
            // on.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(CarryUmbrellaWidget.thread.isAlive());

            // The last widget is deleted and then the provider is disabled, in the order the
            // system sends these broadcasts.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, CarryUmbrellaWidget.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, CarryUmbrellaWidget.class));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(CarryUmbrellaWidget.thread.isInterrupted());
        }
        // Once the socket is closed by try-with-resources, the interrupted thread can end before
        // the next test starts.
        Phone.settle();
    }

    @Test
    public void theWidgetKeepsOneLocationCallbackUntilItIsDisabled() throws Exception {
        place();
        update(false);
        // The shadow's callbacks map is private, so it is read through reflection; a size of 1
        // after a second update means the update did not register another callback.
        Field callbacks = ShadowFusedLocationProviderClient.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        assertEquals(1, ((Map<?, ?>) callbacks.get(null)).size());

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, CarryUmbrellaWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowFusedLocationProviderClient.setLocation(35.1796, 129.0756);
        Phone.settle();
        // After the widget is disabled, a move to the 98,76 point no longer changes the cell,
        // which stays at 60.
        assertEquals(60, CarryUmbrellaWidget.xPos);
    }

    @Test
    public void locConvertGivesTheForecastGridCell() throws Exception {
        // locConvert is private and stores its result in xPos and yPos instead of returning it.
        Method locConvert = CarryUmbrellaWidget.class.getDeclaredMethod("locConvert", double.class, double.class);
        locConvert.setAccessible(true);
        // Each row is latitude, longitude, expected x, expected y.
        double[][] points = {{37.5665, 126.9780, 60, 127}, {35.1796, 129.0756, 98, 76}, {33.4996, 126.5312, 53, 38},
                {37.4563, 126.7052, 55, 124}, {38.0, 126.0, 43, 136}};
        for (double[] point : points) {
            locConvert.invoke(null, point[0], point[1]);
            assertEquals((int) point[2], CarryUmbrellaWidget.xPos);
            assertEquals((int) point[3], CarryUmbrellaWidget.yPos);
        }
    }

    @Test
    public void checkingDateGivesTheBaseAndSlotForEveryHour() {
        // The expected base time for each local hour 0 to 23; hours 0 and 1 still use the previous
        // day's 2300 base.
        String[] base = "2300 2300 0200 0200 0200 0500 0500 0500 0800 0800 0800 1100 1100 1100 1400 1400 1400 1700 1700 1700 2000 2000 2000 2300".split(" ");
        // The expected forecast slot for each local hour; hours 20 to 22 move to the next day's
        // 0000 slot, and hour 23 to its 0300 slot.
        String[] slot = "0300 0300 0600 0600 0600 0900 0900 0900 1200 1200 1200 1500 1500 1500 1800 1800 1800 2100 2100 2100 0000 0000 0000 0300".split(" ");
        DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyyMMdd");
        TimeZone saved = TimeZone.getDefault();
        try {
            for (int hour = 0; hour < 24; hour++) {
                // The zone offset, in the range -12..11, makes the local hour equal to hour: for
                // example, with UTC hour 15 and hour 3, floorMod(3 - 15 + 12, 24) - 12 = -12, and
                // 15 - 12 = 3.
                int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
                TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
                LocalDate today = LocalDate.now(ZoneOffset.ofHours(offset));
                String query = CarryUmbrellaWidget.checkingDate();

                // In hours 0 and 1 the base date is yesterday, matching the 2300 base above.
                assertEquals("&base_date=" + (hour < 2 ? today.minusDays(1) : today).format(day) + "&base_time=" + base[hour], query);
                assertEquals(slot[hour], CarryUmbrellaWidget.mfcstTime);
                // From hour 20 on, the slot falls on the next day.
                assertEquals((hour >= 20 ? today.plusDays(1) : today).format(day), CarryUmbrellaWidget.mfcstDate);
            }
        } finally {
            // The default zone is process-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(saved);
        }
    }
}
