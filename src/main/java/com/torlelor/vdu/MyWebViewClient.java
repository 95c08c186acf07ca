/*
 * Ties one WebView to its TabItem m_ti, which must be set before any callback runs. When a page
 * starts, it records the URL and a YouTube flag on the tab and clears the tab's found videos. For
 * the current tab it also updates the address bar and history, and it can start a site scan. Every
 * resource request is passed to the tab's checkRequest. When a page finishes, the page HTML is
 * fetched through JavaScript and handed to Helper.FindAnyMp4 on a new thread. HTTP authentication
 * is answered through a username and password dialog.
 */
package com.torlelor.vdu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.InputType;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONTokener;

class MyWebViewClient extends WebViewClient {
    TabItem m_ti;

    /**
     * Clears all web storage and every cookie, since WebStorage and CookieManager are process-wide
     * singletons. It then clears the cache, form data, history and SSL choices of the given view.
     * flush writes the cookie removal to disk.
     */
    static void myClearCache(WebView mView) {
        WebStorage webStorage = WebStorage.getInstance();
        webStorage.deleteAllData();
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        mView.clearCache(true);
        mView.clearFormData();
        mView.clearHistory();
        mView.clearSslPreferences();
    }

    @Override
    public void onPageStarted(WebView mview, String url, Bitmap favicon) {
        // The tab state is reset first, so videos found on the previous page are dropped before
        // the new page loads.
        Log.d("webview", "onPageStarted "+m_ti.m_tabid+"  "+TabItem.curTabItem+"    "+url);
        m_ti.isYoutube = (url.indexOf("youtube.com/")>=0);
        m_ti.m_url = url;
        m_ti.removeAllVideos();

        // Only the visible tab drives the address bar, history and keyboard; background tabs just
        // update their own state.
        if (m_ti.m_tabid == TabItem.curTabItem) {
            TextView text = MainActivity.m_ma.m_layout.findViewById(R.id.id_text);
            // Returning here also skips the auto-scan below.
            if (text == null)
                return;
            History.addHistory(url,mview.getTitle());

            text.setText(url);
            text.clearFocus();
            if (text != null) {
                InputMethodManager imm = (InputMethodManager) MainActivity.m_ma.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
            }
        }
                    // Runs for every tab, not only the current one, whenever auto-scan is enabled.
                    if (MySettingsFragment.m_autoScan)
                        Helper.scanSiteAsync(m_ti, m_ti.m_url);

    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d("onReceivedError", description + "   " + failingUrl);
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView mView, final HttpAuthHandler mHandler, final String host, final String realm) {
        final EditText usernameInput = new EditText(MainActivity.m_ma);
        usernameInput.setHint(MainActivity.m_ma.getResources().getString(R.string.str_username));
        usernameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        final EditText passwordInput = new EditText(MainActivity.m_ma);
        passwordInput.setHint(MainActivity.m_ma.getResources().getString(R.string.str_password));
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout layout = new LinearLayout(MainActivity.m_ma);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(usernameInput);
        layout.addView(passwordInput);
        // The dialog cannot be dismissed without a choice, so the handler is always either given
        // credentials or cancelled.
        AlertDialog.Builder al = new AlertDialog.Builder(MainActivity.m_ma).setTitle(host + " " + realm).setView(layout).setCancelable(false).setPositiveButton(MainActivity.m_ma.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //The Proceed action logs in
                mHandler.proceed(usernameInput.getText().toString(), passwordInput.getText().toString());
                dialog.dismiss();
            }
        }).setNegativeButton(MainActivity.m_ma.getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mView.stopLoading();
                // The base WebViewClient implementation cancels the authentication request, so the
                // page fails instead of waiting.
                MyWebViewClient.super.onReceivedHttpAuthRequest(mView, mHandler, host, realm);
            }
        });
        if (mView != null) {
            //Show the dialog if we have a WebView
            al.show();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // This is called on a background thread for every resource. It only lets the tab inspect
        // the request; returning null makes the WebView load it normally.
        m_ti.checkRequest(request);
        return null;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        // The script returns the whole document markup, with the html tags added back around
        // innerHTML.
        final String javaScript =
                "(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();";
        view.evaluateJavascript(javaScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String json) {
                // The result is a JSON value: the HTML as a quoted string with its escapes.
                final String html;
                try {
                    // evaluateJavascript delivers a JSON encoding, so decoding it restores the raw
                    // HTML. If the value cannot be decoded, the page is silently skipped.
                    html = String.valueOf(new JSONTokener(json).nextValue());
                } catch (JSONException e) {
                    return;
                }
                // The search runs on its own thread so the callback, which arrives on the UI
                // thread, returns at once. The page URL is passed for several arguments.
                new Thread("FindAnyMp4")
                {
                    @Override
                    public void run(){
                        Helper.FindAnyMp4(html,url,url, url, m_ti,null);
                    }
                }.start();

            }
        });

    }
}
