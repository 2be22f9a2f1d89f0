/*
 * Runs a home-screen weather widget. It turns the device's location into a forecast grid cell,
 * fetches the forecast for that cell on a background thread, caches the rows in a database, draws
 * one forecast slot and posts rain, snow or temperature notifications. Broadcasts enter through
 * onReceive and end in onUpdate, which registers a location callback and then either starts a
 * fetch with requestWeather or reads the cache with analyzeWeather. The fetch reports back to
 * SendMsgHandler, which stores the rows and calls analyzeWeather; a location fix whose grid cell
 * changed clears the fetch time and broadcasts a new update. All paths share static state (the
 * context, one RemoteViews, the grid cell, the forecast slot, and the fetch and draw times) plus
 * preference keys, and checkingDate must run before each fetch or cache read because it sets the
 * slot they use.
 */
package com.miribex.carryumbrellawidget;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Android creates a new receiver object for each broadcast, so everything the update, location,
 * parsing and alarm paths share is kept in static fields; instance fields do not carry over from
 * one broadcast to the next.
 */
public class CarryUmbrellaWidget extends AppWidgetProvider {

    final String TAG = "Widget";
    final long ONE_HOUR_MIL = 3600000L;
    /**
     * Minimum age of the last fetch, 3 × 3,600,000 ms, before onUpdate asks the server again
     * instead of reading the cached rows.
     */
    final long THREE_HOUR_MIL = 10800000L;
    // 갱신 버튼
    public static final String FORCEREFRESH = "carryumbrellawidget.miribex.com.FORCEREFRESH";
    // 위치 정보 갱신 요청
    public static final String REFRESHWIDGET = "carryumbrellawidget.miribex.com.REFRESHWIDGET";
    // 서버 호출 -> 실제 값을 파싱할 URL (&base_date, &base_time, &nx, &ny가 필요함)
    static String URL;
    // 한 페이지에 조회할 결과 수
    static final String numOfRows = "&numOfRows=224";

    /**
     * Most recently started parse job; onDisabled interrupts it if it is still running.
     */
    static ParsingThread thread;
    /**
     * Opened once per process by initWidget and shared by the handler, which writes fetched rows,
     * and by analyzeWeather, which reads them.
     */
    public static WeatherDBAdapter dbAdapter;
    /**
     * Forecast slot set by checkingDate, as yyyyMMdd in mfcstDate and HHmm in mfcstTime.
     * analyzeWeather queries by it, the handler deletes by it, and the alarm text takes its hour
     * from the first two characters of mfcstTime.
     */
    static String mfcstDate = "";
    static String mfcstTime = "";
    /**
     * Last batch handed over by the parse thread; it is kept after being written to the database.
     */
    static WeatherItem[] mWeatherItems;
    static boolean isUpdated;

    // 퍼미션 관련
    static final int MY_PERMISSION_FOR_ACCESS_FINE_LOCATION = 1;
    static final int MY_PERMISSION_FOR_ACCESS_INTERNET = 2;
    static final int MY_PERMISSION_FOR_ACCESS_COARSE_LOCATION = 3;
    static final int MY_PERMISSION_FOR_ACCESS_NETWORK_STATE = 4;

    /**
     * Wall-clock millis at which the last fetch was started, mirrored in PREF_WORKTIME_SET. A
     * value of 0 means never fetched or a forced refetch, and onUpdate rereads it from preferences
     * before deciding.
     */
    static Long workTime = 0L;
    // 위젯이 실행된 최대 1분 동안 끄고 다시 켜도 데이터를 다시 조회하지 않음
    private static Long termTime = 0L;

    // 파싱 스레드의 결과를 받을 핸들러
    static SendMsgHandler mHandler;
    /**
     * Last context seen by any entry point. The static methods and the handler use it for
     * preferences, resources and widget updates, so an entry point must have run in this process
     * first.
     */
    static Context mContext;
    /**
     * One RemoteViews object is built once and reused for every widget id, so settings made for
     * one id, such as click intents, stay on it for later pushes.
     */
    static RemoteViews views;

    /**
     * Forecast grid column and row from locConvert. Both start at 0, and the full path of onUpdate
     * does not fetch or read the cache until a location fix has set them.
     */
    public static int xPos;
    public static int yPos;

    /**
     * Minimum gap between notifications in milliseconds, kept as a string because it is read with
     * getString. It must parse as a long, or badWeatherAlarm throws NumberFormatException.
     */
    static String alarmFreq = "3600000";
    /**
     * Time of the last posted notification, persisted as PREF_ALARM_SET; while it is 0 the first
     * alarm passes the gap check at once.
     */
    static long alarmSet = 0L;
    static boolean alarmSound = false;
    boolean autoUpdate = false;
    static boolean midnightDisabled = true;
    /**
     * Read from preferences by initWidget and applied to the layout background of each widget in
     * onUpdate.
     */
    static boolean borderEnabled = true;

    private GoogleApiClient googleApiClient;
    // 위치 정보를 받는 콜백 (하나만 등록한다.)
    static LocationCallback locationCallback;

