/*
 * Runs queued downloads from Progress.m_aProgress under a foreground notification. The static
 * downloadVideo adds work to the queue and starts the service only when no timer is active.
 * onStartCommand goes foreground and starts a half-second Handler timer. On each tick the timer
 * starts a waiting item on a background thread, within the parallel limit (previews are always
 * started), and shows the average progress in the notification. It stops the service once the list
 * is empty. The notification's Stop action cancels everything, and m_stopall, set there or in
 * onDestroy, ends the timer on its next tick.
 */
package com.torlelor.vdu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;

public class ForegroundService extends Service {
    /**
     * Shared by the notification channel and the builder, so the notification lands in that
     * channel.
     */
    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    /**
     * Counts timer starts; used only in a log line.
     */
    int m_counter = 0;
    int m_debug = 0;
    /**
     * Download threads started but not yet finished; each tick compares it with the parallel
     * limit.
     */
    volatile int m_nThreadsRunning = 0;
    boolean m_stopall = false;
    /**
     * Kept so that every tick updates the text and progress of the same notification.
     */
    NotificationCompat.Builder m_builder = null;
    /**
     * 1 while a timer is active and reset to 0 on each path where the timer ends. It is static so
     * the static downloadVideo can check it without an instance.
     */
    static int m_running = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("foreground", "onCreate");
    }

    String lastText = "";
    /**
     * Builds the first notification and stores its builder in m_builder for the timer's updates.
     * text fills the second row, a tap opens MainActivity, and the Stop action sends this service
     * an intent with action "Stop".
     */
    private Notification getMyActivityNotification(String text) {
        // The PendingIntent to launch our activity if the user selects
        // this notification.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        String title = getResources().getString(R.string.str_downloading);

        m_builder = new NotificationCompat.Builder(this, CHANNEL_ID);

        Intent stopIntent = new Intent(this, ForegroundService.class);
        stopIntent.setAction("Stop");
        // FLAG_CANCEL_CURRENT replaces any earlier stop PendingIntent with this one.
        PendingIntent stopPendingIntent = PendingIntent.getService(this,
                0,
                stopIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Action actionStop = new NotificationCompat.Action.Builder(R.drawable.icon_addbookmark, getString(R.string.breakall), stopPendingIntent).build();

        return m_builder
                .setContentTitle(title)  //Title message top row.
                .setContentText(text)  //message when looking at the notification, second row
                .setSmallIcon(R.drawable.ic_launcher_foreground)  //small icon for notification bar
                .setContentIntent(contentIntent)  //intent
                .setProgress(100, 0, false)
                .addAction(actionStop)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The system restarts this sticky service with a null intent after the process was killed.
        Log.d("foreground", "onStartCommand " + (intent == null ? null : intent.getAction()));

        // Iterates a copy because removeProgress changes the list. Waiting entries are removed at
        // once; running ones are only marked canceled.
        if (intent != null && "Stop".equals(intent.getAction())) {
            Log.d("foreground","stop by Button");
            m_stopall = true;
            //mark all as canceled; the waiting ones are removed right away
            for (final Progress p : new ArrayList<Progress>(Progress.m_aProgress)) {
                p.canceled = true;
                if(p.canceled && p.waiting){
                    Progress.removeProgress(p.id);
                }
            }
            stopSelf();
            return START_STICKY;
        }

        // A second start while one instance is running does not create another timer; the
        // requested work has already been queued through Progress, and the running timer stops
        // the service once the list is empty.
        if(m_running>0){
            Log.d("foreground", "already running");
            return START_STICKY;
        }
        Log.d("foreground", "start new");

        // On API 26 and later the channel must exist before startForeground posts the
        // notification.
        if (Build.VERSION.SDK_INT >= 26) {
            createNotificationChannel();
        }
        Notification notification = getMyActivityNotification("0 "+getResources().getString(R.string.str_progress));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Id 1 is also the id the timer notifies with, so each update replaces this notification.
        startForeground(1, notification);    // START FOREGROUND

        m_counter ++;
        m_running =1;

        // The Handler binds to the thread running onStartCommand, which is the main thread, so
        // every tick runs there.
        final Handler timerHandler = new Handler();

        m_debug = 0;
        final ForegroundService fs=this;
        Runnable timerRunnable = new Runnable() {
            @Override
            public void run() {
                if(m_stopall){
                    m_running =0;
                    Log.d("Foreground","stopped3");
                    return;
                }


                //do download
                final Progress p2 = Progress.getFirstWaitingPreview();
                // The limit is clamped to 1..8: a setting of 0 becomes 1, and 12 becomes 8.
                int nDownloads = MySettingsFragment.m_maxDownloads;
                if(nDownloads<1) nDownloads=1;
                if(nDownloads>8) nDownloads=8;

                //previews start regardless of the parallel download limit
                if(m_nThreadsRunning<nDownloads || p2!=null) {
                    final Progress p=(p2!=null) ? p2 : Progress.getFirstWaiting();
                    if (p != null) {
                        // Cleared before the thread starts so the next tick does not pick the same
                        // item again.
                        p.waiting = false;
                        synchronized (fs) { m_nThreadsRunning++; }
                        Log.d("Foreground", "m_nThreadsRunning plus " + m_nThreadsRunning);
                        new Thread("downloadVideo") {
                            public void run() {
                                Log.d("Foreground", "start next " + m_nThreadsRunning+"  "+p.title+"  "+p.url);

                                // When Stop arrives between scheduling and running, the download
                                // is skipped, but the counter is still decremented.
                                if (!fs.m_stopall) {
                                    DownloadToGallery.downloadVideo(p.fi, p.vf, p, p.downloadmode, MainActivity.m_ma.getApplicationContext());
                                }
                                // The download threads and the timer change this counter under the
                                // service's lock.
                                synchronized (fs) { m_nThreadsRunning--; }
                                Log.d("Foreground", "m_nThreadsRunning minus " + m_nThreadsRunning);
                            }
                        }.start();
                    }
                }

                // Averages percent over the entries and truncates to one decimal: 40 and 75.1 give
                // 57.55, shown as 57.5.
                float percentAll=0f;
                int cProgress=0;

                int nParallel=Progress.m_aProgress.size();
                // At most one canceled waiting entry is removed per tick, and the loop stops
                // there. That tick's average then covers only the entries before it, and nParallel
                // was counted before the removal.
                for(Progress p:Progress.m_aProgress){
                    if(p.canceled && p.waiting){
                        Progress.removeProgress(p.id);
                        break;
                    }
                    percentAll+=p.percent;
                    cProgress++;
                }
                if(cProgress>0){
                    percentAll=percentAll/cProgress;
                }
                percentAll=(int)(percentAll*10)/10f;

                if(m_stopall){
                    m_running =0;
                    Log.d("Foreground","stopped2");
                    return;
                }

                m_builder.setContentText(""+nParallel+" "+getResources().getString(R.string.str_progress)+" ("+percentAll+"%)")
                    .setProgress(100,(int)percentAll,false);
                notificationManager.notify(1, m_builder.build());

                // Runs again every 500 ms while any entry remains. An empty list ends the timer,
                // clears the notifications and stops the service.
                if(nParallel>0) {
                    timerHandler.postDelayed(this, 1000/2);
                }else{
                    m_running =0;
                    notificationManager.cancelAll();
                    Log.d("Foreground","stopped:"+m_counter);
                    fs.stopSelf();
                }
            }

        };
        timerHandler.postDelayed(timerRunnable, 1000);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ends the timer on its next tick, whoever stopped the service.
        m_stopall = true;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    /**
     * The channel uses minimum importance with no sound and no vibration, so the half-second
     * updates stay quiet.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setSound(null, null);
            notificationChannel.setVibrationPattern(new long[]{0});  //no vibration

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(notificationChannel);
        }
    }




    /**
     * Always queues the download first. The service is started only when no timer is active;
     * otherwise the running timer picks up the new entry on a later tick.
     */
    public static void downloadVideo(FoundItem fi, VideoFormat vf, DownloadToGallery.DownloadMode dm, Context context) {

        Progress.addProgress(fi, vf, dm);

        if(m_running>0){
            Log.d("foreground", "already running 2");
            return;
        }


        Intent serviceIntent = new Intent(context, ForegroundService.class);

        Log.d("foreground","downloadVideo "+vf.id+"  "+vf.url);

        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
