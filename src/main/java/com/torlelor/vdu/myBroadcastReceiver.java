/*
 * Logs the action of each broadcast it receives and does nothing else.
 */
package com.torlelor.vdu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class myBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("myBroadcastReceiver",action);
    }
}
