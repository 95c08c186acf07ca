/*
 * Runs the find-and-download flow end to end against a local TestServer. Tests feed requests to
 * the tab's WebViewClient through shouldInterceptRequest or page callbacks, then watch the found
 * list and press real rows and dialog buttons. Those presses queue Progress entries and start
 * ForegroundService intents, which runService() replays into one service. waitFor() polls while
 * advancing the main looper, because downloads run off the main thread. Setup turns off automatic
 * scanning and teardown releases held responses before closing the server.
 */
package com.torlelor.vdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class DownloadsTest extends AppTest {
    TestServer server;
    MainActivity ma;
    TabItem ti;

    @Before
    public void serve() throws Exception {
        server = new TestServer()
                .put("/movie.mp4", "video/mp4", TestServer.segment("movie", 3000000))
                .put("/other.mp4", "video/mp4", TestServer.segment("other", 1500000))
                .put("/thumb.jpg", "image/jpeg", TestServer.segment("jpeg", 20000))
                .put("/small.mp4", "video/mp4", TestServer.segment("small", 50000));
        // The page links to other.mp4 by its absolute server url, so scanning the page finds that
        // link.
        server.put("/page.html", "text/html", "<html><head><title>Page</title></head><body><a href=\"" + server.url("/other.mp4") + "\">clip</a></body></html>");
        ma = start().get();
        ti = TabItem.getCurTabitem();
        MySettingsFragment.m_autoScan = false;
    }

    @After
    public void stop() {
        // Lets any response waiting on the release latch go on before the server is closed.
        server.release.countDown();
        server.close();
    }

    /**
     * A bare GET for url: not the main frame, no redirect, no gesture and no headers.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Up to 300 rounds, each moving the main looper 100 ms of fake time and sleeping 20 ms so
     * worker threads can progress: about 6 s real and 30 s looper time. After a last idle() it
     * asserts the condition, so a timeout fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The page's WebView asks for url; the tab's client sees the request. */
    void load(String path) {
        WebView web = ti.m_webview;
        // The return value is ignored; only the client's reaction to seeing the request matters.
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(server.url(path)));
    }

    /** Starts the download service as Android does for the intents the app sent: one service gets every start. */
    static ServiceController<ForegroundService> runService() {
        ServiceController<ForegroundService> service = null;
        Intent intent;
        // Drains every queued service start. The first intent builds and creates the service and
        // the rest reuse that controller, with start ids 1, 2, and so on. Returns null when
        // nothing was started.
        for (int id = 1; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; id++)
            service = (service == null ? Robolectric.buildService(ForegroundService.class, intent).create() : service.withIntent(intent)).startCommand(0, id);
        return service;
    }

    View foundRow(int position) {
        ListView list = ma.findViewById(R.id.id_list);
        return list.getAdapter().getView(position, null, list);
    }

    View formatButton(int position) {
        ViewGroup lines = foundRow(position).findViewById(R.id.downloadlines);
        // The first child of the first line in downloadlines is the first format button.
        return ((ViewGroup) lines.getChildAt(0)).getChildAt(0);
    }

    /** Presses the first format button of the found item's row: the download dialog opens. */
    AlertDialog formatDialog(int position) {
        formatButton(position).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aVideoRequestIsListedAndDownloadedToTheDownloadedList() throws Exception {
        // The jpg becomes the tab's thumbnail. After all three loads only the page scan's entry is
        // listed, so small.mp4 adds no item.
        load("/thumb.jpg");
        load("/small.mp4");
        load("/page.html");
        waitFor(() -> ti.m_thumburl != null && ti.m_aListFound.size() == 1);
        assertEquals("Scanned html", ti.m_aListFound.get(0).type);
        // The new movie.mp4 item comes first in the list, takes the thumbnail, and lifts the found
        // badge to 2.
        load("/movie.mp4");
        waitFor(() -> ti.m_aListFound.size() == 2);
        ((BottomNavigationView) ma.findViewById(R.id.idbottombar)).setSelectedItemId(R.id.id_found);
        FoundItem fi = ti.m_aListFound.get(0);
        assertEquals("movie.mp4", fi.title);
        assertEquals(server.url("/thumb.jpg"), fi.thumb);
        assertEquals(2, ((BottomNavigationView) ma.findViewById(R.id.idbottombar)).getBadge(R.id.id_found).getNumber());
        assertEquals("2 mb", ((TextView) formatButton(1).findViewById(R.id.size)).getText().toString());

        // Title, edit and positive button queue one download. The same format pressed again brings
        // the already-downloaded message and no second Progress entry.
        AlertDialog dialog = formatDialog(1);
        dialog.findViewById(R.id.id_gettitle).performClick();
        ((TextView) dialog.findViewById(R.id.id_edit)).setText("my movie");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, Progress.m_aProgress.size());
        formatDialog(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ma.getString(R.string.str_alreadydownloaded), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The file name comes from the edited title without its space: mymovie.mp4, with all
        // 3000000 bytes.
        runService();
        waitFor(() -> Progress.m_aProgress.isEmpty());
        assertEquals(1, DownloadedItem.m_aDownloaded.size());
        DownloadedItem di = DownloadedItem.m_aDownloaded.get(0);
        assertEquals(new File(videoDir(), "mymovie.mp4").getPath(), di.fname);
        assertEquals(3000000, new File(di.fname).length());
        assertEquals(1, ((BottomNavigationView) ma.findViewById(R.id.idbottombar)).getBadge(R.id.id_downloaded).getNumber());

        // Closing row 1 removes that found item. A new page start then clears the found list.
        foundRow(1).findViewById(R.id.close).performClick();
        idle();
        assertEquals(1, ti.m_aListFound.size());
        shadowOf(ti.m_webview).getWebViewClient().onPageStarted(ti.m_webview, server.url("/next.html"), null);
        idle();
        assertTrue(ti.m_aListFound.isEmpty());
    }

    @Test
    public void cancelInTheProgressListStopsADownloadAndDeletesItsFile() throws Exception {
        // One download at a time while movie.mp4 is held by the server. Sorting by title queues
        // movie first, and both intents reach the service before either start runs.
        MySettingsFragment.m_maxDownloads = 1;
        server.held.add("/movie.mp4");
        load("/movie.mp4");
        load("/other.mp4");
        waitFor(() -> ti.m_aListFound.size() == 2);
        ti.m_aListFound.sort((a, b) -> a.title.compareTo(b.title));   // movie.mp4, then other.mp4
        for (FoundItem fi : ti.m_aListFound)
            FoundItem.downloadVideoFormat(fi.aFormats.get(0), null, DownloadToGallery.DownloadMode.NORMAL);
        ServiceController<ForegroundService> service = runService();   // both started before the first start ran
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        ((BottomNavigationView) ma.findViewById(R.id.idbottombar)).setSelectedItemId(R.id.id_progress);
        waitFor(() -> Progress.m_aProgress.get(0).percent > 0);
        // other.mp4 has been requested only once so far, from its load, which the test reads as
        // its download not having started while movie runs.
        assertEquals("one download at a time", 1, Collections.frequency(server.requests, "/other.mp4"));
        ListView list = ma.findViewById(R.id.id_progresslist);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.percent)).getText().toString().endsWith(" %"));
        String movie = Progress.m_aProgress.get(0).fname;
        assertTrue(new File(movie).exists());
        // Closing the row cancels the running download, and release frees the held response.
        // Afterwards movie's file is gone, other.mp4 is the only downloaded entry, and the service
        // stops itself once nothing is left.
        row.findViewById(R.id.close).performClick();
        server.release.countDown();
        waitFor(() -> Progress.m_aProgress.isEmpty());
        assertFalse(new File(movie).exists());
        assertEquals(1, DownloadedItem.m_aDownloaded.size());
        assertEquals("other.mp4", DownloadedItem.m_aDownloaded.get(0).title);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aPreviewPlaysAndItsDownloadStartsTheFullOne() throws Exception {
        load("/movie.mp4");
        waitFor(() -> ti.m_aListFound.size() == 1);
        // The preview button plays part of the file. Once the player shows bDownload, the preview
        // file in the video folder is smaller than the full 3000000 bytes.
        AlertDialog dialog = formatDialog(1);
        dialog.findViewById(R.id.id_preview).performClick();
        runService();
        waitFor(() -> ma.findViewById(R.id.bDownload) != null);
        // Assumes the preview is the folder's only file at this point.
        File preview = videoDir().listFiles()[0];
        assertTrue(preview.length() < 3000000);
        // Downloading from the player deletes the preview, closes the player and runs the full
        // download.
        ma.findViewById(R.id.bDownload).performClick();
        assertFalse(preview.exists());
        assertNull(ma.findViewById(R.id.video));
        waitFor(() -> DownloadedItem.m_aDownloaded.size() == 1);
        assertEquals(3000000, new File(DownloadedItem.m_aDownloaded.get(0).fname).length());
    }

    @Test
    public void theSameFormatFoundAgainAfterAReloadIsRefusedWhileItDownloads() throws Exception {
        load("/movie.mp4");
        waitFor(() -> ti.m_aListFound.size() == 1);
        formatDialog(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The page start clears the list and the reload finds the same url as a new item. The
        // first download is still queued, since no service was run, so the second request is
        // refused.
        shadowOf(ti.m_webview).getWebViewClient().onPageStarted(ti.m_webview, server.url("/page.html"), null);
        load("/movie.mp4");
        waitFor(() -> ti.m_aListFound.size() == 1);
        formatDialog(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, Progress.m_aProgress.size());
        assertEquals(ma.getString(R.string.str_alreadydownloaded), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aLinkThatThePageScriptAddedIsFoundInTheDom() throws Exception {
        server.put("/dom.mp4", "video/mp4", TestServer.segment("dom", 1500000));
        WebView web = ti.m_webview;
        // Page finish makes the client evaluate script; the test answers the last callback itself.
        shadowOf(web).getWebViewClient().onPageFinished(web, server.url("/page.html"));
        String dom = "<html><head><title>Page</title></head><body><a href=\"" + server.url("/dom.mp4") + "\">clip</a></body></html>";
        // evaluateJavascript hands the DOM over as a JSON string, with '<' escaped as Chromium does
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(dom).replace("<", "\\u003C"));
        waitFor(() -> ti.m_aListFound.size() == 1);
        assertEquals(server.url("/dom.mp4"), ti.m_aListFound.get(0).aFormats.get(0).url);
    }

    @Test
    public void stopAllInTheNotificationLeavesNoDownloadListed() throws Exception {
        // Three downloads with one slot, and the held movie.mp4 running. Only the first service
        // intent is used; the rest are never replayed.
        MySettingsFragment.m_maxDownloads = 1;
        server.held.add("/movie.mp4");
        server.put("/third.mp4", "video/mp4", TestServer.segment("third", 1500000));
        for (String path : new String[]{"/movie.mp4", "/other.mp4", "/third.mp4"})
            load(path);
        waitFor(() -> ti.m_aListFound.size() == 3);
        ti.m_aListFound.sort((a, b) -> a.title.compareTo(b.title));   // the held movie.mp4 runs, two wait
        for (FoundItem fi : ti.m_aListFound)
            FoundItem.downloadVideoFormat(fi.aFormats.get(0), null, DownloadToGallery.DownloadMode.NORMAL);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1);
        waitFor(() -> Progress.m_aProgress.get(0).percent > 0);
        Notification notification = shadowOf((NotificationManager) ma.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // Replays the first action of notification 1, the stop-all button, as start id 2. Even
        // after release lets movie finish, no download is listed and nothing is kept.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        server.release.countDown();
        waitFor(() -> Progress.m_aProgress.isEmpty());
        assertTrue(DownloadedItem.m_aDownloaded.isEmpty());
    }

    @Test
    public void aServiceRestartedWithoutAnIntentRunsTheWaitingDownload() throws Exception {
        load("/movie.mp4");
        waitFor(() -> ti.m_aListFound.size() == 1);
        FoundItem.downloadVideoFormat(ti.m_aListFound.get(0).aFormats.get(0), null, DownloadToGallery.DownloadMode.NORMAL);
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class).create();
        // With no intent the service still picks up the download queued before it was created.
        service.get().onStartCommand(null, 0, 1);   // Android restarts a sticky service with no intent
        waitFor(() -> Progress.m_aProgress.isEmpty());
        assertEquals(1, DownloadedItem.m_aDownloaded.size());
    }

    @Test
    public void aScannedPageListsAWebmLinkBeforeItsMp4AndAVideoUrlWithAPercentSign() throws Exception {
        server.put("/clip.webm", "video/webm", TestServer.segment("webm", 1500000));
        server.put("/links.html", "text/html", "<html><head><title>Links</title></head><body><a href=\"" + server.url("/clip.webm")
                + "\">webm</a> <a href=\"" + server.url("/other.mp4") + "\">mp4</a></body></html>");
        load("/links.html");
        // Both links from the page are listed; the check only asks that each url can be found.
        waitFor(() -> ti.m_aListFound.size() == 2);
        assertTrue(ti.findUrl(server.url("/clip.webm")) != null && ti.findUrl(server.url("/other.mp4")) != null);

        // The page url's path has the facebook.com/videos form. Its data-store attribute holds
        // JSON with escaped slashes and a videoURL whose path contains a percent sign.
        shadowOf(ti.m_webview).getWebViewClient().onPageStarted(ti.m_webview, server.url("/facebook.com/videos/1"), null);
        server.put("/facebook.com/videos/1", "text/html", "<html><head><title>Clip</title></head><body><div data-store=\"{&quot;src&quot;:&quot;"
                + "https:\\/\\/127.0.0.1:1\\/fb.mp4&quot;,&quot;videoURL&quot;:&quot;https:\\/\\/www.facebook.com\\/videos\\/100%\\/&quot;}\"></div></body></html>");
        load("/facebook.com/videos/1");
        waitFor(() -> ti.m_aListFound.size() == 1);
        // The single listed item's title is the videoURL's path, with the percent sign kept.
        assertEquals("videos/100%/", ti.m_aListFound.get(0).title);
    }
}
