/*
 * Tests the yt path: Helper.scanSite turns a URL into a found item of type ytdownloader whose
 * format URLs start with yt:format=. The tests then download, cancel or preview one of those
 * formats. serve loads the hls() stream, a page with no video, and a /big stream of four
 * 500000-byte, 10 s segments, 2,000,000 bytes in all.
 */
package com.torlelor.vdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class YtTest extends AppTest {
    TestServer server;
    MainActivity ma;
    TabItem ti;

    @Before
    public void serve() throws Exception {
        server = new TestServer().hls().put("/page.html", "text/html", "<html><head><title>No video</title></head><body>text</body></html>");
        String big = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n";
        for (int i = 0; i < 4; i++) {
            big += "#EXTINF:10.0,\nbig" + i + ".ts\n";
            server.put("/big/big" + i + ".ts", "video/mp2t", TestServer.segment("big" + i, 500000));
        }
        server.put("/big/index.m3u8", "application/vnd.apple.mpegurl", big + "#EXT-X-ENDLIST\n");
        ma = start().get();
        ti = TabItem.getCurTabitem();
    }

    @After
    public void stop() {
        server.close();
    }

    FoundItem scanSite(String path) {
        // Helper.scanSite gives null on success and an error text otherwise; idle lets the found
        // item arrive before it is read.
        assertNull(Helper.scanSite(ti, server.url(path)));
        idle();
        return ti.m_aListFound.get(0);
    }

    @Test
    public void scanningAStreamAddsAYtItemFirstWithAFormatPerVariant() {
        // An item already in the list checks that the yt item is put in front of it, not appended.
        ti.appendVideo(ti.createVideo("other", null, "m3u8", null, null, null));
        FoundItem fi = scanSite("/hls/master.m3u8");
        assertEquals(2, ti.m_aListFound.size());
        assertEquals("ytdownloader", fi.type);
        assertEquals(2, fi.aFormats.size());
        assertTrue(fi.aFormats.get(0).url.startsWith("yt:format="));
        assertTrue(fi.aFormats.get(0).url.endsWith("&url=" + server.url("/hls/master.m3u8")));
        assertEquals("640x360", fi.aFormats.get(0).res);
        assertEquals("1280x720", fi.aFormats.get(1).res);
    }

    @Test
    public void aPageWithoutVideoGivesYtDlpsErrorAndAddsNothing() {
        String error = Helper.scanSite(ti, server.url("/page.html"));
        assertNotNull(error);
        // The error text carries JSON with "error": true; it is also the assert message, so a
        // failure prints it.
        assertTrue(error, error.contains("\"error\": true"));
        idle();
        assertTrue(ti.m_aListFound.isEmpty());
    }

    @Test
    public void aYtFormatIsDownloadedWithProgressToTheDownloadedList() {
        FoundItem fi = scanSite("/hls/master.m3u8");
        Progress p = download(fi, fi.aFormats.get(0), DownloadToGallery.DownloadMode.NORMAL, false);
        assertEquals(100f, p.percent, 0.01f);
        assertEquals(1, DownloadedItem.m_aDownloaded.size());
        // The first format is the low variant: two 100000-byte segments, hence 200000 bytes on
        // disk.
        assertEquals(200000, new File(DownloadedItem.m_aDownloaded.get(0).fname).length());
    }

    @Test
    public void aCancelledYtDownloadStops() {
        FoundItem fi = scanSite("/hls/master.m3u8");
        download(fi, fi.aFormats.get(0), DownloadToGallery.DownloadMode.NORMAL, true);
        assertTrue(DownloadedItem.m_aDownloaded.isEmpty());
        // Cancelling stops before the second low segment is requested, and it removes the file.
        assertTrue(!server.requests.contains("/hls/low/seg1.ts"));
        assertEquals(0, videoDir().list().length);
    }

    @Test
    public void aPreviewEndsWithThePartialFileAtTheTargetPath() {
        FoundItem fi = scanSite("/big/index.m3u8");
        Progress p = download(fi, fi.aFormats.get(0), DownloadToGallery.DownloadMode.PREVIEW, false);
        File file = new File(p.fname);
        // A preview keeps a partial file at the final path: more than nothing but less than the
        // 2,000,000-byte full stream. The last segment is never fetched, and the file is not
        // listed as downloaded.
        assertTrue(file.length() > 0 && file.length() < 2000000);
        assertEquals(1, videoDir().list().length);
        assertTrue(!server.requests.contains("/big/big3.ts"));
        assertTrue(DownloadedItem.m_aDownloaded.isEmpty());
    }

    @Test
    public void aFormatsWholeNumberFileSizeIsListedWithIt() throws Exception {
        JSONObject info = new JSONObject("{\"title\":\"Clip\",\"thumbnail\":\"\",\"formats\":[{\"format_id\":\"18\","
                + "\"url\":\"https://127.0.0.1:1/clip.mp4\",\"protocol\":\"https\",\"filesize\":2500000}]}");
        // The format's JSON filesize is taken as its size in bytes; idle lets the added item
        // arrive.
        Helper.AddYTDownloaderJson(server.url("/clip"), ti, info);
        idle();
        assertEquals(2500000, ti.m_aListFound.get(0).aFormats.get(0).bytes);
    }
}
