package com.torlelor.vdu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import stubs.MediaStoreStandIn;

/** Starts the app as Android does; the app's static lists are emptied as in a new process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static lists outlive a test in the same JVM; emptying them gives each test the state of a
     * fresh process.
     */
    @Before
    public void newProcess() {
        TabItem.listTabItems.clear();
        Progress.m_aProgress.clear();
        History.m_aHistory.clear();
        Bookmark.m_aBookmarks.clear();
        UrlItem.m_aUrllist.clear();
        myShareActivity.loadUrl = null;
        LoginActivity.m_fVisible = false;
        ForegroundService.m_running = 0;
        // Queries to MediaStore.AUTHORITY go to MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs main-looper tasks due now; delayed ones, such as the 500 ms progress refresh, wait,
        // so the self-repeating refresh does not loop forever.
        idle();
        return controller;
    }

    /** Runs a download as the service's worker thread does, once its progress row is listed. */
    static Progress download(FoundItem fi, VideoFormat vf, DownloadToGallery.DownloadMode mode, boolean cancel) {
        Progress p = Progress.addProgress(fi, vf, mode);
        // Lets the posted progress row be listed before the download starts.
        idle();
        p.canceled = cancel;
        DownloadToGallery.downloadVideo(fi, vf, p, mode, MainActivity.m_ma);
        // A finished or canceled download has removed its row.
        assertTrue(Progress.m_aProgress.isEmpty());
        return p;
    }

    /** The app's own folder for downloaded videos. */
    static File videoDir() {
        return new File(MainActivity.m_ma.getExternalFilesDir(null), "video");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
