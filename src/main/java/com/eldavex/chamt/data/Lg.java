package com.eldavex.chamt.data;

import android.util.Log;

public class Lg {
    private static final String TAG = "chamt";

    // Formats only when arguments are given, so a raw message may hold a stray '%'.
    public static void ifr(String msg, Object... args) {
        Log.i(TAG, args.length == 0 ? msg : String.format(msg, args));
    }

    public static void i(String msg, Exception e) {
        // Failures are logged at info level, with their stack trace.
        Log.i(TAG, msg, e);
    }
}
