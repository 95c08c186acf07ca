/*
 * Shows an about page over the main screen. showAboutView inflates the about layout, adds it to
 * MainActivity.m_ma.m_layout with a high elevation so it draws on top, and writes the app's
 * version name and code into it. Its buttons close the page, open an email compose intent, or open
 * the app's web site. The View subclass adds only constructors; all the work is in the static
 * method, which needs MainActivity.m_ma and its layout in place.
 */
package com.torlelor.vdu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class aboutView extends View {
    public aboutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public aboutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public aboutView(Context context) {
        super(context);
    }

    static void showAboutView() {

        ViewGroup ll = MainActivity.m_ma.m_layout;

        // Nothing is shown while a view with id video is in the layout, so the page never opens
        // over it.
        if (ll.findViewById(R.id.video) != null) return;

        String ver = "";
        try {
            PackageInfo pInfo = MainActivity.m_ma.getPackageManager().getPackageInfo(MainActivity.m_ma.getPackageName(), 0);
            ver = pInfo.versionName;
        } catch (Exception e) {e.printStackTrace();}
        LayoutInflater inflater = LayoutInflater.from(MainActivity.m_ma);
        final View vPage = inflater.inflate(R.layout.about, null);
        MainActivity.m_ma.m_layout.addView(vPage);
        vPage.setVisibility(View.VISIBLE);
        // An elevation this high puts the page above sibling views with lower elevation.
        vPage.setElevation(11000);
        try {
            PackageInfo pInfo = MainActivity.m_ma.getPackageManager().getPackageInfo(MainActivity.m_ma.getPackageName(), 0);
            ver = pInfo.versionName;
            int build = pInfo.versionCode;
            ((TextView)vPage.findViewById(R.id.version)).setText("Version "+ver+" - Build "+build);
        } catch (Exception e) {
            e.printStackTrace();
        }

        vPage.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                vPage.setVisibility(View.INVISIBLE);
                // Removing the page detaches it, so the next call inflates a fresh copy instead of
                // reusing this one.
                MainActivity.m_ma.m_layout.removeView(vPage);
            }
        });
        vPage.findViewById(R.id.contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // If no app can handle the send intent, startActivity throws, and the empty catch
                // leaves the page as it is.
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "VDU Android");
                    MainActivity.m_ma.startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
        vPage.findViewById(R.id.url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // The googlechrome: scheme resolves only when an installed app handles it;
                    // otherwise the exception is swallowed and nothing opens.
                    Uri uri = Uri.parse("googlechrome://navigate?url=" + "https://www.app-site.example/?p=android/");
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    // The viewer is started in a new task, outside this activity's task.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainActivity.m_ma.startActivity(i);
                } catch (Exception e) {
                }
            }
        });

    }
}
