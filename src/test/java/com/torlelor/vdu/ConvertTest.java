/*
 * Checks the step that pulls the audio track out of a downloaded video. Each test registers fake
 * tracks with Robolectric's ShadowMediaExtractor under a file path, then lets the app process that
 * path. A CONVERT download must list both the video and an .m4a beside it that holds exactly the
 * registered audio bytes. A video with no audio track must add no entry and no file.
 */
package com.torlelor.vdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

public class ConvertTest extends AppTest {
    /**
     * Shared by the track setup and the final assertion, so the extracted file can be compared
     * byte for byte with what the fake extractor serves.
     */
    static final byte[] AUDIO = TestServer.segment("aac-frame", 3000);

    /**
     * Keys the fake tracks by the path's DataSource, so they must be added before the app opens
     * that same path with a MediaExtractor. The video track is always added; the audio track only
     * when withAudio is set.
     */
    static void tracks(String path, boolean withAudio) {
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 640, 360), TestServer.segment("h264", 5000));
        if (withAudio)
            ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), AUDIO);
    }

    @Test
    public void aConvertDownloadAddsTheVideoAndItsAudio() throws Exception {
        // The server's bytes are only what gets downloaded; the track data the conversion sees
        // comes from tracks(), not from these bytes.
        try (TestServer server = new TestServer().put("/clip.mp4", "video/mp4", TestServer.segment("video", 20000))) {
            MainActivity ma = start().get();
            // The path where the download is expected to land, so the tracks are registered there
            // before the download starts.
            File video = new File(ma.getExternalFilesDir(null), "video/clip.mp4");
            tracks(video.getPath(), true);
            FoundItem fi = TabItem.getCurTabitem().createVideo("clip", null, "loaded Video", null, server.url("/"), null);
            VideoFormat vf = fi.addFormat(server.url("/clip.mp4"), null, "mp4", "video/mp4", 1);
            download(fi, vf, DownloadToGallery.DownloadMode.CONVERT, false);

            // Two entries: the video itself and the audio file with the same base name and an .m4a
            // extension.
            assertEquals(2, DownloadedItem.m_aDownloaded.size());
            File audio = new File(ma.getExternalFilesDir(null), "video/clip.m4a");
            assertTrue(DownloadedItem.m_aDownloaded.stream().anyMatch(d -> d.fname.equals(audio.getPath())));
            assertTrue(DownloadedItem.m_aDownloaded.stream().anyMatch(d -> d.fname.equals(video.getPath())));
            assertArrayEquals(AUDIO, Files.readAllBytes(audio.toPath()));
        }
    }

    @Test
    public void aVideoWithoutAudioAddsNothing() throws Exception {
        MainActivity ma = start().get();
        File dir = videoDir();
        File video = new File(dir, "silent.mp4");
        // The && short-circuits, so the empty file is created only when the folder was newly made;
        // both must succeed.
        assertTrue(dir.mkdirs() && video.createNewFile());
        tracks(video.getPath(), false);
        Progress p = new Progress();
        p.title = "silent";
        p.fname = video.getPath();
        DownloadedItem di = DownloadedItem.addDownloaded(p);

        DownloadedItem.convertToAac_async(di.id);
        // Parsed as (i < 100 && progress not empty) || i == 0, so the body runs at least once even
        // if no progress entry exists yet. It then polls up to 100 times at 50 ms, about 5 s,
        // while one remains.
        for (int i = 0; i < 100 && !Progress.m_aProgress.isEmpty() || i == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        // Still only the entry added by hand, and silent.mp4 is the folder's only file.
        assertEquals(1, DownloadedItem.m_aDownloaded.size());
        assertEquals(1, dir.list().length);
    }
}
