/*
 * Holds a video found on a page together with its list of formats, numbered from a static counter.
 * downloadVideoFormat finds the format's parent item through vf.parentid, fills in a missing
 * siteurl from the current tab, applies an optional title and passes both to Helper.downloadVideo.
 */
package com.torlelor.vdu;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceRequest;

import java.util.ArrayList;

public class FoundItem {
    public static int bid = 1;

    /**
     * A null format is ignored. A non-null fname replaces the item's title, and the current tab's
     * url is used only when siteurl is still null.
     */
    public static void downloadVideoFormat(VideoFormat vf, String fname, DownloadToGallery.DownloadMode dm) {
        if (vf == null) return;


        FoundItem fi = TabItem.getFoundItem(vf.parentid);
        Log.d("Download", "siteurl1 " + fi.siteurl);

        if (fi.siteurl == null) {
            TabItem ti = TabItem.getCurTabitem();
            if (ti != null)
                fi.siteurl = ti.m_url;
        }
        if (fname != null)
            fi.title = fname;

        Log.d("Download", "siteurl2 " + fi.siteurl);
        Helper.downloadVideo(fi, vf, dm);
    }

        /**
         * Linear search by format id; returns null when no format has that id.
         */
        public VideoFormat getVideoFormat(int nId) {
        for (VideoFormat vf : aFormats) {
            if (vf.id == nId) {
                return vf;
            }
        }
        return null;
    }

    /**
     * Ids start at 1 and rise by one per instance within the process.
     */
    public FoundItem() {
        aFormats = new ArrayList<VideoFormat>();
        this.id = FoundItem.bid++;
    }

    int id;
    String siteurl;
    String thumb;
    String type;
    String title;
    String referer;
    WebResourceRequest request;
    Bitmap bmp=null;

    boolean canceled=false;

    int update=0;

    ArrayList<VideoFormat> aFormats;

    /**
     * Rejects a format and returns null when bytes is 0, or when bytes is at least 10 and its size
     * in kb, rounded up, is below m_minSize. With m_minSize 100, 102400 bytes (100 kb) is kept,
     * while 101376 bytes (99 kb) is rejected. An accepted format gets this item's id as parentid
     * and is appended to aFormats.
     */
    public VideoFormat addFormat(String url, String audiourl, String ext, String format, long bytes) {

        //values below 10 skip the minimum size check (size in kb, rounded up)
        if (bytes == 0 || (bytes >= 10 && (bytes + 1023) / 1024 < MySettingsFragment.m_minSize)) {
            return null;
        }

        Log.d("vdu", "addFormat " + this.id + "  " + format + "  " + url);
        VideoFormat vf = new VideoFormat();
        vf.parentid = this.id;
        vf.audiourl=audiourl;

        vf.ext=ext;
        vf.url = url;
        vf.format=format;
        vf.bytes = bytes;

        aFormats.add(vf);
        return vf;
    }
}
