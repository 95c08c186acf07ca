/*
 * Keeps the browsing history in the static m_aHistory, newest first, and saves it as a serialized
 * string in History.dat after each change. Ids are reassigned from a static counter on every load,
 * so they are valid only for the current session. HistoryListAdapter reads the list directly, and
 * the two removal methods refresh it.
 */
package com.torlelor.vdu;

import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class History implements Serializable {
    String title;
    String url;
    int id;
    Date time;
    /**
     * Next id to hand out, shared by loaded and newly added entries.
     */
    public static int bid=1;

    static ArrayList<History> m_aHistory=new ArrayList<History>();

    /**
     * A missing or empty file leaves the current list as it is. Otherwise the loaded list replaces
     * it, each entry is renumbered, and the list is sorted by time.
     */
    public static void loadHistory() {
        String str = SerializeObj.ReadSettings(MainActivity.m_ma, "History.dat");
        if (str == null || str.equalsIgnoreCase(""))
            return;

        Object obj = SerializeObj.stringToObject(str);
        if (obj instanceof ArrayList) {
            m_aHistory = (ArrayList<History>) obj;

            //set unique id
            for (History h : m_aHistory) {
                h.id = bid++;
            }

            // Returns -1 when the first entry is later, so the list runs from newest to oldest.
            Collections.sort(m_aHistory, new Comparator<History>() {
                @Override
                public int compare(History uo1, History uo2) {
                    if (uo1.time.after(uo2.time)) {
                        return -1;
                    }
                    if (uo1.time.before(uo2.time)) {
                        return 1;
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Clears the list, refreshes the adapter of the history view's list, then saves the empty
     * list.
     */
    static void removeAll() {
        m_aHistory.clear();
        ListView v=MainActivity.m_ma.m_layout.findViewById(R.id.id_historyview).findViewById(R.id.list);
        HistoryListAdapter ha=(HistoryListAdapter)v.getAdapter();
        ha.updateList();
        History.saveHistory();
    }

    /**
     * Removes only the first entry with this id and returns straight away, so the loop never
     * continues over the changed list.
     */
    static void removeHistory(int id) {
        for (History h : m_aHistory) {
            if(h.id==id){
                m_aHistory.remove(h);

                ListView v=MainActivity.m_ma.m_layout.findViewById(R.id.id_historyview).findViewById(R.id.list);
                HistoryListAdapter ha=(HistoryListAdapter)v.getAdapter();
                ha.updateList();
                History.saveHistory();
                return;
            }
        }
    }

    /**
     * An empty serialization is still written, so the next loadHistory finds nothing to load.
     */
    public static void saveHistory() {
        String str = SerializeObj.objectToString(m_aHistory);
        if (str == null || str.equalsIgnoreCase("")) {
            SerializeObj.WriteSettings(MainActivity.m_ma, "", "History.dat");
            return;
        }
        SerializeObj.WriteSettings(MainActivity.m_ma, str, "History.dat");
    }

    /**
     * about:blank is never recorded. An earlier entry with the same url is removed first, so each
     * url appears once, and the new entry goes to the front with a fresh id and the current time.
     * The list view is not refreshed here.
     */
    public static void addHistory(String url, String title) {
        if (url.equals("about:blank"))  //do not show start page
            return;

        for (History h : m_aHistory) {
            if (url.equals(h.url)) {
                m_aHistory.remove(h);
                break;
            }
        }

        Date currentTime = Calendar.getInstance().getTime();

        History h = new History();
        h.title = title;
        h.url = url;
        h.id = bid++;
        h.time = currentTime;

        m_aHistory.add(0, h);
        History.saveHistory();
    }

    /**
     * Returns null when no entry has this id.
     */
    public static String getHistoryUrl(int id) {
        for (History h : m_aHistory) {
            if (id == h.id) {
                return h.url;
            }
        }
        return null;
    }
}
