package com.google.android.vending.a;

import android.content.Context;

/**
 * Stand-in for the Play licensing library's server-managed policy: it keeps no licence.
 */
public class b_2 {
    public b_2(Context context, a_2 obfuscator) {
    }
}
