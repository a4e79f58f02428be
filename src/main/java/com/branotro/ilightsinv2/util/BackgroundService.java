/*
 * Runs as a foreground service that holds a partial wake lock from onCreate until onDestroy,
 * keeping the CPU awake while it lives. onCreate shows the notification before acquiring the lock.
 * onStartCommand only returns START_STICKY, asking the system to recreate the service after it is
 * killed, and binding is refused by returning null.
 */
package com.branotro.ilightsinv2.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

public class BackgroundService extends Service {
    private NotificationHelper notificationHelper;
    private PowerManager.WakeLock wakeLock = null;
    /**foreground service displays a notice so user get aware*/
    public void startForegroundNotice(){
        log(".........start NotificationChannel..........");
        // API 26 and later use createBuilder and older releases use createCompatBuilder; either
        // way, id 100 is used for both show and startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationHelper.show(100, notificationHelper.createBuilder());
            Notification notice = notificationHelper.createBuilder().build();
            startForeground(100, notice);
        }else{
            notificationHelper.show(100, notificationHelper.createCompatBuilder());
            Notification notice = notificationHelper.createCompatBuilder().build();//可以兼容旧版本
            startForeground(100, notice);
        }
    }
    @SuppressLint("WakelockTimeout")
    @Override
    public void onCreate() {
        super.onCreate();
        log(".........onCreate............");
        notificationHelper = new NotificationHelper(this);
        startForegroundNotice();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Acquired with no timeout, which the SuppressLint silences, so the lock is released only
        // in onDestroy.
        if(powerManager!=null) wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, BackgroundService.class.getName());
        wakeLock.acquire();
    }

    @Override
    public void onDestroy() {
        log(".........onDestroy........");
        // Setting the field to null after release keeps a second onDestroy from releasing the lock
        // twice.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock=null;
            log(".........wakeLock.release........");
        }
         stopSelf();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log(".........onStartCommand......");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void log(String msg){
        Log.i("BackgroundService", msg);
    }

}
