/*
 * Caches bitmaps by URL in a static list. The first request for a URL records an entry, starts a
 * download thread and returns null. Later requests return whatever bitmap that entry holds by
 * then, which stays null until decoding finishes or when it fails.
 */
package com.torlelor.vdu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class ImageCache {
    String url;
    // Written by the download thread and read on the UI thread.
    volatile Bitmap bmp=null;
    int state=0;

    /**
     * Gains one entry per new URL; nothing here removes entries.
     */
    static ArrayList<ImageCache> m_aList=new ArrayList<>();

    /**
     * The entry is added before the download starts, so repeated calls during a download start no
     * second one. A failed download leaves bmp null, and the URL is never fetched again.
     */
    public static Bitmap getOrDownloadImage(String url){
        for(ImageCache ic:m_aList){

            if(TextUtils.equals(ic.url, url)){
                return ic.bmp;
            }
        }

        final ImageCache ic=new ImageCache();
        ic.url=url;
        ic.bmp=null;
        m_aList.add(ic);

        new Thread("decodeStream") {
            public void run() {

                try {
                    Log.e("download", "download image "+url);
                    InputStream is = new URL(url).openStream();
                    if(is==null){
                        return;
                    }
                    // decodeStream returns null for data it cannot decode, which leaves the entry
                    // empty.
                    ic.bmp = BitmapFactory.decodeStream(is);
                    is.close();
                } catch (Exception e) {
                    Log.e("Error", "" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }.start();

        return null;
    }

}
