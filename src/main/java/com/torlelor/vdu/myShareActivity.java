/*
 * Receives text shared from other apps, turns it into a URL with Helper.MakeUrl and stores it in
 * the static loadUrl. It then starts MainActivity and closes itself.
 */
package com.torlelor.vdu;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class myShareActivity extends AppCompatActivity
{
    static public String loadUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra(Intent.EXTRA_TEXT);
        // The URL is kept in a static field rather than an intent extra, so the value outlives
        // this activity once finish runs.
        loadUrl= Helper.MakeUrl(url);
        Log.d("Share",url+"   "+loadUrl);
        Intent i = new Intent(this, MainActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        // As from the launcher: a running app's task comes to the front as it was, lock included.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        Log.d("myShareActivity", "onCreate");

        finish();
    }
}
