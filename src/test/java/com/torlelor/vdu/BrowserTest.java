/*
 * Robolectric tests that drive MainActivity through its views, menu items and back key. They check
 * tabs, bookmarks, history, suggestions, each menu action and where the help page shows. Each test
 * starts with the static lists emptied. Clearing a list and calling start again shows what the app
 * stored and reloads. afterAnimations lets the main looper run long enough for panels to finish
 * hiding.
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
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

public class BrowserTest extends AppTest {

    static ListView panel(MainActivity ma, int id) {
        return ma.findViewById(id).findViewById(R.id.list);
    }

    static void afterAnimations() {
        // Advances the main looper by 500 ms so panel hide animations finish before visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static String curUrl() {
        return TabItem.getCurTabitem().m_webview.getUrl();
    }

    static void type(MainActivity ma, String text) {
        EditText edit = ma.findViewById(R.id.id_text);
        edit.requestFocus();
        edit.setText(text);
        // Action id 0 with no key event reaches the editor listener's load path, just as a soft
        // keyboard action does.
        edit.onEditorAction(0);
    }

    @Test
    public void tabsAreAddedSwitchedClosedAndRestoredByTheNextStart() {
        ActivityController<MainActivity> controller = start();
        MainActivity ma = controller.get();
        TabItem home = TabItem.getCurTabitem();
        ma.findViewById(R.id.idTabCount).performClick();
        assertTrue(Background.isViewVisible(R.id.id_tabview));
        ListView tabs = panel(ma, R.id.id_tabview);
        // Row 0 is the new-tab row, so clicking it adds a second tab and makes it current.
        tabs.performItemClick(null, 0, 0);
        assertEquals(2, TabItem.listTabItems.size());
        TabItem added = TabItem.getCurTabitem();
        assertTrue(added != home);
        afterAnimations();
        assertFalse(Background.isViewVisible(R.id.id_tabview));

        ma.findViewById(R.id.idTabCount).performClick();
        // Row 1 is the first tab, the home tab, so selecting it shows home and hides the added
        // tab.
        tabs.performItemClick(null, 1, 1);
        assertEquals(home, TabItem.getCurTabitem());
        assertEquals(View.VISIBLE, home.m_webview.getVisibility());
        assertEquals(View.INVISIBLE, added.m_webview.getVisibility());
        // Row 2 is the added tab; its close icon removes it and the count text drops to 1.
        tabs.getAdapter().getView(2, null, tabs).findViewById(R.id.imageView).performClick();
        assertEquals(1, TabItem.listTabItems.size());
        assertEquals("1", ((TextView) ma.findViewById(R.id.idTabCount)).getText().toString());

        // a link opened in a new tab from the page's context menu
        shadowOf(home.m_webview).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/linked"));
        ma.openContextMenu(home.m_webview);
        assertEquals("https://example.org/linked", ma.m_contextUrl);
        ma.onContextItemSelected(new RoboMenuItem(R.id.menuopentab));
        assertEquals("https://example.org/linked", curUrl());

        // Stopping saves the tabs, and the cleared list stands for a new process. The next start
        // restores home and the linked tab, with the linked one current and loaded.
        controller.pause().stop();
        TabItem.listTabItems.clear();
        start();
        assertEquals(2, TabItem.listTabItems.size());
        assertEquals("https://example.org/linked", TabItem.getCurTabitem().m_url);
        assertEquals("https://example.org/linked", curUrl());
    }

    @Test
    public void bookmarksAreAddedOpenedRemovedAndKeptAcrossAStart() {
        MainActivity ma = start().get();
        // The address without a scheme is completed to https, as the bookmark's URL shows.
        type(ma, "example.org/b");
        shadowOf(ma).clickMenuItem(R.id.menuaddbookmark);
        assertEquals("https://example.org/b", Bookmark.m_aBookmarks.get(0).url);

        Bookmark.m_aBookmarks.clear();
        ma = start().get();
        assertEquals(1, Bookmark.m_aBookmarks.size());
        shadowOf(ma).clickMenuItem(R.id.menubookmarks);
        assertTrue(Background.isViewVisible(R.id.id_bookmarkview));
        ListView list = panel(ma, R.id.id_bookmarkview);
        list.performItemClick(null, 0, 0);
        assertEquals("https://example.org/b", curUrl());
        // Deleting through the row's icon also rewrites the stored file, since reloading finds no
        // bookmarks.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imageView).performClick();
        assertEquals(0, list.getAdapter().getCount());
        Bookmark.loadBookmarks();
        assertEquals(0, Bookmark.m_aBookmarks.size());
    }

    @Test
    public void aHistoryEntryIsOpenedAndDeleted() {
        MainActivity ma = start().get();
        History.addHistory("https://example.org/old", "Old page");
        History.addHistory("https://example.org/new", "New page");
        shadowOf(ma).clickMenuItem(R.id.menuhistory);
        ListView list = panel(ma, R.id.id_historyview);
        assertEquals(2, list.getAdapter().getCount());
        // The later entry is listed first, so row 1 is the older page.
        list.performItemClick(null, 1, 1);
        assertEquals("https://example.org/old", curUrl());
        // Row 0, the newer entry, is deleted; reloading from storage keeps only the older one.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imageView).performClick();
        assertEquals(1, History.m_aHistory.size());
        History.m_aHistory.clear();
        History.loadHistory();
        assertEquals("https://example.org/old", History.m_aHistory.get(0).url);
    }

    @Test
    public void suggestionsFollowTheTypedTextAndAPickedOneLoads() {
        MainActivity ma = start().get();
        History.addHistory("https://video.example/clip", "Clips");
        History.addHistory("https://news.example/", "News");
        EditText edit = ma.findViewById(R.id.id_text);
        edit.requestFocus();
        edit.setText("video");
        ListView list = ma.findViewById(R.id.id_urllist);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Only one of the two history entries contains video.
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals("https://video.example/clip", curUrl());
        assertEquals(View.GONE, list.getVisibility());

        edit.requestFocus();
        edit.setText("example");
        shadowOf(ma).clickMenuItem(R.id.menusortname);
        shadowOf(ma).clickMenuItem(R.id.menusortname);   // the same key again: ascending
        // With the same key picked twice the order is ascending, so Clips comes before News.
        assertEquals("Clips", ((UrlItem) list.getAdapter().getItem(0)).title);
        shadowOf(ma).clickMenuItem(R.id.menusortserver); // a new key starts descending
        assertEquals("https://video.example/clip", ((UrlItem) list.getAdapter().getItem(0)).url);
    }

    @Test
    public void eachMenuItemReachesItsPart() {
        MainActivity ma = start().get();
        MySettingsFragment.m_autoScan = false;
        TabItem ti = TabItem.getCurTabitem();
        assertNotNull(ma.m_menu);
        // The flag changed after the menu was prepared, so the menu is prepared again before the
        // scan item is checked.
        ma.onPrepareOptionsMenu(ma.m_menu);
        assertTrue(ma.m_menu.findItem(R.id.menuscan).isVisible());
        shadowOf(ma).clickMenuItem(R.id.menuscan);
        assertTrue(ti.m_scanmode != TabItem.ScanMode.MODE_NONE);

        shadowOf(ma).clickMenuItem(R.id.menusortname);
        assertEquals(R.id.menusortname, UrlItem.sortId);
        // In DOWNLOADS mode the same sort item is routed to the downloaded list's sort instead.
        ma.setMainMode(MainActivity.MainMode.DOWNLOADS);
        shadowOf(ma).clickMenuItem(R.id.menusortsize);
        assertEquals(R.id.menusortsize, DownloadedItem.sortId);
        ma.setMainMode(MainActivity.MainMode.BROWSER);

        Bookmark.addBookmark("https://a.example/", "A");
        shadowOf(ma).clickMenuItem(R.id.menuremovebookmarks);
        assertEquals(0, Bookmark.m_aBookmarks.size());
        History.addHistory("https://a.example/", "A");
        shadowOf(ma).clickMenuItem(R.id.menuclearhistory);
        assertEquals(0, History.m_aHistory.size());

        shadowOf(ma).clickMenuItem(R.id.menuremovedownloads);
        // Removing downloads asks first; only the dialog's message is checked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ma.getString(R.string.str_removefile), shadowOf(dialog).getMessage().toString());

        shadowOf(ma).clickMenuItem(R.id.menuclearcache);
        assertTrue(shadowOf(ti.m_webview).wasClearHistoryCalled());

        // Toggled twice: first to the desktop agent with one reload, then back to the default
        // agent.
        shadowOf(ma).clickMenuItem(R.id.menudesktop);
        assertTrue(TabItem.m_desktopview);
        assertEquals(MainActivity.m_desktopUserAgent, ti.m_webview.getSettings().getUserAgentString());
        assertEquals(1, shadowOf(ti.m_webview).getReloadInvocations());
        shadowOf(ma).clickMenuItem(R.id.menudesktop);
        assertEquals(MainActivity.m_defaultUserAgent, ti.m_webview.getSettings().getUserAgentString());

        shadowOf(ma).clickMenuItem(R.id.menupin);
        assertTrue(CreatePW.m_dialog.isShowing());
        // The neutral button closes the PIN dialog without setting a PIN.
        CreatePW.m_dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        shadowOf(ma).clickMenuItem(R.id.menusettings);
        assertEquals(View.VISIBLE, ma.findViewById(R.id.fragment_container_view).getVisibility());
        ma.onBackPressed();
        assertEquals(View.GONE, ma.findViewById(R.id.fragment_container_view).getVisibility());

        // Help is hidden first so that its showing is caused by the menu item.
        helpView.hideHelpView();
        shadowOf(ma).clickMenuItem(R.id.menuhelp);
        assertNotNull(helpView.m_helpview);
        shadowOf(ma).clickMenuItem(R.id.menuabout);
        assertNotNull(ma.findViewById(R.id.id_about));
        // Back clicks the about page's close button, which removes it.
        ma.onBackPressed();
        assertNull(ma.findViewById(R.id.id_about));
        shadowOf(ma).clickMenuItem(R.id.menupro);
        assertNotNull(ma.findViewById(R.id.id_billing));

        TabItem.addWebView("https://b.example/", null);
        shadowOf(ma).clickMenuItem(R.id.menuclosetabs);
        // Closing all tabs leaves one blank tab.
        assertEquals(1, TabItem.listTabItems.size());
        assertEquals("about:blank", curUrl());
    }

    @Test
    public void backClosesAnOpenPanelBeforeGoingBackInThePage() {
        MainActivity ma = start().get();
        WebView web = TabItem.getCurTabitem().m_webview;
        shadowOf(web).setCanGoBack(true);
        shadowOf(ma).clickMenuItem(R.id.menubookmarks);
        ma.onBackPressed();
        afterAnimations();
        assertFalse(Background.isViewVisible(R.id.id_bookmarkview));
        // The first back only closes the panel; going back in the page waits for the second press.
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        ma.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(ma.isFinishing());
    }

    /**
     * Row 0 is the new-tab row, so row n closes tab n-1.
     */
    static void closeTab(ListView tabs, int row) {
        tabs.getAdapter().getView(row, null, tabs).findViewById(R.id.imageView).performClick();
    }

    @Test
    public void theHelpPageShowsOnlyOverABlankTabInTheBrowser() {
        MainActivity ma = start().get();
        assertNotNull(helpView.m_helpview);
        History.addHistory("https://video.example/clip", "Clips");
        EditText edit = ma.findViewById(R.id.id_text);
        edit.requestFocus();
        edit.setText("video");
        ListView list = ma.findViewById(R.id.id_urllist);
        list.getAdapter().getView(0, null, list).performClick();
        // Loading the picked page takes the tab off about:blank, which hides the help page.
        assertNull("a picked suggestion hides it", helpView.m_helpview);

        WebView web = TabItem.getCurTabitem().m_webview;
        shadowOf(web).setCanGoBack(true);
        shadowOf(ma).clickMenuItem(R.id.menuhelp);
        // Help shown over a page is closed by back before any page history is used.
        ma.onBackPressed();
        assertNull("back closes it over a page", helpView.m_helpview);
        assertEquals(0, shadowOf(web).getGoBackInvocations());

        ListView tabs = panel(ma, R.id.id_tabview);
        tabs.performItemClick(null, 0, 0);
        assertNotNull(helpView.m_helpview);
        // Row 2 is the new blank tab; closing it makes the loaded page current, so help hides.
        closeTab(tabs, 2);
        assertNull("the page of the next tab shows", helpView.m_helpview);
        // Closing the last tab leaves a fresh blank tab, which shows help again.
        closeTab(tabs, 1);
        assertEquals("about:blank", curUrl());
        assertNotNull("the new blank tab shows it", helpView.m_helpview);

        type(ma, "https://a.example/");
        TabItem other = TabItem.addWebView("https://b.example/", null);
        // In a list mode, the tab that becomes current after a close stays hidden.
        ma.setMainMode(MainActivity.MainMode.FOUND);
        closeTab(tabs, 1);
        assertEquals(other, TabItem.getCurTabitem());
        assertEquals(View.INVISIBLE, other.m_webview.getVisibility());
    }
}
