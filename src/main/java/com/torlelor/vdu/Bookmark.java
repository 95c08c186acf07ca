/*
 * Keeps the bookmarks in one static ArrayList that BookmarkListAdapter reads directly. The whole
 * list is saved as a single serialized string in bookmarks.dat through SerializeObj. Ids last only
 * for the current run: loadBookmarks renumbers every loaded entry from the bid counter, and the
 * adapter tags each delete icon with that id so removeBookmark can find the entry. Each change
 * saves the full list at once, and removals also refresh the bookmark panel's list.
 */
package com.torlelor.vdu;

import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;

public class Bookmark implements Serializable
{
    /**
     * A key for the current run only, handed out from bid and reassigned on every load.
     */
    int id;
    String title;
    String url;

    static ArrayList<Bookmark> m_aBookmarks = new ArrayList<>();
    /**
     * The next id to hand out; it only counts up, so ids stay unique within a run even after
     * removals.
     */
    public static int bid = 1;

    public String toString()
    {
        return "Bookmark [id=" + id + ", url=\"" + url + "\", title=\"" + title + "\"]";
    }

    public static void loadBookmarks()
    {
        String string = SerializeObj.ReadSettings(MainActivity.m_ma, "bookmarks.dat");
        if(string != null && !string.equalsIgnoreCase(""))
        {
            Object object = SerializeObj.stringToObject(string);
            if (object instanceof ArrayList)
            {
                // If bid is still 1, loaded entries are numbered 1, 2, 3 and so on in list order.
                // A stored value that is not an ArrayList leaves the current list unchanged.
                m_aBookmarks = (ArrayList)object;
                for (Bookmark bm: m_aBookmarks)
                {
                    bm.id = bid++;
                }
            }
        }
    }

    static void removeBookmark(int id)
    {
        for (Bookmark bm: m_aBookmarks)
        {
            if (bm.id == id)
            {
                // The break right after the removal keeps the for-each iterator from advancing
                // over the changed list.
                m_aBookmarks.remove(bm);
                View view = MainActivity.m_ma.m_layout.findViewById(R.id.id_bookmarkview);
                ListView listView = view.findViewById(R.id.list);
                BookmarkListAdapter bla = (BookmarkListAdapter)listView.getAdapter();
                bla.updateList();
                saveBookmarks();
                break;
            }
        }
    }

    static void removeAll()
    {
        m_aBookmarks.clear();
        View view = MainActivity.m_ma.m_layout.findViewById(R.id.id_bookmarkview);
        ListView listView = view.findViewById(R.id.list);
        BookmarkListAdapter bla = (BookmarkListAdapter)listView.getAdapter();
        bla.updateList();
        saveBookmarks();
    }

    public static void saveBookmarks()
    {
        String string = SerializeObj.objectToString(m_aBookmarks);
        // A null or empty serialization writes an empty string, which loadBookmarks treats as
        // having no saved bookmarks.
        if (string == null || string.equalsIgnoreCase(""))
        {
            SerializeObj.WriteSettings(MainActivity.m_ma, "", "bookmarks.dat");
        }
        else
        {
            SerializeObj.WriteSettings(MainActivity.m_ma, string, "bookmarks.dat");
        }
    }

    /**
     * Adding a URL that is already present removes the old entry first, so the bookmark moves to
     * the end with the new title and a fresh id. URLs are compared exactly, case included.
     */
    public static void addBookmark(String url, String title)
    {
        for (Bookmark bm: m_aBookmarks)
        {
            Log.d("bookmark", "found "+bm.id+"   "+url+"    "+bm.url+"   "+url.length()+"    "+bm.url.length());
            if (url.equals (bm.url))
            {
                Log.d("bookmark", "remove "+url);
                m_aBookmarks.remove(bm);
                break;
            }
        }
        Bookmark bm = new Bookmark();
        bm.title = title;
        bm.url = url;
        bm.id = bid++;
        m_aBookmarks.add (bm);
        Bookmark.saveBookmarks();
    }

    /**
     * Looks the id up linearly and returns null when no bookmark has it.
     */
    public static String getBookmarkUrl(int id)
    {
        for (Bookmark bm: m_aBookmarks)
        {
            if (id == bm.id)
            {
                return bm.url;
            }
        }
        return null;
    }
}
