/*
 * Keeps the URL list shown under the address bar, built from History.m_aHistory, and acts on it.
 * updateFilter replaces m_aUrllist with the history entries that match a text, and then refreshes
 * the list adapter. sort reorders that same list in place by the key chosen from a menu, and moves
 * the arrow icon onto that menu item. selectUrl loads a picked entry into the current tab. Also
 * offers a display form of URLs and a video-frame grabber for thumbnails.
 */
package com.torlelor.vdu;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class UrlItem {
    String title;
    String url;
    int id;
    Date time;

    /**
     * UrlListAdapter reads this list directly; updateFilter replaces the whole list, while sort
     * reorders it in place.
     */
    static ArrayList<UrlItem> m_aUrllist = new ArrayList<UrlItem>();
    static String lastFilter="*";

    public static void selectUrl(UrlItem ui) {
        if (ui == null) return;

        TabItem ti = TabItem.getCurTabitem();
        if (ti != null) ti.m_webview.loadUrl(ui.url);
        MainActivity.m_ma.hideKeyboard();
    }

    public static void updateFilter(String filter) {
        // A blank page counts as no filter, so the whole history is listed.
        if (filter.equals("about:blank")) filter = "";
        // Compares references, not text, so only the very same String object skips the rebuild;
        // equal text held in another object still rebuilds.
        if (UrlItem.lastFilter == filter) return;
        UrlItem.lastFilter = filter;
        ArrayList<UrlItem> newlist = new ArrayList<UrlItem>();
        for (History ui : History.m_aHistory) {
            // An empty filter keeps every entry; otherwise the filter must occur,
            // case-sensitively, in the title or the URL.
            if (filter.isEmpty() || ui.title.indexOf(filter)>=0 || ui.url.indexOf(filter)>=0) {
                UrlItem item = new UrlItem();
                item.title = ui.title;
                item.url = ui.url;
                item.time = ui.time;
                newlist.add(item);
            }
        }
        // The new list is in history order; sort has to run again to reorder it.
        m_aUrllist = newlist;
        refreshListView();
    }

    public static void refreshListView() {
        // The list view is found through MainActivity.m_ma.m_layout, so that layout must already
        // hold id_urllist.
        ListView tabList = MainActivity.m_ma.m_layout.findViewById(R.id.id_urllist);
        UrlListAdapter adp = (UrlListAdapter) tabList.getAdapter();
        adp.updateList();
    }

    public static String prettifyUrl(String url) {
        if (url.indexOf("https://")==0) url = url.substring(8);
        if (url.indexOf("http://")==0) url = url.substring(7);
        if (url.indexOf("www.")==0) url = url.substring(4);
        return url;
    }

    /**
     * sortId is the menu item id of the active key; sortOrder true means ascending.
     */
    static int sortId = R.id.menusortdate;
    static boolean sortOrder = false; // false is desc;
    public static int bid = 1;

    public static void sort(Menu menu,int id) {
        MenuItem mi = menu.findItem(sortId);
        // The arrow is cleared from the old key's item before the key may change.
        if (mi != null) mi.setIcon(R.drawable.icon_empty);
        // An id of 0 re-sorts with the current key and direction and toggles nothing.
        if (id != 0) {
            if (sortId == id) {
                // Choosing the active key again flips the direction; a new key always starts
                // descending.
                sortOrder ^= true;
            } else {
                sortId = id;
                sortOrder = false;
            }
        }
        mi = menu.findItem(sortId);
        if (mi != null) mi.setIcon(sortOrder ? R.drawable.icon_up : R.drawable.icon_down);
        // sort
        Collections.sort(m_aUrllist, new Comparator<UrlItem>() {
            @Override
            public int compare(UrlItem item1, UrlItem item2) {
                // Pages have no size, so that key keeps the current order.
                int aa = 0;
                if (sortId == R.id.menusortdate) aa = item1.time.compareTo(item2.time);
                if (sortId == R.id.menusortname) aa = item1.title.compareTo(item2.title);
                if (sortId == R.id.menusortserver) aa = item1.url.compareTo(item2.url);
                // aa is the ascending comparison, and it is negated when sortOrder is false; so by
                // default the newest date, or the last title or URL, comes first.
                return sortOrder ? aa : -aa;
            }
        });
        refreshListView();
    }

    /**
     * Paths that start with "http" are handed to the retriever as a URL; any other path is opened
     * as a local file and passed by its descriptor. The method asks for the frame closest to 10 s
     * (10,000,000 µs), falls back to the frame at 0, and returns null if both fail or anything
     * throws.
     */
    public static Bitmap retriveVideoFrameFromVideo(String videoPath)
    {
        Log.d("dev", "getthumb:" + videoPath);
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try
        {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            if (videoPath.indexOf("http")==0) mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String, String>());
            else{
                File f = new File(videoPath);
                FileInputStream fis = new FileInputStream(f.getAbsolutePath());
                mediaMetadataRetriever.setDataSource(fis.getFD());
                fis.close();
            }

            bitmap = mediaMetadataRetriever.getFrameAtTime(10000000, MediaMetadataRetriever.OPTION_CLOSEST); //unit in microsecond
            if (bitmap == null)
                bitmap = mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST); //unit in microsecond

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d("dev","err"+ex.getMessage());
        }
        finally
        {
            if (mediaMetadataRetriever != null)
            {
                try { mediaMetadataRetriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        }
        return bitmap;
    }



    /**
     * A linear search that returns null when no entry matches; entries built by updateFilter keep
     * the default id 0.
     */
    static UrlItem getItem(int id){
        for(UrlItem m: m_aUrllist) if(m.id==id) return m;
        return null;
    }
}
