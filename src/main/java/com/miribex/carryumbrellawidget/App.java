/*
 * Application subclass whose startup just runs the platform's default initialization.
 */
package com.miribex.carryumbrellawidget;

import android.app.Application;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
