/*
 * Checks HLS handling against a local TestServer loaded with the hls() playlists. serve starts the
 * server and the activity before each test, and stop closes the server afterwards. scan passes a
 * URL to Helper.scanM3u8, runs queued work with idle, and returns the first item found in the
 * current tab. The tests then check that item's formats, or download it or cancel it.
 */
package com.torlelor.vdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HlsTest extends AppTest {
    TestServer server;
    MainActivity ma;
    TabItem ti;

    @Before
    public void serve() throws Exception {
        server = new TestServer().hls();
        ma = start().get();
        ti = TabItem.getCurTabitem();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Only the first found item is returned, so a test that scans twice must clear m_aListFound in
     * between, as the media-playlist check does.
     */
    FoundItem scan(String path) {
        Helper.scanM3u8(null, null, server.url(path), ti, null, null);
        idle();
        return ti.m_aListFound.get(0);
    }

    @Test
    public void aMasterPlaylistGivesOneItemWithAFormatPerVariant() {
        FoundItem fi = scan("/hls/master.m3u8");
        assertEquals(1, ti.m_aListFound.size());
        assertEquals(2, fi.aFormats.size());
        assertEquals("m3u8:id=0&url=" + server.url("/hls/master.m3u8"), fi.aFormats.get(0).url);
        assertEquals("640x360", fi.aFormats.get(0).format);
        // The expected size is bandwidth / 8 times the 15.5 s the variant's two segments last (10
        // + 5.5): 800000 * 155 / 80 = 1,550,000 bytes.
        assertEquals(800000L * 155 / 80, fi.aFormats.get(0).bytes);
        assertEquals("1280x720", fi.aFormats.get(1).format);
        assertEquals(1600000L * 155 / 80, fi.aFormats.get(1).bytes);

        // a media playlist is one stream, its bandwidth from its first segment (100000 bytes, 10 s)
        MySettingsFragment.m_minSize = 100;
        ti.m_aListFound.clear();
        FoundItem media = scan("/hls/low/index.m3u8");
        assertEquals(1, media.aFormats.size());
        // 100000 bytes in 10 s is 80000 bit/s, so 80000 * 155 / 80 = 155,000 bytes for the whole
        // 15.5 s.
        assertEquals(80000L * 155 / 80, media.aFormats.get(0).bytes);
    }

    @Test
    public void aVariantIsDownloadedInOrderToTheDownloadedList() throws Exception {
        FoundItem fi = scan("/hls/master.m3u8");
        Progress p = download(fi, fi.aFormats.get(1), DownloadToGallery.DownloadMode.NORMAL, false);
        assertEquals(1, DownloadedItem.m_aDownloaded.size());
        DownloadedItem di = DownloadedItem.m_aDownloaded.get(0);
        assertEquals(p.fname, di.fname);
        assertEquals(videoDir().getPath(), new File(di.fname).getParent());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(TestServer.segment("high0", 200000));
        expected.write(TestServer.segment("high1", 200000));
        // The file must be exactly the two 200000-byte high segments joined in playlist order,
        // 400,000 bytes; the mark written into each segment makes a swap or a repeat fail, and no
        // low segment may be fetched.
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(new File(di.fname).toPath()));
        assertFalse(server.requests.contains("/hls/low/seg0.ts"));
    }

    @Test
    public void aCancelledDownloadStopsAndLeavesNoFile() {
        FoundItem fi = scan("/hls/master.m3u8");
        download(fi, fi.aFormats.get(0), DownloadToGallery.DownloadMode.NORMAL, true);
        // The cancel lands after the first segment was requested and before the second, and the
        // partial file must be removed too.
        assertTrue(server.requests.contains("/hls/low/seg0.ts"));
        assertFalse(server.requests.contains("/hls/low/seg1.ts"));
        assertEquals(0, videoDir().list().length);
        assertTrue(DownloadedItem.m_aDownloaded.isEmpty());
    }

    @Test
    public void aMissingPlaylistFails() {
        FoundItem fi = ti.createVideo("gone", null, "m3u8", null, null, null);
        // The format points at a path the server does not hold, so the playlist request gets a
        // 404.
        fi.addFormat("m3u8:id=0&url=" + server.url("/hls/gone.m3u8"), null, "mp4", "?", 5000000);
        ti.m_aListFound.add(fi);
        download(fi, fi.aFormats.get(0), DownloadToGallery.DownloadMode.NORMAL, false);
        assertTrue(DownloadedItem.m_aDownloaded.isEmpty());
        assertEquals(0, videoDir().list().length);
        // handleM3u reports the failure as a string that starts with *HTTP and the status.
        assertTrue(CurlHelper.handleM3u(server.url("/hls/gone.m3u8"), null, "info", "", 0, 0, 0, "", "").startsWith("*HTTP 404"));
    }
}
