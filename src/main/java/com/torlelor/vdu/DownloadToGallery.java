/*
 * Downloads a chosen video format of a found item either into the public Movies area or into the
 * app's own video folder, then hands the file on for preview playback, the downloaded list or
 * audio conversion. downloadVideo is the entry point: URLs starting with "m3u8:" or "yt:" go
 * through DownloadM3uToGallery, which fills a file via CurlHelper.handleM3u or a Python module,
 * while other URLs are opened with HttpURLConnection and streamed by downloadStreamToGallery. Each
 * path splits on API level 29: below it files are written by path and media-scanned, from 29 on
 * gallery saves insert a MediaStore row with IS_PENDING 1, write through a file descriptor, then
 * clear IS_PENDING. The shared Progress object holds the output name in fname and takes
 * percentages through setPercent, whose false result stops the copy loops; downloadVideo removes
 * it from the progress list on every exit. The rename and move helpers apply the same version
 * split to items already downloaded.
 */
package com.torlelor.vdu;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadToGallery {
    /**
     * Preview limit in KB for plain URL downloads, compared with totalSize / 1024 after each read.
     */
    static int m_maxKBDefaultFile = 2400;
    /**
     * Preview limit handed as maxSize to the m3u and yt downloaders; outside PREVIEW they get 0
     * instead.
     */
    static int m_maxKBDefaultM3u = 1200;

    /**
     * NORMAL saves and records the file, PREVIEW caps the size, keeps the file in the app folder
     * and plays it, CONVERT saves and records it and then starts audio conversion.
     */
    public enum DownloadMode
    {
        NORMAL,
        PREVIEW,
        CONVERT
    }



    /**
     * Returns the path of the first candidate that does not exist yet, trying title.ext and then
     * up to 999 numbered names, or null if every candidate is taken. The file itself is not
     * created here.
     */
    public static String createNewFilename(File path, String title, String ext)
    {
        String filteredTitle = "";
        // Spaces and punctuation are dropped. A title with no allowed characters gives an empty
        // base name such as ".mp4".
        String allowd = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-.";
        // Each character is kept only if it appears in allowd, so "My Clip!" becomes "MyClip".
        for(int i=0; i < title.length();i++)
        {
            if (allowd.indexOf(title.charAt(i)) >= 0)
                filteredTitle += title.charAt(i);
        }

        // The random offset 0..9999 is added to the counter, so with randDigit 4321 the numbered
        // tries run "_4322", "_4323" and so on up to "_5320" for i = 999.
        int randDigit = (int)(Math.random() * 10000);
        for(int i=0; i < 1000;i++)
        {
            File file;
            if (i == 0)
                file = new File(path, filteredTitle + "."+ ext);
            else
                file = new File(path, filteredTitle + "_"+ (i + randDigit) +  "."+ ext);
            if (!file.exists())
            {
                Log.d("createNewFilename",file.getPath());
                return file.getPath();
            }
        }
        Log.d("createNewFilename","null");
        // Reached only when all 1000 candidates exist; every caller in this class treats null as a
        // failed download or move.
        return null;
    }



    /**
     * Both URL kinds share the same follow-up when their helper returns true: if the user
     * cancelled meanwhile, the partial file at progress.fname is deleted; PREVIEW posts playback;
     * other modes record the download, and CONVERT then converts it to audio.
     */
    public static void downloadVideo(final FoundItem fi,final VideoFormat vf, final Progress progress,final DownloadMode dm, final Context context)
    {
        try
        {
            // indexOf(...) == 0 is a prefix test; these pseudo-URLs carry parameters that
            // DownloadM3uToFile and DownloadYtToFile parse.
            if ((vf.url.indexOf("m3u8:") == 0) || (vf.url.indexOf("yt:") == 0)) {
                if (DownloadM3uToGallery(context, progress, fi, vf, dm))
                {
                    if (progress.canceled)
                    {
                        // Deleting by path relies on the helper having set progress.fname before
                        // or during the download.
                        new File(progress.fname).delete();
                        Progress.removeProgress(progress.id);
                        return;
                    }
                    if (dm == DownloadMode.PREVIEW) {
                        // Posting to m_layout runs the playback on that view's UI thread instead
                        // of the download thread.
                        MainActivity.m_ma.m_layout.post(new Runnable() {
                            public void run() {
                                myVideoView.playDownloaded(progress.fname, progress.title, null, DownloadMode.PREVIEW, fi, vf);
                            }
                        });
                    } else {
                        DownloadedItem.addDownloaded(progress);
                        // CONVERT starts only after addDownloaded, so the video is already in the
                        // downloaded list when its audio copy is made.
                        if (dm == DownloadMode.CONVERT) {
                            progress.vf = null;
                            progress.fi = null;
                            MyMedia.convertVideoToAudio(progress.fname, progress.title, progress);
                        }
                    }
                }
                // Reached whether the helper succeeded or not, so a failed m3u or yt download also
                // leaves the progress list.
                Progress.removeProgress(progress.id);
                return;
            }

            URL url = new URL(vf.url);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            // The item's own referer is preferred; if it is null, the Referer header of the
            // captured request is used.
            String referer = fi.referer;
            if (referer == null)
                referer = Helper.getRequestHeader(fi.request,"Referer");


            if (referer != null) {
                Log.d("Curlhelper","Set Referer:" + referer);
                urlConnection.setRequestProperty("Referer", referer);
            }


            // getContentLength returns -1 when the server sends no length; the stream helpers then
            // assume 100 MB for percentages.
            long contentLength = urlConnection.getContentLength();
            // getInputStream throws for HTTP error statuses, which sends the flow to the catch
            // below.
            if (downloadStreamToGallery(context,progress ,urlConnection.getInputStream(), fi, vf, contentLength, dm))
            {
                if (progress.canceled)
                {
                    new File(progress.fname).delete();
                    Progress.removeProgress(progress.id);
                    return ;
                }

                if (dm == DownloadMode.PREVIEW) {
                    MainActivity.m_ma.m_layout.post(new Runnable() {
                        public void run() {
                            myVideoView.playDownloaded(progress.fname, progress.title, null, DownloadMode.PREVIEW,fi,vf);
                        }
                    });
                }
                else
                {
                    DownloadedItem.addDownloaded(progress);
                    if (dm == DownloadMode.CONVERT)
                    {
                        progress.vf = null;
                        progress.fi = null;
                        MyMedia.convertVideoToAudio(progress.fname, progress.title, progress);
                    }
                }
            }

            Progress.removeProgress(progress.id);
        }
        catch (Exception e) {
            Log.e("Error", "" + e.getMessage());
            e.printStackTrace();
            // Removing the entry here as well keeps it from staying listed after any exception.
            Progress.removeProgress(progress.id);
        }
    }

    /**
     * Below API 29, writes the stream by file path either into the public Movies folder or into
     * the app's external files "video" folder. It returns true even when the loop stopped early
     * because of the preview cap or a false setPercent.
     */
    private static boolean downloadStreamToGalleryLegacy(final Context context, final Progress progress,final InputStream inputStream, final FoundItem fi, final VideoFormat vf, final long contentLength, DownloadMode dm)
    {
        long totalSize = 0;
        long size = contentLength;


        // With no known length, 50 MB downloaded reports 50%, and past 100 MB the value passed to
        // setPercent goes above 100.
        if (size <= 0) // if size is not known...
            size = 100000000; // assume a 100MB video...


        String filename;

        if (MySettingsFragment.m_saveToGallery && (dm != DownloadMode.PREVIEW))
        {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            filename = createNewFilename(path,fi.title, vf.ext);
        }
        else
        {
            String vpath = context.getExternalFilesDir(null).getAbsolutePath()+"/video";
            File path = new File(vpath);
            path.mkdirs();
            filename = createNewFilename(path,fi.title, vf.ext);

        }

        if (filename == null)
            return false;

        // fname is set before writing so that downloadVideo can delete the partial file after a
        // cancel.
        progress.fname = filename;

        try (InputStream in = inputStream; FileOutputStream outputStream = new FileOutputStream(filename)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                totalSize += bytesRead;
                outputStream.write(buffer, 0, bytesRead);
                if (dm == DownloadMode.PREVIEW)
                {
                    // The chunk is written first, so with full 8192-byte reads the loop stops
                    // after the 300th chunk, at 2457600 bytes, when 2457600 / 1024 reaches 2400.
                    if ((totalSize / 1024) >= m_maxKBDefaultFile)
                        break;
                }

                // When setPercent returns false the loop stops, the partial file stays and true is
                // still returned; downloadVideo then checks progress.canceled to decide whether to
                // delete it.
                if (!progress.setPercent(totalSize * 100f/size))
                    break;
            }
            outputStream.close();

            // Only files written to public Movies are scanned, with the MIME type fixed to
            // video/mp4 whatever vf.ext is.
            if (MySettingsFragment.m_saveToGallery && (dm != DownloadMode.PREVIEW)) {
                MediaScannerConnection.scanFile(context, new String[]{filename}, new String[]{"video/mp4"}, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            }
            return true;
        } catch (Exception e) {
            Log.e("Error", "" + e.getMessage());
            e.printStackTrace();
        }
        // An exception gives false; whatever was written so far stays at progress.fname.
        return false;
    }

    /**
     * From API 29 on, the stream is always first downloaded into a file in the app's video folder,
     * because both downloaders take a file path. For gallery saves that file is then copied into a
     * pending MediaStore entry and deleted; otherwise the file is the result.
     */
    private static boolean DownloadM3uToGallery(final Context context, final Progress progress, final FoundItem fi, final VideoFormat vf, DownloadMode dm)
    {
        if (Build.VERSION.SDK_INT < 29) // legacy compatibility
            return DownloadM3uToGalleryLegacy(context,progress,fi,vf, dm);

        String vpath = context.getExternalFilesDir(null).getAbsolutePath()+"/video";
        File path2 = new File(vpath);
        path2.mkdirs();
        String tempfsname = createNewFilename(path2,fi.title, vf.ext);

        if (tempfsname == null)
            return false;


        Log.d("Download","DownloadM3uToGallery:" + vf.url + " to " + tempfsname);
        if (vf.url.indexOf("yt:") == 0) {
            // yt: URLs go to the Python downloader and every other URL to handleM3u, both with the
            // preview limit or 0 for a full download.
            if (!DownloadYtToFile(context, progress, vf.url, tempfsname, (dm == DownloadMode.PREVIEW)?m_maxKBDefaultM3u:0))
                return false;
        }
        else {
            if (!DownloadM3uToFile(context, progress, vf.url, tempfsname, (dm == DownloadMode.PREVIEW)?m_maxKBDefaultM3u:0))
                return false;
        }

        if (MySettingsFragment.m_saveToGallery && (dm != DownloadMode.PREVIEW))
        {
            // copy the temporary file into a pending MediaStore entry
            ContentValues values = new ContentValues();
            String path = Environment.DIRECTORY_MOVIES;
            // DISPLAY_NAME takes the raw title, unlike createNewFilename, which filters it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fi.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            // RELATIVE_PATH puts the entry under Movies/<app name>.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, path + "/" + context.getString(R.string.app_name));
            // IS_PENDING 1 keeps the entry hidden from other apps until the update below sets it
            // back to 0.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            values.put("title", "Title");
            values.put("description", "Description");
            long timestamp = System.currentTimeMillis();
            values.put("date_added", timestamp);
            values.put("datetaken", timestamp);

            Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            ContentResolver resolver = context.getContentResolver();
            Uri item = resolver.insert(collection, values);
            Log.d("Download", "DownloadM3uToGallery:" + item);

            if (item == null) {
                return false;
            }

            // The path read here is taken while the entry is still pending; it is read again after
            // publishing.
            progress.fname = getPath(context.getApplicationContext(), item);
            Log.d("Download", "DownloadM3uToGallery 4a:" + progress.fname);
            Log.d("Download", "DownloadM3uToGallery 4b:" + item.getPath());
            Log.d("Download", "DownloadM3uToGallery temp:" + tempfsname);


            try (InputStream fis = new FileInputStream(tempfsname);
                 ParcelFileDescriptor p = resolver.openFileDescriptor(item, "w");
                 FileOutputStream out = new FileOutputStream(p.getFileDescriptor())) {
                Log.d("Download", "DownloadM3uToGallery: A");
                // available() on a file stream gives the bytes left to read, used as the total for
                // percentages. For an empty file the loop body never runs, so this zero size is
                // never divided by.
                long size = fis.available();
                Log.d("Download", "DownloadM3uToGallery: Size:"+size);


                Log.d("Download", "DownloadM3uToGallery: B");
                Log.d("Download", "DownloadM3uToGallery 3:" + p.getFileDescriptor().toString());

                byte[] buffer = new byte[8192];

                int bytesRead;

                long totalSize = 0;
                while ((bytesRead = fis.read(buffer)) > 0) {
                    totalSize += bytesRead;

                    out.write(buffer, 0, bytesRead);
                    // A false setPercent stops the copy, but the temp file is still deleted and
                    // the partial entry is still published and reported as success.
                    if (!progress.setPercent(totalSize * 100f/size)) {
                        break;
                    }
                }
                out.close();
                fis.close();

                new File(tempfsname).delete();
                Log.d("Download", "DownloadM3uToGallery: C");

            }
            catch (Exception e) {
                Log.d("Download", "DownloadM3uToGallery Error:" + e.getMessage());
                e.printStackTrace();
                // On a copy error false is returned before IS_PENDING is cleared.
                return false;
            }

            // The same values are sent again with only IS_PENDING changed, which makes the entry
            // visible.
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            Log.d("Download", "DownloadM3uToGallery 5b:" + values.toString());


            resolver.update(item, values, null, null);
            progress.fname = getPath(context.getApplicationContext(), item);
            Log.d("Download", "DownloadM3uToGallery 5a:" + progress.fname);
        }
        else
        {
            // Outside gallery mode the temp file in the app folder is the final file.
            progress.fname = tempfsname;
        }

        return true;
    }

    /**
     * Returns the new absolute path or null. Below API 29 a free, filtered name with the old
     * extension comes from createNewFilename and the new file is scanned if it is in public
     * Movies; from 29 on the name is built directly, the old MediaStore row is deleted and a scan
     * broadcast is sent.
     */
    public static String renameVideo(String videopath, String newName)
    {
        if (Build.VERSION.SDK_INT < 29) // legacy!
        {

            File file = new File(videopath);
            String path2 = file.getParentFile().getAbsolutePath();
            File path = new File(path2);
            String nameExt = file.getAbsolutePath();
            // For "/x/clip.mp4" the extension passed on is "mp4", without the dot.
            String filename = createNewFilename(path, newName, nameExt.substring(nameExt.lastIndexOf(".") + 1));
            File newfile = new File(filename);
            Log.d("rename", videopath + "   ->  " + filename + "   " + path);

            if (file.renameTo(newfile)) {
                // Only files inside the public Movies folder are scanned after renaming.
                if (path2.contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath())) {
                    MediaScannerConnection.scanFile(MainActivity.m_ma, new String[]{filename}, new String[]{"video/mp4"}, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
                }
                Toast.makeText(MainActivity.m_ma, MainActivity.m_ma.getResources().getString(R.string.str_renamed) + "\n" + filename, Toast.LENGTH_SHORT).show();
                return newfile.getAbsolutePath();
            }
            return null;
        }

        // scoped storage version
        File file = new File(videopath);
        String path2 = file.getParentFile().getAbsolutePath();
        String nameExt = file.getAbsolutePath();
        // With newName "holiday", "/x/clip.mp4" becomes "/x/holiday.mp4"; the substring keeps the
        // dot, and the name is neither filtered nor checked for collisions.
        String filename =  path2 + "/"+newName+nameExt.substring(nameExt.lastIndexOf("."));
        File newfile = new File(filename);
        if (file.renameTo(newfile)) {
            // remove the old entry from the media store
            MainActivity.m_ma.getApplicationContext().getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()});



            // The scan broadcast asks the media scanner to index the new path after the old row
            // was deleted.
            Intent intent =
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(newfile);
            intent.setData(contentUri);
            MainActivity.m_ma.getApplicationContext().sendBroadcast(intent);


            Toast.makeText(MainActivity.m_ma, MainActivity.m_ma.getResources().getString(R.string.str_renamed) + "\n" + filename, Toast.LENGTH_SHORT).show();
            return newfile.getAbsolutePath();
        }

        // Only this branch shows an error toast; a failed legacy rename returns null without one.
        Toast.makeText(MainActivity.m_ma, MainActivity.m_ma.getResources().getString(R.string.str_rename_error), Toast.LENGTH_SHORT).show();

        return null;

    }

    /**
     * Called from the Python downloader with the progress id and a percentage. It returns 1 when
     * Progress.setPercent returned true and 0 otherwise. It must stay public static with (long,
     * double) parameters, because DownloadYtToFile looks it up by name and signature through
     * reflection.
     */
    public static long DownloadYtToFile_Callback(long idx,double progress)
        {
            Log.e("python","DownloadYtToFile_Callback "+idx+"  "+progress);
            boolean result = Progress.setPercent((int)idx,(float)progress);
            return result?1:0;
        }

    /**
     * Takes the text after "&url=" as the video argument and the format= parameter, starts Python
     * if needed and calls launcher.downloadYt with the target path, maxSize, progress id and the
     * callback. The boolean tells the caller whether to go on with the file.
     */
    private static boolean DownloadYtToFile(final Context context, final Progress progress,String url, String path, int maxSize)
    {
        Log.e("python","DownloadYtToFile");
        // Everything after "&url=" is taken, so "yt:&format=F&url=V" gives video "V"; a URL
        // without "&url=" fails at once.
        int idx = url.indexOf("&url=");
        if (idx < 0)
            return false;

        String video = url.substring(idx+5);
        String format = Helper.FindParameter(url, "format=", "&", null);
        Log.e("python","url:"+video);
        Log.e("python","format:"+format);


        try {
            // Python.start may only run once per process, hence the isStarted check.
            if (! Python.isStarted()) {
                Python.start(new AndroidPlatform(MainActivity.m_ma.getApplicationContext()));
            }
            Python py = Python.getInstance();
            PyObject mymodule = py.getModule("launcher");
            // The Java method is wrapped as a PyObject so the Python side can call it back with
            // progress.
            Method m = DownloadToGallery.class.getMethod("DownloadYtToFile_Callback", new Class[]{long.class,double.class});
            PyObject pyfunc = PyObject.fromJava(m);

            mymodule.callAttr("downloadYt", video, format, path, maxSize, progress.id, pyfunc);
        } catch (Exception e) {
            Log.e("Python", "Send share cmd failed: " + e.getMessage());
            e.printStackTrace();

            // In preview mode (maxSize > 0) an exception still counts as success after
            // Helper.renameTempFileToOriginalName and Helper.deleteAllTempFiles run on the path; a
            // full download only runs the temp cleanup and returns false.
            if (maxSize > 0)
            {
                Helper.renameTempFileToOriginalName(path);
                Helper.deleteAllTempFiles(path);
                return true;
            }
            else
            {
                Helper.deleteAllTempFiles(path);
                return false;
            }

        }
        return true;
    }

    /**
     * Pulls the stream URL after "&url=", the numeric id=, the codec after "&c=" and the range
     * after "&r=" out of the pseudo-URL and passes them to CurlHelper.handleM3u together with the
     * target file, progress id and maxSize.
     */
    private static boolean DownloadM3uToFile(final Context context, final Progress progress,String s_url, String file, int maxSize)
    {
        Log.d("Download","DownloadM3uToFile:" + s_url + " to " + file);

        int idx = s_url.indexOf("&url=");
        if (idx < 0)
            return false;

        // As in DownloadYtToFile, the stream URL is everything after "&url=", so it must be the
        // last parameter.
        String url = s_url.substring(idx+5);

        int item_id  =Helper.myParseInt10(Helper.FindParameter(s_url, "id=", "&", null));


        // The codec runs to the next "&" or to the end; without "&c=" it stays "". For
        // "m3u8:&id=7&c=h264&r=a&url=V" this gives codec "h264", range "a" and url "V".
        idx = s_url.indexOf("&c=");
        String codec = "";
        if (idx >= 0) {
            idx += 3;
            int idx2 = s_url.indexOf("&", idx);
            if (idx2 >= 0)
                codec = s_url.substring(idx, idx2);
            else
                codec = s_url.substring(idx);
        }

        idx = s_url.indexOf("&r=");
        String range = "";
        if (idx >= 0) {
            idx += 3;
            int idx2 = s_url.indexOf("&", idx);
            if (idx2 >= 0)
                range = s_url.substring(idx, idx2);
            else
                range = s_url.substring(idx);
        }
        Log.d("Download","DownloadCodec:" + codec + "   "+ range);


        Log.d("CurlHelper","idx+url:" + item_id + "  " + url);

        String error = CurlHelper.handleM3u(url,file,"download","en",item_id, progress.id,maxSize, range, codec);
        // handleM3u reports failure with a result starting with "*"; any other result counts as
        // success.
        if (error.substring(0,1).equals("*"))
        {
            Log.d("CurlHelper","Error: "+error);
            return false;
        }
        return true;
    }

    /**
     * Below API 29 the m3u or yt download is written straight to its final place, public Movies or
     * the app folder, with progress.fname set before the download starts so a cancel can delete
     * it.
     */
    private static boolean DownloadM3uToGalleryLegacy(final Context context, final Progress progress, final FoundItem fi, final VideoFormat vf, DownloadMode dm)
    {
        // if not save to gallery then put it in the app folder - e.g. for preview.
        String filename2;
        if (MySettingsFragment.m_saveToGallery && (dm != DownloadMode.PREVIEW))
        {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            filename2 = createNewFilename(path,fi.title, vf.ext);
        }
        else
        {
            String vpath = context.getExternalFilesDir(null).getAbsolutePath()+"/video";
            File path = new File(vpath);
            path.mkdirs();
            filename2 = createNewFilename(path,fi.title, vf.ext);
        }

        if (filename2 == null)
            return false;

        progress.fname = filename2;

        Log.d("Download","DownloadM3uToGalleryLegacy:" + vf.url + " to " + filename2);
        if (vf.url.indexOf("yt:") == 0) {
            if (!DownloadYtToFile(context, progress, vf.url, filename2, (dm == DownloadMode.PREVIEW)?m_maxKBDefaultM3u:0))
                return false;
        }
        else {
            if (!DownloadM3uToFile(context, progress, vf.url, filename2, (dm == DownloadMode.PREVIEW)?m_maxKBDefaultM3u:0))
                return false;
        }

        // Preview files stay in the app folder and are not scanned.
        if (dm == DownloadMode.PREVIEW)
        {
            return true;
        }


        // update gallery
        if (MySettingsFragment.m_saveToGallery)
        {
            // The bar is set to 95% before the scan, which runs asynchronously.
            progress.setPercent(95);
            MediaScannerConnection.scanFile(context, new String[]{filename2}, new String[]{"video/mp4"}, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        }

        return true;
    }




    /**
     * Looks up the MediaStore id for a file path with LIKE. If no row matches, null is returned.
     */
    public static Uri getUriFromPath(String videoPath) {
        Uri videosUri = MediaStore.Video.Media.getContentUri("external");
        try {
            String[] projection = {MediaStore.Video.Media._ID};
            // LIKE without wildcards acts as an exact match on the DATA column, except that "%" or
            // "_" in the path act as wildcards.
            Cursor cursor = MainActivity.m_ma.getContentResolver().query(videosUri, projection, MediaStore.Images.Media.DATA + " LIKE ?", new String[]{videoPath}, null);
            // A null cursor throws here and ends in the catch, which also returns null.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

            int columnIndex = cursor.getColumnIndex(projection[0]);
            long videoId = cursor.getLong(columnIndex);
            cursor.close();

            //content://media/external/video/media/
            Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId);
            // The returned URI is the video content URI with the row id appended.
            return uri;
        }
        catch (Exception e)
        {
            Log.e("Error", "" + e.getMessage());
        }
        return null;
    }

    /**
     * Reads the DATA column of a content URI as a file path. It returns the literal "Not found"
     * instead of null when there is no row or no value, so callers that store the result in fname
     * get that string.
     */
    public static String getPath(Context context, Uri uri) {
        String result = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if(cursor != null) {
            if ( cursor.moveToFirst() ) {
                int column_index = cursor.getColumnIndexOrThrow(proj[0]);
                result = cursor.getString(column_index);
            }
            cursor.close();
        }
        if(result == null) {
            result = "Not found";
        }
        return result;
    }

    /**
     * From API 29 on, gallery saves stream the network data straight into a pending MediaStore
     * entry with no size cap, since PREVIEW never takes that branch. Other saves go to a file in
     * the app folder, where the preview cap is checked before each write.
     */
    private static boolean downloadStreamToGallery(final Context context,final Progress progress, final InputStream inputStream, final FoundItem fi, final VideoFormat vf, final long contentLength, DownloadMode dm)
    {
        if (Build.VERSION.SDK_INT < 29) { // legacy compatibility
            return downloadStreamToGalleryLegacy(context,progress,inputStream,fi,vf,contentLength,dm);

        }

        // new version

        ContentValues values = new ContentValues();
        if (MySettingsFragment.m_saveToGallery && (dm != DownloadMode.PREVIEW)) {
            String path = Environment.DIRECTORY_MOVIES;
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fi.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, path + "/" + context.getString(R.string.app_name));
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            // Unlike the m3u path, the title column includes the progress id.
            values.put("title", "Title"+progress.id);
            values.put("description", "Description");
            long timestamp = System.currentTimeMillis();
            values.put("date_added", timestamp);
            values.put("datetaken", timestamp);

            Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            ContentResolver resolver = context.getContentResolver();
            Uri item = resolver.insert(collection, values);
            if (item == null) {
                return false;
            }

            // The path is read again after IS_PENDING is cleared, because the final path is only
            // valid then.
            progress.fname = getPath(context.getApplicationContext(), item);

            // fname now holds the pending path and is replaced after publishing.
            Log.d("Download", "DownloadM3uToGallery 4:" + progress.fname);


            long size = contentLength;


            if (size <= 0) // if size is not known...
                size = 100000000; // assume a 100MB video...

            try (InputStream in = inputStream;
                 ParcelFileDescriptor p = resolver.openFileDescriptor(item, "w");
                 FileOutputStream out = new FileOutputStream(p.getFileDescriptor())) {
                Log.d("Download", "DownloadM3uToGallery 3:" + p.getFileDescriptor().toString());

                byte[] buffer = new byte[8192];

                int bytesRead;
                long totalSize = 0;
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    totalSize += bytesRead;
                    out.write(buffer, 0, bytesRead);
                    // A false setPercent only stops the loop; the entry is still published and
                    // true is returned.
                    if (!progress.setPercent(totalSize * 100f/size)) {
                        break;
                    }
                }
            }

            catch (Exception e) {
                Log.e("Error", "" + e.getMessage());
                e.printStackTrace();
                // An I/O error returns false before IS_PENDING is cleared.
                return false;
            }

            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(item, values, null, null);
            progress.fname = getPath(context.getApplicationContext(), item);
            Log.d("Download", "DownloadM3uToGallery 5:" + progress.fname);
            return true;
        }
        else
        {
            String vpath = context.getExternalFilesDir(null).getAbsolutePath()+"/video";
            File path = new File(vpath);
            path.mkdirs();
            String filename = createNewFilename(path,fi.title, vf.ext);

            if (filename == null)
                return false;

            progress.fname = filename;

            try (InputStream in = inputStream; FileOutputStream outputStream = new FileOutputStream(filename)) {
                byte[] buffer = new byte[8192];
                int bytesRead;

                long size = contentLength;
                if (size <= 0) // if size is not known...
                    size = 100000000; // assume a 100MB video...

                long totalSize = 0;
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    totalSize += bytesRead;

                    if (dm == DownloadMode.PREVIEW)
                    {
                        // The check comes before the write, so with full 8192-byte reads the 300th
                        // chunk, which brings the total to 2400 KB, is dropped and the file keeps
                        // 2449408 bytes.
                        if ((totalSize / 1024) >= m_maxKBDefaultFile)
                            break;
                    }

                    outputStream.write(buffer, 0, bytesRead);

                    if (!progress.setPercent(totalSize * 100f/size)) {
                        break;
                    }
                }
                outputStream.close();
                // true is also returned after the preview cap or a false setPercent ended the
                // loop.
                return true;

            } catch (Exception e) {
                Log.e("Error", "" + e.getMessage());
                e.printStackTrace();
            }
        }

        // Reached only after an exception in the app-folder branch.
        return false;
    }

    /**
     * Tests by substring: below API 29 against the full public Movies path, from 29 on against the
     * folder name alone, so any fname containing that text matches, such as ".../MoviesOld/x.mp4".
     */
    public static boolean isInGallery(DownloadedItem di)
    {
        String galleryPath = Build.VERSION.SDK_INT<29?Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath():Environment.DIRECTORY_MOVIES;
        return (di.fname.indexOf(galleryPath) >= 0);
    }

    /**
     * Moves the file into public Movies with a free name, copying and then deleting when the
     * rename fails, for example across filesystems. di.fname is updated and the file is scanned.
     * It returns true on success and false on failure.
     */
    public static boolean moveToGalleryLegacy(DownloadedItem di)
    {
        Log.d("moveToGalleryLegacy","File:"+di.fname);
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

        // The extension is taken after the last dot and passed on without it.
        String ext = di.fname.substring(di.fname.lastIndexOf(".")+1);
        String new_filename = DownloadToGallery.createNewFilename(path,di.title, ext);
        if (new_filename == null)
            return false;
        File new_file = new File(new_filename);

        File file = new File(di.fname);
        if (!file.renameTo(new_file)) {
            // rename failed: copy the file and delete the original
            try (InputStream input = new FileInputStream(di.fname);
                 FileOutputStream out = new FileOutputStream(new_filename)) {

                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                }
                out.close();
                input.close();
                // The original is deleted only after the whole copy has been written.
                file.delete();
            } catch (Exception e) {
                Log.d("Error", "" + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
        // fname is updated after either the rename or the copy succeeded.
        di.fname = new_filename;

        MediaScannerConnection.scanFile(MainActivity.m_ma, new String[]{new_filename}, new String[]{"video/mp4"
        }, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
            }
        });

        return true;
    }

    /**
     * From API 29 on, copies the item's file into a new pending MediaStore entry under Movies/<app
     * name> and publishes it; the source file is not deleted here. Below 29 the legacy move is
     * used.
     */
    public static boolean moveToGallery(DownloadedItem di)
    {
        if (Build.VERSION.SDK_INT < 29) { // legacy compatibility
            return moveToGalleryLegacy(di);
        }

        // move file to gallery

        Log.d("moveToGallery","File:"+di.fname);
        ContentValues values = new ContentValues();
        String path = Environment.DIRECTORY_MOVIES;
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, di.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, path + "/" + MainActivity.m_ma.getString(R.string.app_name));
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        values.put("title", di.title);
        values.put("description", "Description");
        long timestamp = System.currentTimeMillis();
        values.put("date_added", timestamp);
        values.put("datetaken", timestamp);

        Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        ContentResolver resolver = MainActivity.m_ma.getContentResolver();
        Uri item = resolver.insert(collection, values);

        if (item == null) {
            return false;
        }

        // This value is only logged.
        String newname = getPath(MainActivity.m_ma.getApplicationContext(), item);

        // The path logged here is read while the entry is still pending.
        Log.d("moveToGalleryLegacy","newname:"+newname);

        // copy the downloaded file into the new MediaStore entry
        try (ParcelFileDescriptor p = resolver.openFileDescriptor(item, "w");
             FileOutputStream out = new FileOutputStream(p.getFileDescriptor());
             InputStream input = new FileInputStream(di.fname)) {
            Log.d("Download", "DownloadM3uToGallery 3:" + p.getFileDescriptor().toString());

            byte[] buffer = new byte[8192];

            int bytesRead;

            while ((bytesRead = input.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
        }
        catch (Exception e)
        {
            Log.e("Error", "" + e.getMessage());
            e.printStackTrace();
            return false;
        }

        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(item, values, null, null);
        // The path read after publishing replaces fname, so the item now points at the MediaStore
        // copy.
        di.fname = getPath(MainActivity.m_ma.getApplicationContext(), item);
        Log.d("moveToGalleryLegacy", "newname2:" + di.fname);
        return true;
    }



}
