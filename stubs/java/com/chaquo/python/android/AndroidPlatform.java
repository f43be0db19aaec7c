/*
 * Stand-in for Chaquopy's AndroidPlatform: the platform Python is started with, holding the
 * application it runs in.
 */
package com.chaquo.python.android;

import android.app.Application;
import android.content.Context;

import com.chaquo.python.Python;

public final class AndroidPlatform extends Python.Platform {
    private final Application application;

    public AndroidPlatform(Context context) {
        application = (Application) context.getApplicationContext();
    }

    public Application getApplication() {
        return application;
    }
}
