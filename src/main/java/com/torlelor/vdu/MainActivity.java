/*
 * Runs the browser's single screen and wires the app's static parts together. onCreate builds the
 * list adapters, loads the stored lists and PIN, and lets the settings fragment open tabs.
 * setMainMode then decides whether the current tab's WebView or one of the three lists fills the
 * space between the bars, and refreshes the help page, empty-list message and menu to match. The
 * lifecycle adds a 500 ms progress refresh while resumed, a PIN screen on return from the
 * background, and tab saving on stop.
 */
package com.torlelor.vdu;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * The browser's main screen: the top bar with the address field and the tab count, the WebViews
 * of the tabs, the found, progress and downloaded lists behind the bottom bar, the side panels and
 * the options menu. It creates the app's parts and joins them.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Chooses what fills the screen between the bars: BROWSER shows the current tab's WebView, and
     * each other mode shows one list with all tabs hidden.
     */
    public enum MainMode {
        BROWSER,
        FOUND,
        PROGRESS,
        DOWNLOADS
    }

    /**
     * The instance created last, set first thing in onCreate; the tests reach the activity through
     * it.
     */
    static MainActivity m_ma;
    /**
     * Top and bottom bar heights in pixels, read from dimension resources in onCreate.
     */
    static int m_topBarHeight;
    static int m_bottomBarHeight;
    static String m_defaultUserAgent;
    /**
     * True for any orientation other than landscape, so a square or undefined orientation counts
     * as vertical; updated in onCreate and onConfigurationChanged.
     */
    static boolean m_vert = true;
    /**
     * Applied to the current tab when desktop view is turned on; m_defaultUserAgent is restored
     * when it is turned off.
     */
    static final String m_desktopUserAgent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    RelativeLayout m_layout;
    /**
     * Read by the progress refresh, the menu preparation, the sort items and updateMessage, so it
     * must change only through setMainMode.
     */
    MainMode m_mainmode = MainMode.BROWSER;
    /** Set at start and when the app goes to the background; the PIN is asked when it comes back. */
    boolean m_lockNeeded = true;
    /**
     * The link under the last long press on an anchor; onContextItemSelected opens it in a new
     * tab.
     */
    String m_contextUrl;
    /**
     * Kept from onCreateOptionsMenu so the sort items can hand the whole menu to the sort code.
     */
    Menu m_menu;

    static {
        // Loaded once when the class is first loaded, before any instance is created.
        System.loadLibrary("curlhelper");
    }

    /**
     * Re-posts itself every 500 ms. onResume starts the cycle and onPause removes it, so it runs
     * only while the screen is in front, and it redraws the progress list only in PROGRESS mode.
     */
    private final Runnable m_progressRefresh = new Runnable() {
        @Override
        public void run() {
            if (m_mainmode == MainMode.PROGRESS)
                adapterOf(R.id.id_progresslist).notifyDataSetChanged();
            m_layout.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_ma = this;
        setContentView(R.layout.activity_main);
        m_layout = findViewById(R.id.id_main);
        // Filled before the overlay and panels are built, together with the bar heights below.
        m_vert = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        m_topBarHeight = getResources().getDimensionPixelSize(R.dimen.topbar_height);
        m_bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.bottombar_height);

        // An overlay or help page left by an earlier instance belongs to that instance's layout.
        Background.deleteBackground();
        helpView.hideHelpView();
        Background.createBackground();
        ((ListView) findViewById(R.id.id_list)).setAdapter(new CustomListAdapter(this));
        ((ListView) findViewById(R.id.id_progresslist)).setAdapter(new ProgressListAdapter(this));
        ((ListView) findViewById(R.id.id_downloadedlist)).setAdapter(new DownloadedListAdapter(this));
        ((ListView) findViewById(R.id.id_urllist)).setAdapter(new UrlListAdapter(this));
        // Each side panel wraps a ListView with the id list; panelList reaches it.
        panelList(R.id.id_tabview).setAdapter(new TabListAdapter(this));
        panelList(R.id.id_bookmarkview).setAdapter(new BookmarkListAdapter(this));
        panelList(R.id.id_historyview).setAdapter(new HistoryListAdapter(this));

        DownloadedItem.loadDownloaded();
        History.loadHistory();
        Bookmark.loadBookmarks();
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        // A missing key gives an empty string, and an empty PIN means no lock, because onResume
        // asks only when the length is above 0.
        CreatePW.m_pin1 = pref.getString("pin", "");
        CreatePW.m_question = pref.getString("q", "");
        CreatePW.m_answer = pref.getString("a", "");

        initTopBar();
        initPanels();
        BottomNavigationView bottomBar = findViewById(R.id.idbottombar);
        // Any item other than found, progress and downloaded maps to BROWSER.
        bottomBar.setOnNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            setMainMode(id == R.id.id_found ? MainMode.FOUND : id == R.id.id_progress ? MainMode.PROGRESS
                    : id == R.id.id_downloaded ? MainMode.DOWNLOADS : MainMode.BROWSER);
            return true;
        });

        // The settings fragment seeds the settings and opens the saved tabs or a home tab.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_view, new MySettingsFragment()).commitNow();
        // After commitNow the fragment has already run, so the tab it opened exists when the mode
        // is applied. After a recreation the fragment is not replaced, and only the mode is
        // applied.
        setMainMode(MainMode.BROWSER);
    }

    private void initTopBar() {
        EditText text = findViewById(R.id.id_text);
        text.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter sends a down and an up event; every non-down event is swallowed, so
            // the page loads once. A soft keyboard action passes a null event and loads.
            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
                return true;
            // MakeUrl's result goes to loadInCurTab, which does nothing for null or when there is
            // no tab.
            loadInCurTab(Helper.MakeUrl(v.getText().toString()));
            hideKeyboard();
            return true;
        });
        // Gaining focus shows suggestions for the text already there, and losing focus hides the
        // list.
        text.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                showSuggestions(text.getText().toString());
            else
                findViewById(R.id.id_urllist).setVisibility(View.GONE);
        });
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text set while the field lacks focus does not pop the suggestion list up.
                if (text.hasFocus())
                    showSuggestions(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.idTabCount).setOnClickListener(v -> {
            ((TabListAdapter) panelList(R.id.id_tabview).getAdapter()).updateList();
            Background.showView(R.id.id_tabview, true);
        });
    }

    private void showSuggestions(String filter) {
        // Narrows the suggestion list to the filter before making it visible.
        UrlItem.updateFilter(filter);
        findViewById(R.id.id_urllist).setVisibility(View.VISIBLE);
    }

    private void initPanels() {
        panelList(R.id.id_tabview).setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            // Row 0 of the tab panel opens a new home tab, so tab rows are shifted by one.
            // Position 3, for example, selects listTabItems.get(2).
            if (position == 0)
                TabItem.setCurTab(TabItem.addWebView(MySettingsFragment.m_homeUrl, null).m_tabid);
            else
                TabItem.setCurTab(TabItem.listTabItems.get(position - 1).m_tabid);
            Background.hideViews();
            // Reapplies the current mode, so in a list mode the chosen tab's WebView stays hidden.
            setMainMode(m_mainmode);
        });
        panelList(R.id.id_bookmarkview).setOnItemClickListener((parent, view, position, id) -> {
            // Rows follow m_aBookmarks in order, so the row position indexes the list directly;
            // history below works the same way.
            loadInCurTab(Bookmark.getBookmarkUrl(Bookmark.m_aBookmarks.get(position).id));
            Background.hideViews();
        });
        panelList(R.id.id_historyview).setOnItemClickListener((parent, view, position, id) -> {
            loadInCurTab(History.getHistoryUrl(History.m_aHistory.get(position).id));
            Background.hideViews();
        });
    }

    private ListView panelList(int panelId) {
        return findViewById(panelId).findViewById(R.id.list);
    }

    private BaseAdapter adapterOf(int listId) {
        return (BaseAdapter) ((ListView) findViewById(listId)).getAdapter();
    }

    /**
     * Hides the help page before loading so the page is not covered.
     */
    void loadInCurTab(String url) {
        TabItem ti = TabItem.getCurTabitem();
        if (ti == null || url == null)
            return;
        helpView.hideHelpView();
        ti.m_webview.loadUrl(url);
    }

    /** The manifest keeps this screen through turns and size changes. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen is not recreated on a turn, so the orientation flag has to be refreshed here.
        m_vert = newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE;
        // Setting the adapter again drops the recycled rows, which keep the layout they were built with.
        ListView downloaded = findViewById(R.id.id_downloadedlist);
        downloaded.setAdapter(downloaded.getAdapter());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first refresh comes 500 ms after resuming.
        m_layout.postDelayed(m_progressRefresh, 500);
        // Asks for the PIN only when a lock is due, a PIN is set, and the login screen is not
        // already showing. The flag is cleared before startActivity so the resume after unlocking
        // does not ask again; the return holds back the shared link until then.
        if (m_lockNeeded && CreatePW.m_pin1.length() > 0 && !LoginActivity.m_fVisible) {
            m_lockNeeded = false;
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // Cleared even without a PIN, so only a later stop can arm the lock again.
        m_lockNeeded = false;
        // A link handed over by the share target opens once the app is unlocked.
        if (myShareActivity.loadUrl != null && !LoginActivity.m_fVisible) {
            String url = myShareActivity.loadUrl;
            // Cleared before the tab is added, so a later resume does not open the same link
            // again.
            myShareActivity.loadUrl = null;
            TabItem.setCurTab(TabItem.addWebView(url, null).m_tabid);
            // the bar's listener switches to BROWSER mode where another mode is showing
            ((BottomNavigationView) findViewById(R.id.idbottombar)).setSelectedItemId(R.id.id_browse);
        }
    }

    @Override
    protected void onPause() {
        // Stops the refresh before the base class pauses, so no refresh runs while paused.
        m_layout.removeCallbacks(m_progressRefresh);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With m_keepTabs set, the tabs are saved on every stop, not only when the app exits.
        if (MySettingsFragment.m_keepTabs)
            TabItem.saveTabs();
        // A stop caused by the login screen coming to the front does not arm the lock again.
        if (!LoginActivity.m_fVisible)
            m_lockNeeded = true;
    }

    void setMainMode(MainMode mode) {
        m_mainmode = mode;
        // Exactly one list is VISIBLE in a list mode and none in BROWSER. INVISIBLE keeps each
        // list's place in the layout.
        findViewById(R.id.id_list).setVisibility(mode == MainMode.FOUND ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.id_progresslist).setVisibility(mode == MainMode.PROGRESS ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.id_downloadedlist).setVisibility(mode == MainMode.DOWNLOADS ? View.VISIBLE : View.INVISIBLE);
        TabItem ti = TabItem.getCurTabitem();
        // setCurTab on the current tab shows its WebView again; any other case, including BROWSER
        // with no tab, hides every tab.
        if (mode == MainMode.BROWSER && ti != null)
            TabItem.setCurTab(ti.m_tabid);
        else
            TabItem.hideAll();
        updateHelp();
        if (mode == MainMode.DOWNLOADS)
            DownloadedItem.removeEmpty();
        updateMessage(mode);
        // Rebuilds the menu because onPrepareOptionsMenu chooses the sort target by mode.
        invalidateOptionsMenu();
    }

    /** The help page shows over a blank current tab in the browser screen, and only there. */
    void updateHelp() {
        if (m_mainmode == MainMode.BROWSER && isBlank(TabItem.getCurTabitem()))
            helpView.showHelpView();
        else
            helpView.hideHelpView();
    }

    private static boolean isBlank(TabItem ti) {
        // No tab gives an empty string, which is not blank. A WebView that has loaded nothing
        // returns a null URL and counts as blank, as does about:blank.
        String url = ti == null ? "" : ti.m_webview.getUrl();
        return url == null || url.equals("about:blank");
    }

    /**
     * Shows count as the badge of the bottom bar's item, or no badge for 0; may be called from any
     * thread.
     */
    void updateBadge(final int count, final int itemId) {
        runOnUiThread(() -> {
            BottomNavigationView bottomBar = findViewById(R.id.idbottombar);
            // A count of 0 or below removes the badge instead of showing 0.
            if (count <= 0) {
                bottomBar.removeBadge(itemId);
                return;
            }
            BadgeDrawable badge = bottomBar.getOrCreateBadge(itemId);
            badge.setNumber(count);
            badge.setVisible(true);
        });
    }

    /**
     * Refreshes the list of that mode and, while it is showing and empty, says so; may be called
     * from any thread.
     */
    void updateMessage(final MainMode mode) {
        runOnUiThread(() -> {
            // BROWSER falls through to the downloaded list id, but no list is refreshed for it.
            int listId = mode == MainMode.FOUND ? R.id.id_list : mode == MainMode.PROGRESS ? R.id.id_progresslist : R.id.id_downloadedlist;
            if (mode != MainMode.BROWSER)
                adapterOf(listId).notifyDataSetChanged();
            // Lists of modes that are not showing are still refreshed; only the showing mode may
            // set or clear the message.
            if (mode != m_mainmode)
                return;
            TabItem ti = TabItem.getCurTabitem();
            int message = 0;
            // With no tab, FOUND counts as empty. BROWSER leaves message at 0, so the message view
            // is hidden.
            if (mode == MainMode.FOUND && (ti == null || ti.m_aListFound.isEmpty()))
                message = R.string.str_nofound;
            else if (mode == MainMode.PROGRESS && Progress.m_aProgress.isEmpty())
                message = R.string.str_noprogress;
            else if (mode == MainMode.DOWNLOADS && DownloadedItem.m_aDownloaded.isEmpty())
                message = R.string.str_nodownloaded;
            TextView tv = findViewById(R.id.id_message);
            tv.setVisibility(message == 0 ? View.GONE : View.VISIBLE);
            if (message != 0)
                tv.setText(message);
        });
    }

    void alertView(final String message) {
        // Posted to the UI thread, so worker threads may call it.
        runOnUiThread(() -> new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(getResources().getString(R.string.str_ok), null).show());
    }

    /** Writing to the shared storage needs the permission only below API 29. */
    boolean checkPermission() {
        // On API 29 and above this returns true without asking the system; below that it reflects
        // the grant of WRITE_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= 29
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    void requestPermission() {
        // Uses request code 1.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    void refreshMenu() {
        invalidateOptionsMenu();
    }

    void hideKeyboard() {
        EditText text = findViewById(R.id.id_text);
        // Clearing the focus also fires the focus listener, which hides the list; the list is
        // hidden here as well.
        text.clearFocus();
        findViewById(R.id.id_urllist).setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
        // a suggestion picked loads its page directly
        updateHelp();
    }

    /**
     * Full screen hides the window's status area, both bars and the action bar; false shows them
     * all again.
     */
    void setFullScreen(boolean full) {
        if (full)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        findViewById(R.id.id_topbar).setVisibility(full ? View.GONE : View.VISIBLE);
        findViewById(R.id.idbottombar).setVisibility(full ? View.GONE : View.VISIBLE);
        if (getSupportActionBar() != null) {
            if (full)
                getSupportActionBar().hide();
            else
                getSupportActionBar().show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        m_menu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The manual scan item is offered only when automatic scanning is off.
        menu.findItem(R.id.menuscan).setVisible(!MySettingsFragment.m_autoScan);
        menu.findItem(R.id.menudesktop).setChecked(TabItem.m_desktopview);
        // The title gets a check mark when a PIN is set.
        menu.findItem(R.id.menupin).setTitle(getResources().getString(R.string.str_pin) + (CreatePW.m_pin1.length() > 0 ? " ✓" : ""));
        // Called with 0 rather than a sort item id; the mode decides whether the menu goes to the
        // downloaded list's sort or the URL list's.
        if (m_mainmode == MainMode.DOWNLOADS)
            DownloadedItem.sort(menu, 0);
        else
            UrlItem.sort(menu, 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        TabItem ti = TabItem.getCurTabitem();
        int id = item.getItemId();
        // The four sort items act on the list of the current mode, with the menu kept at creation.
        if (id == R.id.menusortdate || id == R.id.menusortsize || id == R.id.menusortname || id == R.id.menusortserver) {
            if (m_mainmode == MainMode.DOWNLOADS)
                DownloadedItem.sort(m_menu, id);
            else
                UrlItem.sort(m_menu, id);
        } else if (id == R.id.menuaddbookmark) {
            Bookmark.addBookmark(ti.m_webview.getUrl(), ti.m_webview.getTitle());
        } else if (id == R.id.menubookmarks) {
            ((BookmarkListAdapter) panelList(R.id.id_bookmarkview).getAdapter()).updateList();
            Background.showView(R.id.id_bookmarkview, false);
        } else if (id == R.id.menuhistory) {
            ((HistoryListAdapter) panelList(R.id.id_historyview).getAdapter()).updateList();
            Background.showView(R.id.id_historyview, false);
        } else if (id == R.id.menuscan) {
            Helper.scanSiteAsync(ti, ti.m_webview.getUrl());
        } else if (id == R.id.menuclosetabs) {
            TabItem.removeAllTabs();
            // Reapplies the mode so the tab that is now current shows in BROWSER or stays hidden
            // in a list mode.
            setMainMode(m_mainmode);
        } else if (id == R.id.menuremovebookmarks) {
            Bookmark.removeAll();
        } else if (id == R.id.menuclearhistory) {
            History.removeAll();
        } else if (id == R.id.menuremovedownloads) {
            DownloadedItem.removeAll();
        } else if (id == R.id.menuclearcache) {
            MyWebViewClient.myClearCache(ti.m_webview);
        } else if (id == R.id.menudesktop) {
            // The desktop flag is shared in TabItem, but only the current tab's user agent is
            // switched here, and the tab reloads to send it.
            TabItem.m_desktopview = !TabItem.m_desktopview;
            ti.m_webview.getSettings().setUserAgentString(TabItem.m_desktopview ? m_desktopUserAgent : m_defaultUserAgent);
            ti.m_webview.reload();
        } else if (id == R.id.menupin) {
            CreatePW.createPin();
        } else if (id == R.id.menusettings) {
            // Settings appear by showing the fragment's container; back hides it again.
            findViewById(R.id.fragment_container_view).setVisibility(View.VISIBLE);
        } else if (id == R.id.menuhelp) {
            helpView.showHelpView();
        } else if (id == R.id.menuabout) {
            aboutView.showAboutView();
        } else if (id == R.id.menupro) {
            billingView.showBillingPage();
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        WebView.HitTestResult result = ((WebView) v).getHitTestResult();
        // Only a press on a link adds the item, and m_contextUrl keeps the link of the latest such
        // press.
        if (result != null && result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            m_contextUrl = result.getExtra();
            menu.add(0, R.id.menuopentab, 0, R.string.str_opentab);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menuopentab)
            return super.onContextItemSelected(item);
        // Opens the link in a new tab and makes that tab current.
        TabItem.setCurTab(TabItem.addWebView(m_contextUrl, null).m_tabid);
        return true;
    }

    @Override
    public void onBackPressed() {
        // The first overlay found wins: video, then about, then billing. Each is closed by
        // clicking its own close button, so that button's own handling runs.
        View page = findViewById(R.id.video) != null ? findViewById(R.id.closevideo)
                : findViewById(R.id.id_about) != null ? findViewById(R.id.id_about).findViewById(R.id.close)
                : findViewById(R.id.id_billing) != null ? findViewById(R.id.id_billing).findViewById(R.id.close) : null;
        TabItem ti = TabItem.getCurTabitem();
        // Each press undoes one layer in the order below. With the bookmark panel open on a page
        // that can go back, the first press hides the panel and the second goes back in the page.
        // Help over a blank tab is not closed here and falls through.
        if (page != null)
            page.performClick();
        else if (Background.isViewVisible(R.id.id_tabview) || Background.isViewVisible(R.id.id_bookmarkview) || Background.isViewVisible(R.id.id_historyview))
            Background.hideViews();
        else if (Background.isViewVisible(R.id.fragment_container_view))
            findViewById(R.id.fragment_container_view).setVisibility(View.GONE);
        else if (Background.isViewVisible(R.id.id_urllist))
            hideKeyboard();
        else if (helpView.m_helpview != null && !isBlank(ti))
            helpView.hideHelpView();
        else if (ti != null && ti.m_webview.canGoBack())
            ti.m_webview.goBack();
        else
            super.onBackPressed();
    }
}
