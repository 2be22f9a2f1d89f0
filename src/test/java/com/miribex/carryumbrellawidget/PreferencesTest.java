/*
 * Tests the settings screen. Each summary line shows its stored value and is updated when that
 * value changes, and the minimum-temperature dialog's number picker writes the picked number back
 * to the shared preferences.
 */
package com.miribex.carryumbrellawidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void summariesShowDefaultsAndFollowChanges() {
        Preferences screen = Robolectric.setupActivity(Preferences.class);
        assertEquals("알람 주기 : 1시간", screen.findPreference(Preferences.PREF_ALARM_FREQ).getSummary().toString());
        assertEquals("최고 기온 : 30℃", screen.findPreference(Preferences.PREF_MAX_TEMPER).getSummary().toString());
        assertEquals("최저 기온 : -10℃", screen.findPreference(Preferences.PREF_MIN_TEMPER).getSummary().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        // The alarm frequency is stored as a string of milliseconds: 10800000 ms is 3 hours, and
        // the summary shows it as 3시간.
        prefs.edit().putString(Preferences.PREF_ALARM_FREQ, "10800000").commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("알람 주기 : 3시간", screen.findPreference(Preferences.PREF_ALARM_FREQ).getSummary().toString());
    }

    @Test
    public void numberPickerDialogStoresThePickedTemperature() {
        Preferences screen = Robolectric.setupActivity(Preferences.class);
        // Clicking the preference opens an AlertDialog whose custom view holds the NumberPicker as
        // the first child of its first child.
        screen.findPreference(Preferences.PREF_MIN_TEMPER).performClick(screen.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup custom = dialog.findViewById(android.R.id.custom);
        NumberPicker picker = (NumberPicker) ((ViewGroup) custom.getChildAt(0)).getChildAt(0);
        // The picker starts at 10, matching the default minimum of -10℃ shown without its sign.
        assertEquals(10, picker.getValue());
        assertEquals(50, picker.getMaxValue());
        picker.setValue(15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The picked number is stored unsigned and shown negated, so a stored 15 appears as -15℃.
        assertEquals(15, PreferenceManager.getDefaultSharedPreferences(screen).getInt(Preferences.PREF_MIN_TEMPER, 0));
        assertEquals("최저 기온 : -15℃", screen.findPreference(Preferences.PREF_MIN_TEMPER).getSummary().toString());
    }
}
