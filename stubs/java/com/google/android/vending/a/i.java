package com.google.android.vending.a;

/**
 * Stand-in for the Play licensing library's check callback: a = allow, b = don't allow,
 * c = application error, each with the library's reason or error code.
 */
public interface i {
    void a(int reason);

    void b(int reason);

    void c(int errorCode);
}
