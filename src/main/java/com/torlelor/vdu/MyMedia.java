/*
 * Extracts a downloaded video's first audio track into its own file on the calling thread. The
 * method reports percent done through the Progress it is given. The Progress can stop the work at
 * any sample by returning false from setPercent. Finished files are added to the downloaded list.
 */
package com.torlelor.vdu;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;

public class MyMedia {

    /**
     * Copies the video's first audio track, without re-encoding, into an AAC file (MPEG-4
     * container) beside the video and adds it to the downloaded list. Stops, and deletes the new
     * file, when progress.setPercent returns false; a video with no audio track gives no file.
     */
    public static void convertVideoToAudio(String videoFile, String title, Progress progress) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        String audioFile = null;
        boolean done = false;
        try {
            extractor.setDataSource(videoFile);
            int track = -1;
            MediaFormat format = null;
            // Stops at the first track whose MIME type starts with audio/, so later audio tracks
            // are ignored.
            for (int i = 0; i < extractor.getTrackCount() && track < 0; i++) {
                format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/"))
                    track = i;
            }
            if (track < 0) {
                Log.d("MyMedia", "no audio track in " + videoFile);
                return;
            }
            extractor.selectTrack(track);
            // Without a duration the percent sent is always 0.
            long duration = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            // Uses a 1 MiB sample buffer when the track gives no maximum input size.
            int maxSize = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1024 * 1024;

            audioFile = DownloadToGallery.createNewFilename(new File(videoFile).getParentFile(), title, "m4a");
            // No file name means no file was created, so the finally block has nothing to delete.
            if (audioFile == null)
                return;
            muxer = new MediaMuxer(audioFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The source track's format is passed unchanged, so the samples are copied as they
            // are, without decoding.
            int outTrack = muxer.addTrack(format);
            muxer.start();

            ByteBuffer buffer = ByteBuffer.allocate(maxSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // readSampleData returns a negative size after the last sample, which ends the loop;
            // the size goes straight into info.
            while ((info.size = extractor.readSampleData(buffer, 0)) >= 0) {
                info.offset = 0;
                info.presentationTimeUs = extractor.getSampleTime();
                info.flags = extractor.getSampleFlags();
                muxer.writeSampleData(outTrack, buffer, info);
                // For a 10,000,000 µs track and a sample at 2,500,000 µs, 25 is sent. Returning
                // here leaves done false, so the partial file is released and deleted.
                if (!progress.setPercent(duration > 0 ? 100f * info.presentationTimeUs / duration : 0))
                    return;
                extractor.advance();
            }
            muxer.stop();
            // Set only after stop succeeds, so any exception leaves the file to be deleted.
            done = true;
        } catch (Exception e) {
            Log.e("MyMedia", "convertVideoToAudio " + videoFile + ": " + e.getMessage());
        } finally {
            extractor.release();
            if (muxer != null)
                muxer.release();
            if (!done && audioFile != null)
                new File(audioFile).delete();
        }
        // The file is listed only after the extractor and muxer are released, with fname pointing
        // at the new audio file.
        if (done) {
            progress.fname = audioFile;
            DownloadedItem.addDownloaded(progress);
        }
    }
}
