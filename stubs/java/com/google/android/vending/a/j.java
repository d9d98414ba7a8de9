package com.google.android.vending.a;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the Play licensing library's licence checker: the licence server ALWAYS refuses
 * (not licensed); no key is read. Without the CHECK_LICENSE permission it reports an
 * application error, as the library does.
 */
public class j {
    /** The server's "not licensed" answer. */
    static final int NOT_LICENSED = 0x0231;
    /** The library's "missing permission" application error. */
    static final int ERROR_MISSING_PERMISSION = 6;

    private final Context context;

    /**
     * Policy and key go unused here; the library rejects a bad key and consults the policy first.
     */
    public j(Context context, b_2 policy, String publicKey) {
        this.context = context;
    }

    /** Runs the check; the answer reaches the callback before this returns. */
    public void a(i callback) {
        if (context.checkCallingOrSelfPermission("com.android.vending.CHECK_LICENSE")
                != PackageManager.PERMISSION_GRANTED) {
            callback.c(ERROR_MISSING_PERMISSION);
        } else {
            callback.b(NOT_LICENSED);
        }
    }
}
