/*
 * Shows the app's settings screen from an XML preference resource and writes summaries for the
 * alarm-frequency, maximum-temperature and minimum-temperature entries from the stored values.
 * onCreate sets each summary once, then registers a listener on the default shared preferences
 * that rebuilds the matching summary whenever one of those three keys changes, so the text stays
 * current while the screen is open.
 */
package com.miribex.carryumbrellawidget;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Preferences extends PreferenceActivity{
    /**
     * Each constant is the key under which a value sits in the default shared preferences; the
     * ones passed to findPreference must also be keys of entries in the loaded screen.
     */
    public static final String PREF_ALARM_SET = "PREF_ALARM_SET";
    public static final String PREF_RINGTONE_SELECT = "PREF_RINGTONE_SELECT";
    public static final String PREF_AUTO_UPDATE = "PREF_AUTO_UPDATE";
    public static final String PREF_UPDATE_FREQ = "PREF_UPDATE_FREQ";
    public static final String PREF_UPDATE_LOC = "PREF_UPDATE_LOC";
    public static final String PREF_BORDER_ENABLED = "PREF_BORDER_ENABLED";
    public static final String PREF_WORKTIME_SET = "PREF_WORKTIME_SET";
    public static final String PREF_MIDNIGHT_DISABLED = "PREF_MIDNIGHT_DISABLED";
    public static final String PREF_ALARM_FREQ = "PREF_ALARM_FREQ";
    public static final String PREF_MAX_TEMPER = "PREF_MAX_TEMPER";
    public static final String PREF_MIN_TEMPER = "PREF_MIN_TEMPER";
    public static final String PREF_SOUND_ENABLED = "PREF_SOUND_ENABLED";
	
    SharedPreferences prefs;
    // The preference manager holds its listeners only weakly, so the screen keeps this one.
    OnSharedPreferenceChangeListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The resource has to be loaded before the findPreference calls below, since they search
        // the hierarchy it builds.
        addPreferencesFromResource(R.xml.userpreferences);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        Preference p1 = findPreference(PREF_ALARM_FREQ);
        // Alarm frequency is stored as a string of milliseconds and shown in whole hours:
        // "10800000" / 3,600,000 gives 3, and integer division turns "5400000" into 1.
        p1.setSummary( getString(R.string.pref_alarm_summary)+" : " + ( Long.parseLong(prefs.getString(PREF_ALARM_FREQ, "")) / (1000*60*60) )+ "시간");
        Preference p2 = findPreference(PREF_MAX_TEMPER);
        p2.setSummary( getString(R.string.pref_max_summary)+" : " + prefs.getInt(PREF_MAX_TEMPER, 30) + "℃");
        Preference p3 = findPreference(PREF_MIN_TEMPER);
        // The minimum is stored as a positive number and the summary adds the minus sign, so a
        // stored 10 shows as "-10℃".
        p3.setSummary( getString(R.string.pref_min_summary)+" : -" + prefs.getInt(PREF_MIN_TEMPER, 10) + "℃");
        
        listener = new OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
			   	// Keys are matched ignoring case; changes to any other key leave all summaries
			   	// alone. Each branch uses the same formula and default as onCreate so the first
			   	// and later texts agree.
			   	if( key.equalsIgnoreCase(PREF_ALARM_FREQ) ){
                	Preference p = findPreference(key);
                	p.setSummary( getString(R.string.pref_alarm_summary)+" : " + ( Long.parseLong(pref.getString(key, "")) / (1000*60*60) )+ "시간");
                } else if ( key.equalsIgnoreCase(PREF_MAX_TEMPER) ){
                    Preference p = findPreference(key);
                	p.setSummary(getString(R.string.pref_max_summary)+" : " +  pref.getInt(key, 30) + "℃");
                } else if ( key.equalsIgnoreCase(PREF_MIN_TEMPER) ){
                    Preference p = findPreference(key);
                	p.setSummary(getString(R.string.pref_min_summary)+" : -" +  pref.getInt(key, 10) + "℃");
                } 
			}
		};
		prefs.registerOnSharedPreferenceChangeListener(listener);
    }

}
