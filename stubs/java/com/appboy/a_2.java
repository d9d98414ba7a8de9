package com.appboy;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Appboy SDK entry point: a(Context) gives the instance, a(String) logs a custom
 * event (to the Android log, tag "Appboy") instead of sending it.
 */
public class a_2 {

    private static final a_2 INSTANCE = new a_2();

    public static a_2 a(Context context) {
        return INSTANCE;
    }

    public boolean a(String eventName) {
        Log.i("Appboy", "custom event: " + eventName);
        return true;
    }
}