    /**
     * Runs when the first widget instance is placed. termTime is cleared so the following update
     * cannot take the one-minute shortcut and goes through the full path.
     */
    @Override
    public void onEnabled(Context context) {
        mContext = context;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Every id of this provider is refreshed, not only the new one.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),
                CarryUmbrellaWidget.class.getName()));
        termTime = 0L;
        onUpdate(context, appWidgetManager, appWidgetIds);

        super.onEnabled(context);
    }

    /**
     * super.onReceive is never called, so this chain is the only dispatch. Each known action is
     * mapped to its callback, and any other action that carries extras refreshes all widget ids.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        mContext = context;

        // 위젯 추가 시 호출됨
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            // An update broadcast refreshes only the ids it names; a missing bundle or an empty id
            // array is ignored.
            Bundle b = intent.getExtras();
            if (b != null) {
                int[] appWidgetIds = b.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
                }
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            Bundle b = intent.getExtras();

            // Only a single deleted id is handled here, taken from EXTRA_APPWIDGET_ID.
            if (b != null && b.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                int appWidgetId = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                this.onDeleted(context, new int[]{appWidgetId});
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
            this.onEnabled(context);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
            this.onDisabled(context);
        } else if (action.equals("com.motorola.blur.home.ACTION_SET_WIDGET_SIZE")) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),
                        CarryUmbrellaWidget.class.getName()));

                this.onUpdate(context, appWidgetManager, appWidgetIds);
            }
        } else if (action.equals(FORCEREFRESH)) { // 새로고침 버튼을 클릭한 경우
            // Manual refresh is limited to once per 300 seconds from the last fetch start. For
            // example, if workTime is 120 s old, diffTime is 120 and the toast says 180초. Integer
            // division truncates, so 299.9 s counts as 299 and is still refused.
            Long now = System.currentTimeMillis();
            Long diffTime = (now - workTime) / 1000;
            if (diffTime < 300) {
                // 300초 (시간 반환: 초)
                Toast.makeText(context, context.getString(R.string.app_name) + " : " + (300 - diffTime)
                        + "초 후에 갱신가능합니다.", Toast.LENGTH_SHORT).show();
            } else {
                Bundle extras = intent.getExtras();

                if (extras != null) {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),
                            CarryUmbrellaWidget.class.getName()));

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor editor = sp.edit();

                    // Both guards are cleared: termTime 0 skips the one-minute shortcut, and
                    // PREF_WORKTIME_SET 0 is read back by onUpdate as workTime, so the three-hour
                    // test passes and a fetch starts.
                    termTime = 0L;

                    editor.putLong("PREF_WORKTIME_SET", 0L);
                    editor.apply();

                    this.onUpdate(context, appWidgetManager, appWidgetIds);
                }
            }
        } else if (action.equals(REFRESHWIDGET)) {
            // Like the other refresh paths, this one proceeds only when extras are present, and
            // then refreshes all ids.
            Bundle extras = intent.getExtras();

            if (extras != null) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),
                        CarryUmbrellaWidget.class.getName()));

                this.onUpdate(context, appWidgetManager, appWidgetIds);
            }
        } else { // 업데이트의 경우
            Bundle extras = intent.getExtras();

            if (extras != null) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),
                        CarryUmbrellaWidget.class.getName()));

                this.onUpdate(context, appWidgetManager, appWidgetIds);
            }
        }
    }

    /**
     * Draws the loading state and click targets for every id, re-registers the location callback,
     * then either starts a server fetch or redraws from the cache. The fetch and the cache read
     * work on static state and push the finished views to all ids themselves.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        mContext = context;

        // Must run first: it builds URL and opens dbAdapter, which requestWeather and
        // analyzeWeather depend on, and it loads borderEnabled for the loop below.
        initWidget(context);

        // 각 위젯에 대한 반복
        for (int appWidgetId : appWidgetIds) {
            if (views == null) {
                views = new RemoteViews(context.getPackageName(), R.layout.carryumbrellawidget_layout);
            }

            // The progress layer stays visible until analyzeWeather or the handler hides it after
            // data is drawn.
            views.setViewVisibility(R.id.progLayer, View.VISIBLE);

            Intent refresh = new Intent(context, CarryUmbrellaWidget.class);
            refresh.setAction(FORCEREFRESH);
            refresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            // Using the widget id as request code keeps one distinct PendingIntent per widget;
            // with FLAG_UPDATE_CURRENT, a repeated call for the same id only replaces its extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    appWidgetId,
                    refresh,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            // 새로고침 버튼 클릭 시 FORCEREFRESH가 전달되도록 인텐트 설정
            views.setOnClickPendingIntent(R.id.worktime, pendingIntent);

            // 날씨 이미지 클릭 시 메인 화면으로 이동 지정
            Intent startIntent = new Intent(context, MainActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent launchAppIntent = PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    startIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            views.setOnClickPendingIntent(R.id.weatherImage, launchAppIntent);

            // When true, the background is set to a fully transparent color; when false, it is set
            // to the drawable.
            if (borderEnabled) {
                // 테두리 표시
                views.setInt(R.id.widgetLayout, "setBackgroundColor", Color.parseColor("#00000000"));
            } else {
                // 테두리 미표시
                views.setInt(R.id.widgetLayout, "setBackgroundResource", R.drawable.appwidget_dark_bg_tran);
            }
            // Pushed per id right away, so the spinner and click targets show before the slower
            // fetch or database read finishes.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        LocationRequest locationRequest = LocationRequest.create();
        // The interval of 900,000 ms is 15 minutes. The fastest interval is a third of that,
        // 300,000 ms or 5 minutes, so fixes can arrive sooner when other requests produce them.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(900000); // 위치정보 갱신 15분
        locationRequest.setFastestInterval(900000 / 3);

        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder();

        builder.addLocationRequest(locationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(context);
        settingsClient.checkLocationSettings(locationSettingsRequest);

        // Asks only while MainActivity.instance exists; the grant check below decides whether
        // updates are requested now.
        checkPermission();

        // Only one location callback is kept: the one an earlier update registered is removed
        // before the new one, and onDisabled removes the last. Updates are asked for only while a
        // location permission is granted.
        if (locationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The callback is stored in the static field within the same expression, so the next
            // onUpdate or onDisabled can remove it. Provider callbacks run on the main thread, so
            // Looper.myLooper() is the main looper and results arrive there.
            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {

                            super.onLocationResult(locationResult);

                            // Only the newest fix of the batch is used.
                            double latitude = locationResult.getLastLocation().getLatitude();
                            double longitude = locationResult.getLastLocation().getLongitude();

                            updateWithNewLocation(latitude, longitude);
                        }
                    },
                    Looper.myLooper());
        }

        // 마지막 실행 후 1분 이내에 다시 실행된 경우
        if (System.currentTimeMillis() - termTime < 60000) {
            // 현재 시간과 최종 실행 시간의 차이 (밀리초)
            Log.d("termTime", (System.currentTimeMillis() - termTime) + "초");

            // 실행시간 업데이트
            termTime = System.currentTimeMillis();
            // Shortcut path. A redraw within 60,000 ms of the last one skips reloading
            // PREF_ALARM_SET and the xPos/yPos check, but it still applies the three-hour rule.
            // For example, termTime set 40 s ago gives 40,000 < 60,000. After a process start
            // termTime is 0, the difference is the whole epoch time, and this branch is skipped.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);

            // workTime is reloaded from preferences so that a reset written by FORCEREFRESH, a
            // location change or a failed parse takes effect here.
            workTime = pref.getLong("PREF_WORKTIME_SET", 0);

            if (System.currentTimeMillis() - workTime >= THREE_HOUR_MIL) { // 호출 후 3시간 이상이 지났으면 재호출
                // checkingDate runs inside the expression and sets mfcstDate/mfcstTime before the
                // thread starts. The query looks like
                // &base_date=yyyyMMdd&base_time=1400&nx=43&ny=136&numOfRows=224.
                String data = CarryUmbrellaWidget.checkingDate() + "&nx=" + xPos + "&ny=" + yPos + numOfRows;

                CarryUmbrellaWidget.requestWeather(CarryUmbrellaWidget.URL, data, mContext);
            } else {
                // Even without a fetch, checkingDate must come before analyzeWeather so the cache
                // is queried for the current slot.
                CarryUmbrellaWidget.checkingDate();
                CarryUmbrellaWidget.analyzeWeather();
            }

            super.onUpdate(context, appWidgetManager, appWidgetIds);

            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);

        workTime = pref.getLong("PREF_WORKTIME_SET", 0);
        // Only the full path reloads the last notification time from preferences; the shortcut
        // path keeps the value already in memory.
        alarmSet = pref.getLong("PREF_ALARM_SET", 0);

        Log.d(this.getClass().getName(), "alarmSet : " + alarmSet);

        // With no grid position (no location fix yet in this process), nothing is fetched or read.
        // The progress layer stays visible until the location callback broadcasts a fresh update.
        if ((xPos == 0) || (yPos == 0)) {
            super.onUpdate(context, appWidgetManager, appWidgetIds);

            return;
        }

        // Same three-hour rule as the shortcut path; with workTime 0 the difference is the whole
        // epoch time, so a fetch always starts.
        if (System.currentTimeMillis() - workTime >= THREE_HOUR_MIL) {
            String data = CarryUmbrellaWidget.checkingDate() + "&nx=" + xPos + "&ny=" + yPos + numOfRows;

            CarryUmbrellaWidget.requestWeather(CarryUmbrellaWidget.URL, data, mContext);
        } else {
            CarryUmbrellaWidget.checkingDate();
            CarryUmbrellaWidget.analyzeWeather();
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    // 환경설정 및 네트워크에서 실행할 DB 관련
    private void initWidget(Context context) {
        // Rebuilt on every update from string resources and already carrying the service key, so
        // callers append only the &-prefixed query parameters.
        URL = context.getString(R.string.xmlURL) + "/" + context.getString(R.string.getForecastSpaceData) +
                "?ServiceKey=" + context.getString(R.string.serviceKey);

        // 스레드에서 사용할 핸들러 생성
        if (mHandler == null) {
            // Handler() binds to the calling thread's looper. initWidget runs on the main thread,
            // so parse results are handled there.
            mHandler = new SendMsgHandler();
        }

        if (dbAdapter == null) {
            // Opened once and left open, so later updates in this process reuse the same adapter.
            dbAdapter = new WeatherDBAdapter(context);
            dbAdapter.open();
        }

        // 저장값 가져오기
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // 자동 갱신 여부
        autoUpdate = sp.getBoolean("PREF_AUTO_UPDATE", true);

        // 알람 주기
        alarmFreq = sp.getString("PREF_ALARM_FREQ", "3600000");

        // 알람 소리 여부
        alarmSound = sp.getBoolean("PREF_SOUND_ENABLED", true);

        // 야간 알람 여부
        midnightDisabled = sp.getBoolean("PREF_MIDNIGHT_DISABLED", true);

        // 위젯 테두리 표시 여부
        borderEnabled = sp.getBoolean("PREF_BORDER_ENABLED", true);
    }

    /**
     * Runs when the last widget is removed. It stops a running parse thread and unregisters the
     * location callback, clearing the field so a later onUpdate starts from scratch.
     */
    @Override
    public void onDisabled(Context context) {
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }

        if (locationCallback != null) {
            LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(locationCallback);
            locationCallback = null;
        }

        super.onDisabled(context);
        mContext = context;
    }

    // 오전 02시, 05시, 08시, 11시, 14시, 17시, 20시, 23시
    public static String checkingDate() {
        // Maps the current hour to the latest base time from the list above, and to the forecast
        // slot four hours after it, stored in mfcstDate/mfcstTime. It returns the base part of the
        // query. At 15:xx the 14 branch gives base_time 1400, mfcstTime 1800 and today's
        // mfcstDate; at 21:xx it gives base_time 2000, mfcstTime 0000 and tomorrow's date.
        GregorianCalendar gc = new GregorianCalendar(Locale.getDefault());

        // &base_date (월, 일), &base_time(5시, 8시, 11시, 14시, 17시, 20시, 23시)
        String basDate = "";
        String basTime;

        // basDate holds only month and day, and the year is kept apart in basYear. This lets the
        // 00–01 branch replace both from the previous day: at 00:30 on the first of January, the
        // year and the month-day both move back.
        basDate += String.format(Locale.getDefault(), "%02d", gc.get(Calendar.MONTH) + 1); // MONTH 월
        basDate += String.format(Locale.getDefault(), "%02d", gc.get(Calendar.DAY_OF_MONTH)); // DAY_OF_MONTH 일
        int nowTime = gc.get(Calendar.HOUR_OF_DAY); // 현재 시
        String basYear = gc.get(Calendar.YEAR) + "";

        GregorianCalendar otherDay = new GregorianCalendar(Locale.getDefault());
        // mfcstDate starts as today in yyyyMMdd; only the two branches from 20:00 onward move it
        // to tomorrow.
        mfcstDate = gc.get(Calendar.YEAR) + "";
        mfcstDate += String.format(Locale.getDefault(), "%02d", gc.get(Calendar.MONTH) + 1); // MONTH 월
        mfcstDate += String.format(Locale.getDefault(), "%02d", gc.get(Calendar.DAY_OF_MONTH)); // DAY_OF_MONTH 일

        // 현재 시간에 따라 base_time을 설정
        if (nowTime >= 23) { // 23시
            // From 20:00 onward the slot to display is on the next calendar day. otherDay holds
            // tomorrow here, a full 24 hours on, so month and year rollovers come from the
            // calendar.
            otherDay.setTimeInMillis(gc.getTimeInMillis() + (1000 * 60 * 60 * 24));
            mfcstDate = otherDay.get(Calendar.YEAR) + "";
            mfcstDate += String.format(Locale.getDefault(), "%02d", otherDay.get(Calendar.MONTH) + 1); // MONTH 월
            mfcstDate += String.format(Locale.getDefault(), "%02d", otherDay.get(Calendar.DAY_OF_MONTH)); // DAY_OF_MONTH 일

            mfcstTime = "0300";
            basTime = "2300";
        } else if (nowTime >= 20) { // 20 ~ 22시
            otherDay.setTimeInMillis(gc.getTimeInMillis() + (1000 * 60 * 60 * 24));
            mfcstDate = otherDay.get(Calendar.YEAR) + "";
            mfcstDate += String.format(Locale.getDefault(), "%02d", otherDay.get(Calendar.MONTH) + 1); // MONTH 월
            mfcstDate += String.format(Locale.getDefault(), "%02d", otherDay.get(Calendar.DAY_OF_MONTH)); // DAY_OF_MONTH 일

            mfcstTime = "0000";
            basTime = "2000";
        } else if (nowTime >= 17) { // 17 ~ 19시
            mfcstTime = "2100";
            basTime = "1700";
        } else if (nowTime >= 14) { // 14 ~ 16시
            mfcstTime = "1800";
            basTime = "1400";
        } else if (nowTime >= 11) { // 11 ~ 13시
            mfcstTime = "1500";
            basTime = "1100";
        } else if (nowTime >= 8) { // 8 ~ 10시
            mfcstTime = "1200";
            basTime = "0800";
        } else if (nowTime >= 5) { // 5 ~ 7시
            mfcstTime = "0900";
            basTime = "0500";
        } else if (nowTime >= 3) { // 03 ~ 04시
            // Hours 2, 3 and 4 all resolve to base time 0200 with forecast slot 0600; only hours 0
            // and 1 fall back to the previous day.
            mfcstTime = "0600";
            basTime = "0200";
        } else if (nowTime >= 2) { // 02시
            // At 02 the 02:00 base time is today's, as from 03 to 04.
            mfcstTime = "0600";
            basTime = "0200";
        } else { // 00 ~ 01시
            // Before 02:00 the 23:00 base time belongs to the previous day, so base_date moves
            // back 24 hours. mfcstDate stays at today, because the forecast slot (0300) is today.
            otherDay.setTimeInMillis(gc.getTimeInMillis() - (1000 * 60 * 60 * 24));
            basYear = otherDay.get(Calendar.YEAR) + "";
            basDate = "";

            basDate += String.format(Locale.getDefault(), "%02d", otherDay.get(Calendar.MONTH) + 1); // MONTH 월
            basDate += String.format(Locale.getDefault(), "%02d", otherDay.get(Calendar.DAY_OF_MONTH)); // DAY_OF_MONTH 일

            mfcstTime = "0300";
            basTime = "2300";
        }

        // Returns, for example, &base_date=yyyyMMdd&base_time=0500; the caller appends nx, ny and
        // numOfRows.
        return "&base_date=" + basYear + basDate + "&base_time=" + basTime;
    }

    /**
     * Reads the cached rows for the slot set by the last checkingDate call at the current grid
     * cell, folds each category into the views and the text, pushes the views to all ids and may
     * post a notification. It returns the no-data text when nothing is cached, and an empty string
     * otherwise.
     */
    public static String analyzeWeather() {
        // 검색 조건과 일치하는 날씨 정보를 조회한다.
        // 검색 조건이 null일 수 있다.

        String PTY = "";
        String result = "";
        String tmps = "";
        float POP = 0.0F; // 강수확률(%)
        String S06 = ""; // 신적설: 1~4cm > 5~9cm > 10~19cm > 20cm 이상
        String R06 = ""; // R06(강수량: 1~4mm > 5~9mm > 10~19mm > 20~39mm > 40~69mm > 70mm 이상)
        boolean isAlarm = true; // 비/눈/소나기 정보가 있으면 false가 된다. > true이면 하늘상태 이미지를 표시하고 기온 알람을 검사한다.
        /*
            SKY 1: 맑음, 2: 구름조금, 3: 구름많음, 4: 흐림
            PTY 0: 없음, 1: 비, 2: 진눈깨비, 3: 눈, 4: 소나기
        */
        float TMP = 0.0f;

        boolean isNightTime = false;

        if (dbAdapter == null) {
            Log.d(mContext.getClass().getName(), "dbAdapter가 null");
        }

        // Keyed by mfcstDate, mfcstTime, xPos and yPos, so checkingDate and a location fix must
        // already have run for the right rows to match.
        Cursor cursor = dbAdapter.getFCSTItems(mfcstDate, mfcstTime, xPos, yPos);

        if (views == null) {
            views = new RemoteViews(mContext.getPackageName(), R.layout.carryumbrellawidget_layout);
        }

        // When no rows are cached, the widget shows the no-data image and text. termTime is then
        // zeroed, so the next update in this process does not take the 1-minute shortcut.
        if (cursor == null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = sp.edit();

            // workTime is written back unchanged, so missing data resets neither the refresh limit
            // nor the three-hour window.
            editor.putLong("PREF_WORKTIME_SET", workTime);
            editor.apply();

            views.setImageViewResource(R.id.weatherImage, R.drawable.nodata); // 날씨상황 이미지
            SimpleDateFormat sdf = new SimpleDateFormat(" HH:mm", Locale.getDefault());
            termTime = System.currentTimeMillis();
            views.setTextViewText(R.id.worktime, sdf.format(System.currentTimeMillis()) + " 🤬"); // 위젯 한글
            // mfcstTime is HHmm, so substring(0, 2) is the hour; for example, 1800 gives 18시.
            views.setTextViewText(R.id.timeInfo, mfcstTime.substring(0, 2) + "시\n");
            views.setTextViewText(R.id.weatherInfo, mContext.getString(R.string.noinfowidget) + "\n예보수집" + convertTime(workTime));

            termTime = 0L;

            ComponentName componentName = new ComponentName(mContext, CarryUmbrellaWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
            views.setViewVisibility(R.id.progLayer, View.GONE);
            appWidgetManager.updateAppWidget(componentName, views);

            return mContext.getString(R.string.noinfowidget);
        }

        // The do-while reads the current row before moving, so it relies on getFCSTItems returning
        // a cursor that already sits on its first row.
        do {
            // 예보 시각이 20시 초과 또는 07시 미만이면 밤
            isNightTime = Integer.parseInt(mfcstTime) > 2000 || Integer.parseInt(mfcstTime) < 700;

            // Rows arrive in database order and each branch writes to the shared views, so when
            // two categories touch the same view the later row wins; a PTY 0 row after a POP row
            // resets the POP color to green.
            switch (cursor.getString(WeatherDBAdapter.COL_CATEGORY)) {
                case "POP":
                    POP = cursor.getFloat(WeatherDBAdapter.COL_FCSTVALUE);

                    // A POP of 55 is below 60 but at least 50, so the text turns orange; a POP of
                    // 20 falls to the green case.
                    if (POP >= 60.0) {
                        views.setTextColor(R.id.weatherInfo, Color.parseColor("#DC143C")); // 60% 이상
                    } else if (POP >= 50.0) {
                        views.setTextColor(R.id.weatherInfo, Color.parseColor("#ffa500")); // 50% 이상
                    } else if (POP >= 25.0) {
                        views.setTextColor(R.id.weatherInfo, Color.parseColor("#ffff00")); // 25% 이상
                    } else {
                        views.setTextColor(R.id.weatherInfo, Color.parseColor("#228B22")); // 25% 미만
                    }
                    break;

                case "PTY":
                    // Stored values are floats, and the code is truncated to int before the
                    // switch, so 1.0 becomes case 1.
                    int pty = (int) cursor.getFloat(WeatherDBAdapter.COL_FCSTVALUE);

                    switch (pty) {
                        case 0: // 없음
                            views.setTextColor(R.id.weatherInfo, Color.parseColor("#228B22"));
                            PTY = "비";
                            break;
                        case 1:
                            if (isNightTime) {
                                views.setImageViewResource(R.id.weatherImage, R.drawable.weatherrainy_nite); // 날씨상황 이미지
                            } else {
                                views.setImageViewResource(R.id.weatherImage, R.drawable.weatherrainy); // 날씨상황 이미지
                            }
                            PTY = "비";
                            // Any precipitation code other than 0 clears isAlarm. That stops later
                            // SKY rows from replacing the image and sends the notification through
                            // badWeatherAlarm with this kind and POP.
                            isAlarm = false;
                            break;
                        case 2: // 진눈깨비
                            if (isNightTime) {
                                views.setImageViewResource(R.id.weatherImage, R.drawable.weathersleet_nite); // 날씨상황 이미지
                            } else {
                                views.setImageViewResource(R.id.weatherImage, R.drawable.weathersleet); // 날씨상황 이미지
                            }

                            PTY = "진눈깨비";
                            isAlarm = false;
                            break;
                        case 3: // 눈
                            if (isNightTime) {
                                views.setImageViewResource(R.id.weatherImage, R.drawable.weathersnowy_nite); // 날씨상황 이미지
                            } else {
                                views.setImageViewResource(R.id.weatherImage, R.drawable.weathersnowy_s); // 날씨상황 이미지
                            }

                            PTY = "눈";
                            isAlarm = false;
                            break;
                        case 4: // 소나기
                            // Showers use the same image by day and by night.
                            views.setImageViewResource(R.id.weatherImage, R.drawable.shower); // 날씨상황 이미지
                            PTY = "소나기";
                            isAlarm = false;
                            break;
                        // Unlisted codes leave the image as it is but still count as rain for the
                        // text and the alarm.
                        default:
                            PTY = "비";
                            isAlarm = false;
                            break;
                    }

                    break;

                case "R06":
                    // Codes not listed leave R06 empty, so the text then ends with an empty
                    // amount; a code of 10, for example, gives 5~9mm.
                    switch ((int) cursor.getFloat(WeatherDBAdapter.COL_FCSTVALUE)) {
                        case 0:
                            R06 = "0mm ~ 없음";
                            break;
                        case 1:
                            R06 = "1mm 미만";
                            break;
                        case 5:
                            R06 = "1~4mm";
                            break;
                        case 10:
                            R06 = "5~9mm";
                            break;
                        case 20:
                            R06 = "10~19mm";
                            break;
                        case 40:
                            R06 = "20~39mm";
                            break;
                        case 70:
                            R06 = "40~69mm";
                            break;
                        case 100:
                            R06 = "70mm 이상";
                            break;
                    }
                    break;

                case "S06":
                    // Same mapping scheme as R06, with fewer steps; an unlisted code leaves S06
                    // empty.
                    switch ((int) cursor.getFloat(WeatherDBAdapter.COL_FCSTVALUE)) {
                        case 0:
                            S06 = "0cm ~ 없음";
                            break;
                        case 1:
                            S06 = "1cm 미만";
                            break;
                        case 5:
                            S06 = "1~4cm";
                            break;
                        case 10:
                            S06 = "5~9cm";
                            break;
                        case 20:
                            S06 = "10~19cm";
                            break;
                        case 100:
                            S06 = "20cm 이상";
                            break;
                    }
                    break;

                case "SKY":
                    switch ((int) cursor.getFloat(WeatherDBAdapter.COL_FCSTVALUE)) {
                        case 1: // 맑음
                            // 밤인 경우 다른 이미지를 보여준다.
                            if (isAlarm) {
                                // The sky image is set only while isAlarm is still true. If a
                                // precipitation PTY row came earlier this is skipped, and if one
                                // comes later its image overwrites this one.
                                if (isNightTime) {
                                    views.setImageViewResource(R.id.weatherImage, R.drawable.weatherclear_nite); // 날씨상황 이미지
                                } else {
                                    views.setImageViewResource(R.id.weatherImage, R.drawable.weatherclear); // 날씨상황 이미지
                                }
                            }
                            result = "맑음";
                            break;
                        case 2: // 구름조금
                            if (isAlarm) {
                                if (isNightTime) {
                                    views.setImageViewResource(R.id.weatherImage, R.drawable.weathercloudys_nite); // 날씨상황 이미지
                                } else {
                                    views.setImageViewResource(R.id.weatherImage, R.drawable.weathercloudys); // 날씨상황 이미지
                                }
                            }
                            result = "구름조금";
                            break;
                        case 3: // 구름많음
                            if (isAlarm) {
                                if (isNightTime) {
                                    views.setImageViewResource(R.id.weatherImage, R.drawable.weathercloudym_nite); // 날씨상황 이미지
                                } else {
                                    views.setImageViewResource(R.id.weatherImage, R.drawable.weathercloudym); // 날씨상황 이미지
                                }
                            }
                            result = "구름많음";
                            break;
                        case 4: // 흐림
                            if (isAlarm) {
                                if (isNightTime) {
                                    views.setImageViewResource(R.id.weatherImage, R.drawable.weathercloudy_nite); // 날씨상황 이미지
                                } else {
                                    views.setImageViewResource(R.id.weatherImage, R.drawable.weathercloudy); // 날씨상황 이미지
                                }
                            }
                            result = "흐림";
                            break;
                    }
                    break;

                case "T3H":
                    // For example, 12.0f becomes tmps 12.0 and TMP 12.0, then 12.0 ℃ for display;
                    // TMP feeds the temperature check below.
                    tmps = cursor.getFloat(WeatherDBAdapter.COL_FCSTVALUE) + "";

                    TMP = Float.parseFloat(tmps);
                    tmps += " ℃";
                    break;
            }
        } while (cursor.moveToNext());

        // 현재 시간 업데이트 정보 =====================================
        if (workTime == 0) {
            views.setTextColor(R.id.worktime, Color.parseColor("#DC143C"));
        } else {
            views.setTextColor(R.id.worktime, Color.parseColor("#60d3d3d3"));
        }

        // For example, PTY 소나기, POP 60.0, SKY 3 and T3H 18.0 give 소나기(60.0%), then 구름많음 기온18.0 ℃,
        // then 예상적설량 with S06, followed by the fetch time.
        result = PTY + "(" + POP + "%)\n" + result;

        result += " 기온" + tmps + "\n예상";

        // Only the text 비, which PTY codes 0 and 1 and unlisted codes produce, shows rainfall;
        // sleet, snow and showers show snowfall.
        if (PTY.equalsIgnoreCase("비")) {
            result += "강수량: " + R06;
        } else {
            result += "적설량: " + S06;
        }
        result += "\n예보수집" + convertTime(workTime);

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Setting termTime here starts the one-minute window in which onUpdate takes its shortcut
        // path.
        termTime = System.currentTimeMillis();
        views.setTextViewText(R.id.worktime, sdf.format(System.currentTimeMillis()) + " 😊"); // 위젯 한글
        views.setTextColor(R.id.worktime, Color.parseColor("#1E90FF"));
        views.setTextViewText(R.id.timeInfo, mfcstTime.substring(0, 2) + "시");
        views.setTextViewText(R.id.weatherInfo, result);

        ComponentName componentName = new ComponentName(mContext, CarryUmbrellaWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        views.setViewVisibility(R.id.progLayer, View.GONE);
        appWidgetManager.updateAppWidget(componentName, views);

        // 설정값 가져오기
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        int MAX_TEMPER = sp.getInt("PREF_MAX_TEMPER", 30);
        // The minimum is stored as a positive number and negated, so the default 10 means −10.
        // With the defaults, a TMP of −12.0 or 31.0 triggers the warning and 5.0 does not.
        int MIN_TEMPER = sp.getInt("PREF_MIN_TEMPER", 10) * -1;

        if (isAlarm) { // 비/눈 정보 없으면 최저-최고 기온 정보를 전달한다.
            if (TMP <= MIN_TEMPER || TMP >= MAX_TEMPER) {
                badWeatherAlarm(mContext, "주의", TMP, isNightTime);
            }
        } else {
            // Any precipitation kind is reported with POP as the value, whatever its size.
            badWeatherAlarm(mContext, PTY, POP, isNightTime);
        }

        // Only the data path reaches here; the empty-cache return has no cursor to close.
        cursor.close();

        return "";
    }

    /**
     * Builds the notification text, icons, sound and channel from kind, then posts it only when
     * more than alarmFreq milliseconds have passed since alarmSet. Kinds 비, 진눈깨비, 눈 and 소나기 read
     * value as a percentage; 주의 reads it as a temperature.
     */
    private static void badWeatherAlarm(Context context, String kind, float value, boolean night) {
        String alarmMessage = "";
        int smallIcon = R.drawable.rainsnow;
        int largeIcon = R.drawable.rainsnow;
        String channelId = "ALARM";
        Uri alarmSound = null;
        // Android reads a vibration pattern as alternating off and on durations in milliseconds,
        // starting with a delay.
        long[] vibrates = {400, 400, 400, 400, 400, 200, 1200};

        switch (kind) {
            case "비":
                if (night) {
                    largeIcon = R.drawable.weatherrainy_nite_s;
                } else {
                    largeIcon = R.drawable.weatherrainy_s;
                }
                // The three precipitation kinds share the rain sound; 소나기 leaves alarmSound null.
                alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm_rain);
                alarmMessage += "시에 비 올 확률";
                break;
            case "진눈깨비":
                if (night) {
                    largeIcon = R.drawable.weathersleet_nite_s;
                } else {
                    largeIcon = R.drawable.weathersleet_s;
                }
                alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm_rain);
                alarmMessage += "시에 진눈깨비 올 확률";
                break;
            case "눈":
                if (night) {
                    largeIcon = R.drawable.weathersnowy_nite_s;
                } else {
                    largeIcon = R.drawable.weathersnowy_s;
                }
                alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm_rain);
                alarmMessage += "시에 눈 올 확률";
                break;
            case "소나기":
                largeIcon = R.drawable.shower;
                alarmMessage += "시에 소나기 올 확률";
                break;
            case "주의":
                largeIcon = R.drawable.warntemper;
                smallIcon = R.drawable.badweather;
                alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm_temperature);
                // The temperature message is finished here: mfcstTime 0600 and value −12.0 give
                // 06시 기온 주의하세요 : -12.0℃ 예상됩니다.
                alarmMessage = mfcstTime.substring(0, 2) + "시 기온 주의하세요 : " + value + "℃ 예상됩니다";
                channelId = "CAUTION";
                break;
            default:
                largeIcon = 0;
                smallIcon = 0;
                channelId = null;
                break;
        }

        // An empty slot gets a placeholder so that substring(0, 2) below cannot throw; the hour
        // part then shows its first two characters.
        if (mfcstTime.length() == 0) {
            mfcstTime = "임시 ";
        }

        // Every kind except 주의 wraps the partial message with hour and percentage: mfcstTime 1500,
        // kind 비 and value 70.0 give 15시에 비 올 확률(70.0%) 입니다.
        if (largeIcon != R.drawable.warntemper) {
            alarmMessage = mfcstTime.substring(0, 2) + alarmMessage + "(" + value + "%) 입니다.";
        }

        Intent startActivity = new Intent(context, MainActivity.class);
        startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Tapping the notification opens MainActivity; FLAG_ONE_SHOT lets this PendingIntent be
        // sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startActivity, PendingIntent.FLAG_ONE_SHOT);
        // With the default 3,600,000 ms, a notification 50 minutes after the last one gives
        // 3,000,000 and is skipped. With alarmSet at 0, the first one always passes.
        long alarmElapsed = System.currentTimeMillis() - alarmSet;

        // alarmElapsed : 경과시간(밀리초)
        if (alarmElapsed > Long.parseLong(alarmFreq)) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification;

            // Below Android O nothing is posted and alarmSet is not updated, so the gap check
            // passes again on the next run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                // An existing channel with this id is deleted before it is created again.
                if (notificationManager.getNotificationChannel(channelId) != null) {
                    notificationManager.deleteNotificationChannel(channelId);
                }

                // A channel's sound, vibration and importance cannot be changed once the channel
                // exists, so recreating it is what makes the current kind's sound and pattern take
                // effect.
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        "쩜돌예보",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(alarmMessage);
                channel.enableLights(true);
                channel.setVibrationPattern(vibrates);
                channel.setSound(alarmSound, audioAttributes);

                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }

                notification = new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(smallIcon)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(alarmMessage)
                        .setAutoCancel(true)
                        .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), largeIcon))
                        .setSound(alarmSound)
                        .setVibrate(vibrates)
                        .setContentIntent(pendingIntent)
                        .build();
                // With a fixed id, a new alarm replaces the one still shown; testAlarm posts under
                // the same id, so the two also replace each other.
                notificationManager.notify(6502, notification);

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sp.edit();

                // Recording the post time, in memory and in PREF_ALARM_SET, starts the next
                // alarmFreq window.
                alarmSet = System.currentTimeMillis();
                editor.putLong("PREF_ALARM_SET", alarmSet);
                editor.apply();
            }
        }
    }

    /**
     * Starts a ParsingThread on URL plus the given query and hands it mHandler, so its result
     * comes back to SendMsgHandler on the looper that handler was created on.
     */
    public static void requestWeather(String url, String dates, Context context) {
        try {
            if (mHandler == null) {
                mHandler = new SendMsgHandler();
            }

            // mfcstTime is passed as it stands, so checkingDate must have run before this call.
            thread = new ParsingThread(URL + dates, context, mHandler, mfcstTime);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CarryUmbrellaWidget.mContext);
            SharedPreferences.Editor editor = sp.edit();

            // The fetch time is saved before the thread starts. Another update within three hours
            // reads the cache, and FORCEREFRESH counts its 300 seconds from here, even while the
            // parse is still running.
            workTime = System.currentTimeMillis();
            editor.putLong("PREF_WORKTIME_SET", workTime);
            editor.apply();

            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats a millisecond time as local HH:mm:ss, such as 13:05:09.
     */
    public static String convertTime(Long timeInMills) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(timeInMills);

        // 0, the value for never fetched, is shown as 00:00:00 rather than as the local time of
        // the epoch.
        if (timeInMills == 0L) {
            return "00:00:00";
        } else {
            String result = "";
            result += String.format(Locale.getDefault(), "%02d", gc.get(Calendar.HOUR_OF_DAY)) + ":";
            result += String.format(Locale.getDefault(), "%02d", gc.get(Calendar.MINUTE)) + ":";
            result += String.format(Locale.getDefault(), "%02d", gc.get(Calendar.SECOND));

            return result;
        }
    }

    /**
     * Called from the location callback. It turns the fix into an address line and a grid cell and
     * shows both. When the cell differs from the previous one, it clears the fetch time and
     * broadcasts an update so the new cell's forecast is fetched.
     */
    private void updateWithNewLocation(double lat, double lng) {
        String currentLocation = "";

        // 직전의 위치를 저장한다.
        int oldX = xPos;
        int oldY = yPos;

        Geocoder geocoder = new Geocoder(mContext);
        try {
            // At most two results are requested, and only the first is used.
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 2);

            if (addresses != null && addresses.size() > 0) {
                // An index of -1 means the address has no lines, so the feature, sub-admin area
                // and admin area are joined instead; any null part appears as null in the text.
                if (addresses.get(0).getMaxAddressLineIndex() != -1) {
                    currentLocation += addresses.get(0).getAddressLine(0);
                } else {
                    currentLocation += addresses.get(0).getFeatureName()
                            + ", " + addresses.get(0).getSubAdminArea()
                            + ", " + addresses.get(0).getAdminArea();
                }
            }
        } catch (IOException e) {
            currentLocation = "주소를 찾을 수 없습니다.";
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Updates xPos and yPos in place; the old values were saved above for the comparison
        // below.
        locConvert(lat, lng);

        // 주소 표시
        currentLocation += " [" + xPos + "," + yPos + "]";

        if (views == null) {
            views = new RemoteViews(mContext.getPackageName(), R.layout.carryumbrellawidget_layout);
        }

        views.setTextViewText(R.id.locationInfo, currentLocation); // 위젯 주소

        ComponentName componentName = new ComponentName(mContext, CarryUmbrellaWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        appWidgetManager.updateAppWidget(componentName, views);

        // 좌표가 변경되었으면 업데이트 한다. (자동 실행한다.)
        if ((xPos != oldX) || (yPos != oldY)) {
            // 최종 수집 시각을 지워서 새 좌표의 예보를 받아오게 한다.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong("PREF_WORKTIME_SET", 0L).apply();
            // The broadcast comes back through onReceive as an update for these ids, and with
            // PREF_WORKTIME_SET at 0 the next onUpdate starts a fetch. After a process start, the
            // first fix always counts as a change because xPos and yPos begin at 0.
            Intent intent = new Intent("android.appwidget.action.APPWIDGET_UPDATE");
            intent.setClass(mContext, CarryUmbrellaWidget.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetManager.getAppWidgetIds(componentName));
            mContext.sendBroadcast(intent);
        } else {
            // Same cell: only the refresh label and termTime change, which opens a new one-minute
            // shortcut window. The label is set on the shared views and reaches the screen with
            // the next updateAppWidget call.
            SimpleDateFormat sdf = new SimpleDateFormat(" HH:mm", Locale.getDefault());
            termTime = System.currentTimeMillis();
            views.setTextViewText(R.id.worktime, sdf.format(System.currentTimeMillis()) + " 🙄"); // 위젯 한글
        }
    }

    // 위경도를 좌표로 변환하는 메소드 =============================
    private static void locConvert(double mLat, double mLon) {
        // LCC DFS 좌표변환을 위한 기초 자료
        final float RE = 6371.00877f; // 지구 반경(km)
        final float GRID = 5.0f; // 격자 간격(km)
        final double SLAT1 = 30.0; // 투영 위도1(degree)
        final double SLAT2 = 60.0; // 투영 위도2(degree)
        final double OLON = 126.0; // 기준점 경도(degree)
        final double OLAT = 38.0; // 기준점 위도(degree)
        final float XO = 42; // 기준점 X좌표(GRID)
        final float YO = 135; // 기준점 Y좌표(GRID)

        // Lambert conformal conic projection with standard parallels 30° and 60° and origin 38°N
        // 126°E, measured in 5 km cells, with the origin at cell (42, 135); the results go to the
        // static xPos and yPos.
        double DEGRAD = Math.PI / 180.0;
        // Earth radius expressed in grid cells, about 1274.2.
        double re = RE / GRID;
        double slat1 = SLAT1 * DEGRAD;
        double slat2 = SLAT2 * DEGRAD;
        double olon = OLON * DEGRAD;
        double olat = OLAT * DEGRAD;

        // sn is the cone constant n = ln(cos φ1 / cos φ2) / ln(tan(π/4 + φ2/2) / tan(π/4 + φ1/2)).
        double sn = Math.tan(Math.PI * 0.25 + slat2 * 0.5) / Math.tan(Math.PI * 0.25 + slat1 * 0.5);
        sn = Math.log(Math.cos(slat1) / Math.cos(slat2)) / Math.log(sn);
        // sf is the scale factor F = tan(π/4 + φ1/2)^n · cos φ1 / n, and ro is the map radius of
        // the origin latitude.
        double sf = Math.tan(Math.PI * 0.25 + slat1 * 0.5);
        sf = Math.pow(sf, sn) * Math.cos(slat1) / sn;
        double ro = Math.tan(Math.PI * 0.25 + olat * 0.5);
        ro = re * sf / Math.pow(ro, sn);

        // ra is the map radius of the input latitude, built the same way as ro.
        double ra = Math.tan(Math.PI * 0.25 + (mLat) * DEGRAD * 0.5);
        ra = re * sf / Math.pow(ra, sn);

        // The longitude difference is wrapped into −π..π before it is scaled by the cone constant,
        // so points across the antimeridian take the short way round.
        double theta = mLon * DEGRAD - olon;
        if (theta > Math.PI) {
            theta -= 2.0 * Math.PI;
        }

        if (theta < -Math.PI) {
            theta += 2.0 * Math.PI;
        }

        theta *= sn;
        double x = (float) (ra * Math.sin(theta)) + XO;
        // For non-negative sums the cast truncates, so adding 1.5 moves one cell on and rounds
        // half up. At the origin, ra equals ro and theta is 0, so x = 42 and y = 135, giving xPos
        // 43 and yPos 136.
        xPos = (int) (x + 1.5);

        double y = (float) (ro - ra * Math.cos(theta)) + YO;
        yPos = (int) (y + 1.5);
    }

    /**
     * Permission requests need an Activity and use MainActivity.instance. While the app has not
     * been opened that field is null, and the asking is left to MainActivity, which asks when it
     * opens.
     */
    public void checkPermission() {
        if (MainActivity.instance == null) {
            return;
        }

        // 위치정보 권한이 없는 경우
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Requests go through MainActivity.instance, so any permission dialog appears over
            // that activity and its result is delivered there.
            ActivityCompat.requestPermissions(
                    MainActivity.instance,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSION_FOR_ACCESS_FINE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    MainActivity.instance,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSION_FOR_ACCESS_COARSE_LOCATION);
        }

        // 인터넷 권한이 없는 경우
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    MainActivity.instance,
                    new String[]{Manifest.permission.INTERNET},
                    MY_PERMISSION_FOR_ACCESS_INTERNET);
        }
    }

    // 핸들러 =================================================
    static class SendMsgHandler extends Handler {
        // 정상적으로 xml을 파싱했는가?
        private final static int ABNORMAL_XML = 3;
        // xml 파싱종료 수신
        private final static int END_THREAD_XML = 2;
        // 위도/경도를 서버에서 조회
        private final static int REQUEST_XML = 1;

        /**
         * The no-argument constructor ties the handler to the creating thread's looper; initWidget
         * and requestWeather create it during an update on the main thread.
         */
        public SendMsgHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Messages whose what is not 1, 2 or 3 are ignored.
            switch (msg.what) {
                case REQUEST_XML: // 위도/경도를 전달받아서 서버에 날씨정보를 요청한다.
                    // Builds the same query as onUpdate, from the current time and grid cell.
                    String date = CarryUmbrellaWidget.checkingDate() + "&nx=" + xPos + "&ny=" + yPos + numOfRows;

                    CarryUmbrellaWidget.requestWeather(CarryUmbrellaWidget.URL, date, CarryUmbrellaWidget.mContext);
                    break;

                // msg.obj must be a WeatherItem array, or the cast throws.
                case END_THREAD_XML: // XML 파싱 종료
                    // obj로부터 넘어온 것은 WeatherItem 배열(예보결과)

                    CarryUmbrellaWidget.mWeatherItems = (WeatherItem[]) msg.obj; // 결과를 DB에 기록하고 날씨상황을 조회한다.

                    // 1. 기존 자료 삭제
                    int i = CarryUmbrellaWidget.dbAdapter.removeItem(CarryUmbrellaWidget.mfcstDate, CarryUmbrellaWidget.mfcstTime) ? 1 : 0;
                    // removeItem used the slot from the last checkingDate call, before the refresh
                    // further down.
                    Log.d(this.getClass().getName(), "삭제처리: " + i);
                    i = CarryUmbrellaWidget.dbAdapter.insertReplaceWeather(CarryUmbrellaWidget.mWeatherItems);
                    Log.d(this.getClass().getName(), i + "개 데이터 저장");

                    // 2. 최소, 최대기온 업데이트
                    CarryUmbrellaWidget.dbAdapter.updateMinMaxTemp(CarryUmbrellaWidget.mfcstDate, xPos, yPos);
                    // Min/max temperatures are refreshed for mfcstDate and for tomorrow, computed
                    // as now plus 24 hours; from 20:00 mfcstDate is already tomorrow, so both
                    // calls cover the same day.
                    GregorianCalendar gregorian = new GregorianCalendar(Locale.getDefault());
                    gregorian.setTimeInMillis(System.currentTimeMillis() + (1000 * 60 * 60 * 24));

                    String day = gregorian.get(Calendar.YEAR) + "";
                    day += String.format(Locale.getDefault(), "%02d", gregorian.get(Calendar.MONTH) + 1); // MONTH 월
                    day += String.format(Locale.getDefault(), "%02d", gregorian.get(Calendar.DAY_OF_MONTH)); // DAY_OF_MONTH 일
                    CarryUmbrellaWidget.dbAdapter.updateMinMaxTemp(day, xPos, yPos);

                    if (views == null) {
                        views = new RemoteViews(mContext.getPackageName(), R.layout.carryumbrellawidget_layout);
                    }

                    views.setTextColor(R.id.worktime, Color.parseColor("#d3d3d3"));
                    // The spinner is hidden only on the shared views; analyzeWeather pushes them
                    // to the screen.
                    views.setViewVisibility(R.id.progLayer, View.GONE);
                    // checkingDate runs again so the cache read uses the slot for the current
                    // time.
                    CarryUmbrellaWidget.checkingDate();
                    CarryUmbrellaWidget.analyzeWeather();
                    break;

                case ABNORMAL_XML: // 뭔가 오류가 있으므로 다시 서버에서 XML을 가져온다.
                    // 날씨 정보를 조회하는 서버에 문제가 있는 경우
                    Log.d(this.getClass().getName(), "정상적으로 XML을 가져오지 못했습니다.");

                    // Zeroing termTime and workTime, the latter also in PREF_WORKTIME_SET, lets
                    // the next update skip the one-minute shortcut and the three-hour window and
                    // fetch again; meanwhile the cached rows or the no-data view are shown.
                    termTime = 0L;
                    workTime = 0L;

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CarryUmbrellaWidget.mContext);
                    SharedPreferences.Editor editor = sp.edit();

                    editor.putLong("PREF_WORKTIME_SET", workTime);
                    editor.apply();

                    CarryUmbrellaWidget.checkingDate();
                    CarryUmbrellaWidget.analyzeWeather();
            }
        }
    }

    /**
     * Posts a fixed rain notification without the alarmFreq check and without updating alarmSet;
     * below Android O it posts nothing.
     */
    public static void testAlarm(Context context, String kind, float value, boolean night) {
        String alarmMessage = "";
        long[] vibrates = {400, 400, 400, 400, 400, 200, 1200};
        // Uses a channel separate from ALARM and CAUTION, whose settings are replaced the same way
        // as in badWeatherAlarm before each post.
        String channelId = "쩜돌예보";
        Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm_rain);

        alarmMessage = "시에 비 올 확률";
        if (mfcstTime.length() == 0) {
            mfcstTime = "임시 ";
        }

        Intent startActivity = new Intent(context, MainActivity.class);
        startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startActivity, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            if (notificationManager.getNotificationChannel(channelId) != null) {
                notificationManager.deleteNotificationChannel("쩜돌예보");
            }

            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "쩜돌예보",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(alarmMessage);
            channel.enableLights(true);
            channel.setVibrationPattern(vibrates);
            channel.setSound(alarmSound, audioAttributes);
            notificationManager.createNotificationChannel(channel);

            notification = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.rainsnow)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(alarmMessage)
                    .setAutoCancel(true)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.weatherrainy_nite_s))
                    .setContentIntent(pendingIntent)
                    .build();
            notificationManager.notify(6502, notification);
        }
    }
}
