/*
 * Wraps a platform WebResourceResponse so that every request for its data stream is logged before
 * the stream is returned.
 */
package com.torlelor.vdu;

import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.InputStream;

class MyWebResourceResponse extends WebResourceResponse {
    private String url;

    public MyWebResourceResponse(String mimeType, String encoding, InputStream data)
    {
        super(mimeType,encoding,data);
    }

    @Override
    public InputStream getData() {
        Log.d("vdu", "getData");
        return super.getData();
    }

}
