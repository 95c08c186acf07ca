/*
 * Stand-in for Chaquopy's AndroidPlatform (see com.chaquo.python.Python): on this machine the
 * platform needs nothing from the Context.
 */
package com.chaquo.python.android;

import android.content.Context;

import com.chaquo.python.Python;

/**
 * The Context is ignored here; Chaquopy's constructor uses it.
 */
public class AndroidPlatform extends Python.Platform {
    public AndroidPlatform(Context context) {
    }
}
