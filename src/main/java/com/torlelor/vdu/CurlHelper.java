/*
 * Gives native code two helpers: the absolute path of cacert.pem in the app's private files
 * directory, and a progress callback that forwards a percentage to Progress. handleM3u is declared
 * native and receives, among other arguments, the progress id that setPercent takes.
 */
package com.torlelor.vdu;

import android.content.Context;

import java.io.File;

public class CurlHelper
{
    private static final String CA_BUNDLE_NAME = "cacert.pem";

    public static String getCaBundlePath(Context context)
    {
        // This only builds the path; it does not check that the file exists.
        File caFile = new File(context.getApplicationContext().getFilesDir(), CA_BUNDLE_NAME);
        return caFile.getAbsolutePath();
    }

    public static int setPercent (int progressId, int percent)
    {
        // Returns 1 when Progress.setPercent reports true and 0 otherwise.
        return Progress.setPercent(progressId, percent) ? 1 : 0;
    }

    /**
     * Implemented in native code, which has to be loaded before the first call.
     */
    public static native String handleM3u
    (
        String url,
        String file,
        String mode,
        String language,
        int streamId,
        int progressId,
        int maxKB,
        String range,
        String codec
    );
}
