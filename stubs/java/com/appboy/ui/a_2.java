package com.appboy.ui;

/**
 * Stand-in for Appboy's feedback listener: a() is called when the feedback was sent.
 */
public interface a_2 {
    void a();
}
