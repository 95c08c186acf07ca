/*
 * Keeps a static list of download and conversion jobs that the progress list adapter reads
 * directly. Jobs are created by the two factory methods, which give each one a new id from bid and
 * post the insertion to the UI thread. Workers report through setPercent, which returns false once
 * the user has cancelled the job. Cancelling only sets a flag; removeProgress takes the job out of
 * the list and refreshes the badge and message.
 */
package com.torlelor.vdu;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ListView;

import java.util.ArrayList;

public class Progress {
    /**
     * Next id to hand out. Ids start at 1 and increase for the life of the process, so a removed
     * job's id is never reused.
     */
    public static int bid = 1;
    static ArrayList<Progress> m_aProgress = new ArrayList<Progress>();

    static int m_badgeNumber;

    static Progress getFirstWaiting() {
        for (Progress p : m_aProgress) {
            if (p.waiting)
                return p;
        }
        return null;
    }
    static Progress getFirstWaitingPreview() {
        for (Progress p : m_aProgress) {
            if (p.waiting && p.downloadmode==DownloadToGallery.DownloadMode.PREVIEW)
                return p;
        }
        return null;
    }
    static void removeProgress(int id) {
        for (Progress p : m_aProgress) {
            if (p.id == id) {
                // Returning right after the removal ends the for-each loop, which would otherwise
                // throw ConcurrentModificationException on its next step.
                m_aProgress.remove(p);
                Log.d("CurlHelper", "removeProgress:" + id);
                MainActivity.m_ma.updateBadge(m_aProgress.size(),R.id.id_progress);
                MainActivity.m_ma.updateMessage(MainActivity.MainMode.PROGRESS);
                return;
            }
        }
    }

    static Progress getProgressForUrl(String url) {
        for (Progress p : m_aProgress) {
            if (p.url == url)
                return p;
        }
        return null;
    }

    static void cancelProgress(int id) {
        for (Progress p : m_aProgress) {
            if (p.id == id) {
                Log.d("CurlHelper", "cancelprogress "+id);
                p.canceled=true;
                return;
            }
        }
    }

    // Adds on the UI thread; a new preview cancels any running preview
    static void addProgressToListAsync(final Progress p) {
        ListView lv = MainActivity.m_ma.m_layout.findViewById(R.id.id_progresslist);
        // Posting to the list view makes every insertion happen on the UI thread, where the
        // adapter reads the list. The new job is therefore not in the list yet when addProgress
        // returns.
        lv.post(new Runnable() {
            @Override
            public void run() {
                if (p.downloadmode == DownloadToGallery.DownloadMode.PREVIEW) {
                    // Inside this loop p is each existing list entry, not the new job, so every
                    // older preview is flagged before the new one is added.
                    for (Progress p : m_aProgress) {
                        if (p.downloadmode == DownloadToGallery.DownloadMode.PREVIEW) {
                            Log.d("CurlHelper", "cancelprogress preview " + p.id);
                            p.canceled = true;
                        }
                    }
                }
                m_aProgress.add(p);
                MainActivity.m_ma.updateBadge(m_aProgress.size(),R.id.id_progress);
                MainActivity.m_ma.updateMessage(MainActivity.MainMode.PROGRESS);
            }
        });
    }

    FoundItem fi;
    String siteurl;
    String title;
    String fname;
    VideoFormat vf;
    Bitmap bmp = null;

    float percent = 0;
    int id;
    DownloadToGallery.DownloadMode downloadmode;
    boolean waiting = true;
    boolean canceled=false;
    String url;

    public static Progress addProgress(FoundItem fi, VideoFormat vf, DownloadToGallery.DownloadMode downloadmode) {
        Log.d("share", "addProgress siteurl: " + fi.siteurl);
        Progress p = new Progress();
        p.fi = fi;
        p.vf = vf;
        p.downloadmode = downloadmode;
        p.percent = 0;
        p.siteurl = fi.siteurl;
        p.title = fi.title;
        // Set to "*" here; conversions pass a real file name instead.
        p.fname = "*";
        p.url = vf.url;
        p.bmp = fi.bmp;
        p.id = bid++;
        addProgressToListAsync(p);
        return p;
    }
    public static Progress addProgressConvert(String fname, String title) {
        Log.d("share", "addProgress title: " + fname);
        Progress p = new Progress();
        // fi and vf both null mark a conversion job; the adapter checks this to pick its label.
        p.fi = null;
        p.vf = null;
        p.downloadmode = DownloadToGallery.DownloadMode.NORMAL;
        p.percent = 0;
        p.siteurl = "";
        p.title = title;
        p.fname = fname;
        p.url = "Converting to aac";
        p.bmp = null;
        p.id = bid++;
        addProgressToListAsync(p);
        return p;
    }

    public boolean setPercent(float percent) {
        this.percent = percent;
        // Returning false tells the worker that the user cancelled, so the worker must poll this
        // to stop.
        return !canceled;
    }
    public static boolean setPercent(int id, float percent) {
        for (Progress p : m_aProgress) {
            if (p.id == id)
                return p.setPercent(percent);
        }
        // An unknown id returns true, which also covers a job whose insertion has not reached the
        // UI thread yet.
        return true;
    }
}
