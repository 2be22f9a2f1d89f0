package com.miribex.carryumbrellawidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's main screen: lists the coming forecast slots of the widget's grid cell, opens the
 * settings and the intro, and is the Activity through which the widget asks for permissions.
 */
public class MainActivity extends Activity {
    // 위젯이 권한을 요청할 때 사용하는 화면
    public static MainActivity instance;

    // PTY(1: 비, 2: 진눈깨비, 3: 눈, 4: 소나기)와 SKY(1: 맑음, 2: 구름조금, 3: 구름많음, 4: 흐림)의 낮 이미지
    static final int[] PTY_IMAGES = {0, R.drawable.weatherrainy, R.drawable.weathersleet, R.drawable.weathersnowy_s, R.drawable.shower};
    /**
     * Index 0 is a placeholder so both arrays are indexed straight by the code value. A slot with
     * no SKY row keeps 0 and gets image 0.
     */
    static final int[] SKY_IMAGES = {0, R.drawable.weatherclear, R.drawable.weathercloudys, R.drawable.weathercloudym, R.drawable.weathercloudy};
    // getFCSTPop의 항목, 슬롯별 값 배열의 순서
    static final List<String> CATEGORIES = Arrays.asList("POP", "PTY", "SKY", "T3H");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);

        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Preferences.class));
            }
        });
        findViewById(R.id.btnIntro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, IntroScreen.class));
            }
        });

        ((ListView) findViewById(R.id.forecastList)).setAdapter(
                new HorizontalListViewAdapter(this, R.layout.horizontal_list_item, loadForecast()));

        // 위젯 갱신 요청 (위젯은 이 화면을 통해 위치 권한을 요청한다.)
        refreshWidget();
    }

    // 다음 예보 시각부터의 POP, PTY, SKY, T3H 값을 예보 일시별로 묶는다.
    private ArrayList<WeatherInfo> loadForecast() {
        ArrayList<WeatherInfo> items = new ArrayList<>();
        WeatherDBAdapter db = new WeatherDBAdapter(this);
        db.open();
        // This sets mfcstDate and mfcstTime, so it must run before they are read below.
        CarryUmbrellaWidget.checkingDate();
        Cursor c = db.getFCSTPop(CarryUmbrellaWidget.mfcstDate, CarryUmbrellaWidget.mfcstTime,
                CarryUmbrellaWidget.xPos, CarryUmbrellaWidget.yPos);
        // The cursor is already on its first row, so the do-while reads that row before moving.
        if (c != null) {
            // LinkedHashMap keeps the slots in the query's row order, which is the order the list
            // shows them.
            LinkedHashMap<String, float[]> slots = new LinkedHashMap<>();
            do {
                // The key is date plus time, e.g. "20261212" + "0900" = "202612120900". The
                // substrings below split it back at 8.
                String slot = c.getString(0) + c.getString(1);
                if (!slots.containsKey(slot)) {
                    // One value per CATEGORIES entry. A category with no row for the slot stays 0.
                    slots.put(slot, new float[4]);
                }
                // Columns are date, time, category, value. A category not in CATEGORIES would give
                // index -1 here.
                slots.get(slot)[CATEGORIES.indexOf(c.getString(2))] = c.getFloat(3);
            } while (c.moveToNext());
            c.close();

            for (Map.Entry<String, float[]> slot : slots.entrySet()) {
                float[] v = slot.getValue();
                // A PTY above 0 means precipitation, and its image replaces the sky image.
                int pty = (int) v[1];
                WeatherInfo info = new WeatherInfo();
                info.setValue(pty > 0 ? PTY_IMAGES[pty] : SKY_IMAGES[(int) v[2]], v[0], v[3], pty,
                        slot.getKey().substring(0, 8), slot.getKey().substring(8));
                items.add(info);
            }
        }
        db.close();
        return items;
    }

    /**
     * Sends REFRESHWIDGET to every placed widget at once.
     */
    private void refreshWidget() {
        Intent intent = new Intent(this, CarryUmbrellaWidget.class);
        intent.setAction(CarryUmbrellaWidget.REFRESHWIDGET);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(this)
                .getAppWidgetIds(new ComponentName(this, CarryUmbrellaWidget.class)));
        sendBroadcast(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 권한을 받았으면 위치 정보를 다시 요청하도록 위젯을 갱신한다.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            refreshWidget();
        }
    }
}
