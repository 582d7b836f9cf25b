// Stands in for the maker's common library: it keeps the application context it is initialised with.
package com.yqjc.common;

import android.content.Context;

public final class Yqjclib {
    private static Context context;

    private Yqjclib() {
    }

    /** Initialises the library with the application's context. */
    public static void d(Context context) {
        Yqjclib.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
