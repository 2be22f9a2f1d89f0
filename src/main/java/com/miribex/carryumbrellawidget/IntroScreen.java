/*
 * Intro screen that shows the intro text, built by joining four string resources, in an outlined
 * text view. On API 19 and above it first switches to a light overscan theme with no action bar
 * and makes the navigation bar translucent.
 */
package com.miribex.carryumbrellawidget;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class IntroScreen extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Build.VERSION.SDK_INT >= 19) {
            setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Overscan);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;

        if(height > 800) {
            setContentView(R.layout.hemianiinfo);
        } else {
            setContentView(R.layout.hemianiinfo);
        }

        // The four parts are joined with no separators, so any spacing or line breaks must already
        // be in the resources.
        String infoText = getString(R.string.introText1) + getString(R.string.introText2) + getString(R.string.introText3) + getString(R.string.introText4);
        ((OutlineTextView)findViewById(R.id.IntroText)).setText(infoText);
    }
}
