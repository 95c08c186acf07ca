/*
 * Drives the downloaded-videos screen through its real views. Setup adds three entries, one whose
 * file never exists, sorts them and opens the downloaded tab. Tests build row views straight from
 * the list adapter and pick popup menu items by index. They cover opening the source page, rename,
 * remove and delete, the locked share and gallery actions, moving a gallery video back, and the
 * video player's buttons, seek bar, tap toggle and pinch gesture.
 */
package com.torlelor.vdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class DownloadedTest extends AppTest {
    /**
     * Filled in by downloads() before each test.
     */
    MainActivity ma;
    ListView list;
    File dir;

    /**
     * Adds an entry for name.mp4 in the video folder. When withFile is false the file is never
     * created, so the entry points at a missing path; the assertion only demands a fresh file when
     * withFile is set.
     */
    DownloadedItem add(String name, boolean withFile) throws Exception {
        File file = new File(dir, name + ".mp4");
        assertTrue(!withFile || file.createNewFile());
        Progress p = new Progress();
        p.title = name;
        p.fname = file.getPath();
        p.siteurl = "https://site.example/" + name;
        return DownloadedItem.addDownloaded(p);
    }

    @Before
    public void downloads() throws Exception {
        ma = start().get();
        dir = videoDir();
        assertTrue(dir.mkdirs());
        // Time strings are set after adding so the sort has something to order on; the earlier one
        // ends up at position 0, as the tests expect "first" there.
        add("first", true).time = "2024-01-01 10:00:00";
        // Has no file on disk; the adapter later shows only 2 of the 3 entries.
        add("gone", false);
        add("second", true).time = "2024-01-02 10:00:00";
        DownloadedItem.sortDownloadedVideos();
        ((BottomNavigationView) ma.findViewById(R.id.idbottombar)).setSelectedItemId(R.id.id_downloaded);
        list = ma.findViewById(R.id.id_downloadedlist);
    }

    /** One finger per x, all at the same height. */
    static MotionEvent touch(int action, float... xs) {
        // Pointer i gets id i and the i-th x. Every y is 300, so the distance between two fingers
        // is just the gap in x.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 300;
        }
        // Down time 0, event time now, then pointer count xs.length. Meta state, button state,
        // device id, edge flags, source and flags are all 0, with x and y precision 1.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    View row(int position) {
        // A null convertView inflates a fresh row on each call, so every click acts on a newly
        // bound view for that position.
        return list.getAdapter().getView(position, null, list);
    }

    /** Opens the row's menu and picks the item at index (menudownloaded.xml's order). */
    void menu(int position, int index) {
        // idle() lets the click show the popup. Its content is then walked down through first
        // children until the ListView of menu items is reached, and the item at index is clicked
        // with that index as both position and id.
        row(position).findViewById(R.id.menu).performClick();
        idle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        while (!(content instanceof ListView))
            content = ((ViewGroup) content).getChildAt(0);
        ((ListView) content).performItemClick(null, index, index);
        idle();
    }

    @Test
    public void renameRemoveAndDeleteInTheDownloadedList() {
        assertEquals("a gone file's entry is dropped", 2, list.getAdapter().getCount());
        assertEquals("first", ((DownloadedItem) list.getAdapter().getItem(0)).title);

        // Tapping row 1's image, "second", loads its site url in the current tab and switches to
        // the browser; the tab is then set back to the downloaded list.
        row(1).findViewById(R.id.imageView).performClick();
        assertEquals("https://site.example/second", TabItem.getCurTabitem().m_webview.getUrl());
        assertEquals(MainActivity.MainMode.BROWSER, ma.m_mainmode);
        ((BottomNavigationView) ma.findViewById(R.id.idbottombar)).setSelectedItemId(R.id.id_downloaded);

        // Item 2 renames: the dialog's text becomes both the title and the file name on disk, and
        // the old file is gone.
        menu(0, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.id_edit)).setText("renamed");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DownloadedItem renamed = (DownloadedItem) list.getAdapter().getItem(0);
        assertEquals("renamed", renamed.title);
        assertEquals(new File(dir, "renamed.mp4").getPath(), renamed.fname);
        assertFalse(new File(dir, "first.mp4").exists());

        // Item 1 drops the entry but keeps the file. Item 0 drops the entry and deletes the file.
        // Reloading then finds nothing, so the removal was saved.
        menu(0, 1);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(new File(renamed.fname).exists());
        menu(0, 0);
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(new File(dir, "second.mp4").exists());
        DownloadedItem.loadDownloaded();
        assertTrue(DownloadedItem.m_aDownloaded.isEmpty());
    }

    @Test
    public void shareAndGalleryStayLockedWhileUnpaid() {
        String fname = ((DownloadedItem) list.getAdapter().getItem(0)).fname;
        // Indices 3 and 5 each show the str_onlyPro dialog, closed with its negative button.
        // Afterwards no activity was started and row 0's file is still in place under its old
        // name.
        for (int index : new int[]{3, 5}) {
            menu(0, index);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(ma.getString(R.string.str_onlyPro), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        }
        assertNull(shadowOf(ma).getNextStartedActivity());
        assertEquals(fname, ((DownloadedItem) list.getAdapter().getItem(0)).fname);
        assertTrue(new File(fname).exists());
    }

    @Test
    public void aGalleryVideoMovedBackLeavesAFileOfTheSameNameInTheVideoFolder() throws Exception {
        // The public Movies folder's VDU subfolder gets a first.mp4 holding "gallery". Setup
        // already left an empty first.mp4 in the video folder, so the names clash.
        File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VDU");
        assertTrue(gallery.mkdirs());
        Files.write(new File(gallery, "first.mp4").toPath(), "gallery".getBytes());
        Progress p = new Progress();
        p.title = "first";
        p.fname = new File(gallery, "first.mp4").getPath();
        DownloadedItem di = DownloadedItem.addDownloaded(p);
        int position = 0;
        // Searched by identity, since the new entry's place in the sorted list is not fixed here.
        while (list.getAdapter().getItem(position) != di)
            position++;
        // Item 5 on a gallery entry moves the file into the video folder. The moved file has the
        // gallery content, while the empty first.mp4 keeps length 0, so the moved file must have a
        // different name.
        menu(position, 5);
        assertEquals(dir, new File(di.fname).getParentFile());
        assertEquals("gallery", new String(Files.readAllBytes(new File(di.fname).toPath())));
        assertEquals(0, new File(dir, "first.mp4").length());
    }

    @Test
    public void thePlayersControls() {
        // Play opens the player page for row 0, which starts playing at once.
        row(0).findViewById(R.id.play).performClick();
        myVideoView vv = ma.findViewById(R.id.video);
        assertNotNull(vv);
        View page = vv.m_parent;
        assertEquals("first", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertTrue(vv.isPlaying());
        page.findViewById(R.id.play).performClick();
        assertFalse(vv.isPlaying());
        page.findViewById(R.id.play).performClick();
        assertTrue(vv.isPlaying());

        // Two +10 and one -10 from position 0: 0 + 10000 + 10000 - 10000 = 10000 ms.
        page.findViewById(R.id.plus10).performClick();
        page.findViewById(R.id.plus10).performClick();
        page.findViewById(R.id.minus10).performClick();
        assertEquals(10000, vv.getCurrentPosition());
        SeekBar sb = page.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(sb).getOnSeekBarChangeListener();
        // Start, change and stop tracking mimic a user drag to 65000 ms.
        seek.onStartTrackingTouch(sb);
        seek.onProgressChanged(sb, 65000, true);
        seek.onStopTrackingTouch(sb);
        assertEquals(65000, vv.getCurrentPosition());
        // 600 ms on the main looper gives the position text time to update; 65000 ms is 65 s,
        // shown as 0:01:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("0:01:05", ((TextView) page.findViewById(R.id.curpos)).getText().toString());

        // From and to both take the current position, 65000, as the loop bounds.
        page.findViewById(R.id.from).performClick();
        assertEquals(65000, vv.m_from);
        page.findViewById(R.id.to).performClick();
        assertEquals(65000, vv.m_to);
        page.findViewById(R.id.loop).performClick();
        assertTrue(vv.m_loop);
        page.findViewById(R.id.aspect).performClick();
        assertEquals("Crop", ((TextView) page.findViewById(R.id.aspecttext)).getText().toString());
        page.findViewById(R.id.rotate).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ma.getRequestedOrientation());

        // Next loads "second" and clears the from mark to -1. The position is set to 0 before
        // prev, which then returns to "first".
        page.findViewById(R.id.next).performClick();
        assertEquals("second", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals(-1, vv.m_from);
        vv.seekTo(0);
        page.findViewById(R.id.prev).performClick();
        assertEquals("first", vv.m_curItem.title);

        // Each tap on the video toggles the controls and the bottom bar together.
        vv.performClick();
        assertEquals(View.INVISIBLE, page.findViewById(R.id.controls).getVisibility());
        assertEquals(View.GONE, ma.findViewById(R.id.idbottombar).getVisibility());
        vv.performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.controls).getVisibility());
        assertEquals(View.VISIBLE, ma.findViewById(R.id.idbottombar).getVisibility());

        myGestureView gesture = page.findViewById(R.id.gesture);
        // One finger moves from 100 to 140, a pan; mOfsX is read after it as the baseline.
        gesture.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        gesture.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 140));
        float ofsX = vv.mOfsX;
        // The second finger goes down as pointer index 1. The gap then grows from 260 to 600 to
        // 840, which must zoom past 1.2 while the offset stays as it was.
        gesture.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 400));
        gesture.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 700));
        gesture.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 900));
        assertTrue(vv.DisplayScale > 1.2f);
        assertEquals("a pinch zooms without panning", ofsX, vv.mOfsX, 0f);

        // Closing removes the player view but keeps the file.
        page.findViewById(R.id.closevideo).performClick();
        assertNull(ma.findViewById(R.id.video));
        assertTrue(new File(dir, "first.mp4").exists());
    }
}
