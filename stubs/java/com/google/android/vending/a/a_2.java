package com.google.android.vending.a;

/**
 * Stand-in for the Play licensing library's obfuscator: takes the salt, package and device id;
 * the licence server stand-in refuses every app, so nothing is ever stored with it.
 */
public class a_2 {
    /**
     * Empty here; the library derives its AES key from these three values.
     */
    public a_2(byte[] salt, String packageName, String deviceId) {
    }
}
