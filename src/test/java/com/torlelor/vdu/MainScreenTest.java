/*
 * Checks the main screen of a started MainActivity. The areas covered are the single blank home
 * tab with its help, loading a typed address, the bottom bar switching between the web view and
 * three lists, downloads carried into a later start, and the pro page's prices with purchases that
 * are never completed. Each test starts its own activity and reads the static state in TabItem,
 * DownloadedItem, helpView and billingView directly.
 */
package com.torlelor.vdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;

import java.io.File;

public class MainScreenTest extends AppTest {

    @Test
    public void startsWithAHomeTabAndTheBottomBar() {
        MainActivity ma = start().get();
        assertEquals(1, TabItem.listTabItems.size());
        TabItem home = TabItem.getCurTabitem();
        assertEquals("about:blank", home.m_webview.getUrl());
        assertEquals(View.VISIBLE, home.m_webview.getVisibility());
        assertEquals("1", ((TextView) ma.findViewById(R.id.idTabCount)).getText().toString());
        BottomNavigationView bar = ma.findViewById(R.id.idbottombar);
        assertEquals(4, bar.getMenu().size());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertNotNull("help shows while the home tab is blank", helpView.m_helpview);
    }

    @Test
    public void enterLoadsTheTypedAddressInTheCurrentTab() {
        MainActivity ma = start().get();
        EditText text = ma.findViewById(R.id.id_text);
        text.requestFocus();
        text.setText("example.org/page");
        text.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://example.org/page", TabItem.getCurTabitem().m_webview.getUrl());
        assertEquals(View.GONE, ma.findViewById(R.id.id_urllist).getVisibility());
        // Loading a page removes the help that was shown over the blank home tab.
        assertTrue(helpView.m_helpview == null);
    }

    @Test
    public void theBottomBarSwitchesTheList() {
        MainActivity ma = start().get();
        BottomNavigationView bar = ma.findViewById(R.id.idbottombar);
        int[][] items = {{R.id.id_found, R.id.id_list}, {R.id.id_progress, R.id.id_progresslist}, {R.id.id_downloaded, R.id.id_downloadedlist}};
        for (int[] item : items) {
            // Selecting an item must show its list and set the other two to INVISIBLE, not GONE.
            // It must also hide the web view while the message line shows.
            bar.setSelectedItemId(item[0]);
            for (int[] other : items)
                assertEquals(other == item ? View.VISIBLE : View.INVISIBLE, ma.findViewById(other[1]).getVisibility());
            assertEquals(View.INVISIBLE, TabItem.getCurTabitem().m_webview.getVisibility());
            assertEquals(View.VISIBLE, ma.findViewById(R.id.id_message).getVisibility());
        }
        bar.setSelectedItemId(R.id.id_browse);
        assertEquals(MainActivity.MainMode.BROWSER, ma.m_mainmode);
        assertEquals(View.VISIBLE, TabItem.getCurTabitem().m_webview.getVisibility());
    }

    @Test
    public void downloadsSavedByOneStartAreListedByTheNext() throws Exception {
        MainActivity first = start().get();
        File video = new File(first.getExternalFilesDir(null), "clip.mp4");
        assertTrue(video.createNewFile());
        Progress p = new Progress();
        p.title = "clip";
        p.fname = video.getPath();
        p.url = "http://127.0.0.1/clip.mp4";
        p.siteurl = "http://127.0.0.1/";
        // addDownloaded stores the entry so that a later start can read it back.
        DownloadedItem.addDownloaded(p);

        // Emptying the in-memory list makes the next start rebuild it from what was stored;
        // without this step the check could pass on the old list.
        DownloadedItem.m_aDownloaded.clear();
        MainActivity next = start().get();
        ((BottomNavigationView) next.findViewById(R.id.idbottombar)).setSelectedItemId(R.id.id_downloaded);
        ListView list = next.findViewById(R.id.id_downloadedlist);
        // The adapter must hold exactly the one stored download, with its title, file and site.
        assertEquals(1, list.getAdapter().getCount());
        DownloadedItem item = (DownloadedItem) list.getAdapter().getItem(0);
        assertEquals("clip", item.title);
        assertEquals(video.getPath(), item.fname);
        assertEquals("http://127.0.0.1/", item.siteurl);
    }

    @Test
    public void theProPageShowsTheStorePricesAndABuyLeftUnfinishedKeepsTheAppUnpaid() {
        MainActivity ma = start().get();
        shadowOf(ma).clickMenuItem(R.id.menupro);
        idle();
        View page = ma.findViewById(R.id.id_billing);
        assertEquals("$2.99", ((TextView) page.findViewById(R.id.pricePack)).getText().toString());
        assertEquals("$1.49", ((TextView) page.findViewById(R.id.priceAd)).getText().toString());
        // Both buy buttons are pressed, but no purchase is completed, so neither product may count
        // as bought.
        page.findViewById(R.id.buynowPack).performClick();
        page.findViewById(R.id.buynowAd).performClick();
        idle();
        // isBought gives 0 for a product that has no finished purchase.
        assertEquals(0, billingView.isBought(billingView.m_packId));
        assertEquals(0, billingView.isBought(billingView.m_adId));
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) ma.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
        assertFalse("the gallery stays locked", settings.findPreference("key_gallery").isEnabled());
    }
}
