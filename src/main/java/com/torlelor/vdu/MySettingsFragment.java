/*
 * Shows the app's settings screen and copies each preference into static fields that other classes
 * read directly. When the screen is built, it sets input types for the three text preferences,
 * loads the stored values into the statics, clamps the download count and normalizes the home URL.
 * It then refreshes the main menu and opens either the saved tabs or one new home tab. Change
 * listeners keep the statics in step with later edits. The gallery switch stays disabled until the
 * billing check reports a purchase, and refreshBilling can enable it afterwards.
 */
package com.torlelor.vdu;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

public class MySettingsFragment extends PreferenceFragmentCompat {
    /**
     * Defaults hold only until onCreatePreferences copies the stored values in. Every instance
     * shares them, and other classes read them directly.
     */
    static boolean m_autoScan = true;
    static boolean m_saveToGallery = true;
    static boolean m_keepTabs = true;
    static boolean m_playNextVideo = true;
    static int  m_minSize = 1024;
    static int  m_maxDownloads = 2;
    static String m_homeUrl = "about:blank";
    /**
     * Held statically so refreshBilling can reach the gallery switch from outside the fragment. It
     * stays null until onCreatePreferences runs.
     */
    private static SwitchPreferenceCompat m_switchGallery;

    // Normalizes the home url; returns false if the preference text was replaced here
    public boolean setHomeUrl(EditTextPreference et,String url) {
        Log.d("setHomeUrl", "#1:" + url);
        url = url.trim();
        Log.d("setHomeUrl", "#2:" + url+"  "+url.length());
        // Anything shorter than three characters after trimming, including an empty entry, falls
        // back to about:blank. For example "ab" becomes about:blank.
        if (url.length() < 3) {
            url = "about:blank";
            Log.d("setHomeUrl", "#3:" + url+"  "+url.length());
        }
        else if (!url.equals("about:blank")) {
            url = Helper.MakeUrl(url);
            Log.d("setHomeUrl", "#4:" + url+"  "+url.length());
        }
        // If the normalized URL differs from the stored one, the static and the preference text
        // are updated here and false is returned, so a change listener rejects the typed value and
        // keeps the normalized text. If they match, true lets the framework store newValue as
        // typed.
        if (!url.equals(m_homeUrl)) {
            m_homeUrl = url;
            Log.d("setHomeUrl", "#5:" + url);
            et.setText(url);
            return false;
        }
        return true;
    }


