package com.e.a;

import android.content.Context;

/**
 * Stand-in for the crash reporting SDK: a(Context) starts it; nothing is recorded or sent.
 */
public final class d {

    private d() {
    }

    public static void a(Context context) {
    }
}