    /**
     * This only ever enables the switch. Once isBought reports a positive count for the pack, the
     * gallery option becomes usable without rebuilding the screen. Before the settings screen
     * exists, the call does nothing.
     */
    public static void refreshBilling() {
        if (m_switchGallery!=null)
            if (billingView.isBought(billingView.m_packId)>0)
                m_switchGallery.setEnabled(true);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // findPreference returns null for a key that is not in R.xml.settings, so the lookups
        // below rely on the XML defining every key they use.
        setPreferencesFromResource(R.xml.settings, rootKey);
        final PreferenceScreen ps = getPreferenceScreen();
        Log.d("message", "0");
        EditTextPreference et = ps.findPreference("key_homeurl");
        EditTextPreference et2 = ps.findPreference("key_minsize");
        EditTextPreference et3 = ps.findPreference("key_maxnumdownloads");
        // These hooks run each time the edit dialog binds its EditText, so the URI keyboard and
        // the numeric keyboards apply on every opening.
        et.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(EditText editText) {
                if (editText != null)
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
            }

        });
        et2.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(EditText editText) {
                if (editText != null)
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

        });
        et3.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(EditText editText) {
                if (editText != null)
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Restricts typing so the field text must parse to a number from 1 to 8.
                editText.setFilters(new InputFilter[]{new InputFilterMinMax("1", "8")});
            }

        });


        Log.d("message", "00");

        SwitchPreferenceCompat st = ps.findPreference("key_tabs");
        SwitchPreferenceCompat sr = ps.findPreference("key_autoscan");
        SwitchPreferenceCompat sn = ps.findPreference("key_nextvideo");
        SwitchPreferenceCompat sg = ps.findPreference("key_gallery");
        // Stored before the billing check so refreshBilling can later re-enable the switch.
        m_switchGallery = sg;
        // Without a purchase the switch is forced off and greyed out, so m_saveToGallery below
        // reads false.
        if (billingView.isBought(billingView.m_packId)==0) {
            sg.setChecked(false);
            sg.setEnabled(false);
        }
        m_saveToGallery = sg.isChecked();
        m_keepTabs = st.isChecked();
        m_autoScan = sr.isChecked();
        m_playNextVideo = sn.isChecked();

        m_minSize = Helper.myParseInt10(et2.getText());
        m_maxDownloads = Helper.myParseInt10(et3.getText());
        // The stored text is parsed here without the dialog's filter, so it is clamped to 1..8.
        // For example 0 becomes 1 and 12 becomes 8.
        if (m_maxDownloads < 1)
            m_maxDownloads = 1;
        else if (m_maxDownloads > 8)
            m_maxDownloads = 8;
        // Runs before the tab is created below, so m_homeUrl already holds the normalized URL. The
        // return value only matters inside the change listener.
        setHomeUrl(et,et.getText());
        MainActivity.m_ma.refreshMenu();

        // A fresh tab on the home URL is opened and made current when tab keeping is off, or when
        // loadTabs reports that it restored nothing.
        if (!m_keepTabs || !TabItem.loadTabs()) {
            TabItem nti = TabItem.addWebView(m_homeUrl, null);
            TabItem.setCurTab(nti.m_tabid);
        }

        // Each listener updates its static and returns true so the framework persists newValue.
        // Switch values arrive as Boolean.
        sn.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                m_playNextVideo = (Boolean) newValue;
                return true;
            }
        });

        sr.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                m_autoScan=(Boolean) newValue;
                // The main menu is redrawn after the auto-scan flag changes, as it also is at
                // startup.
                MainActivity.m_ma.refreshMenu();
                return true;
            }
        });
        st.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                m_keepTabs = (Boolean) newValue;
                return true;
            }
        });
        et.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String url = (String) newValue;
                // Passing on setHomeUrl's result lets it veto the typed text once it has written a
                // normalized version itself.
                return setHomeUrl(et,url);

            }
        });
        et2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                m_minSize =  Helper.myParseInt10((String) newValue);
                return true;
            }
        });
        et3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Applies the same 1..8 clamp as at startup. The typed text is still persisted
                // unchanged because true is returned.
                m_maxDownloads =  Helper.myParseInt10((String) newValue);
                if (m_maxDownloads < 1)
                    m_maxDownloads = 1;
                else if (m_maxDownloads > 8)
                    m_maxDownloads = 8;

                return true;
            }
        });
        sg.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                m_saveToGallery = (Boolean) newValue;
                return true;
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only logs the bundle; saving is left to the base class.
        Log.d("message","onSaveInstanceState "+outState.toString());
        super.onSaveInstanceState(outState);

    }

    /**
     * Accepts an edit only if the whole resulting text parses to an integer within the bounds.
     */
    private class InputFilterMinMax implements InputFilter {

        private int min, max;

        public InputFilterMinMax(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public InputFilterMinMax(String min, String max) {
            this.min = Integer.parseInt(min);
            this.max = Integer.parseInt(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The text as it would be: the new characters replace dest's range dstart..dend.
                int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
                // Returning null keeps the edit as typed, and returning the empty string drops the
                // inserted characters. With bounds 1..8, typing 2 after 1 gives 12, which is
                // dropped. Text that does not parse also returns the empty string. For a pure
                // deletion the source is already empty, so the deletion still happens.
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) {
            }
            return "";
        }

        private boolean isInRange(int a, int b, int c) {
            // The bounds may be given in either order; for example isInRange(8, 1, 5) is true.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }

}
