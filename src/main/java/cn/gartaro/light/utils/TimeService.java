/*
 * Runs a 60-second countdown as an Android service and broadcasts its progress. Each second it
 * sends an intent with action "running" that carries the remaining whole seconds as the string
 * extra "time". At the end it sends an "end" broadcast and stops itself. Every start command
 * restarts the countdown from 60, and binding is not supported.
 */
package cn.gartaro.light.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

public class TimeService extends Service {

    private String TAG = "TimeService";

    CountDownTimer mCodeTimer = null;

    //创建服务
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "TimeService->onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "TimeService->onBind");
        // Returning null means clients cannot bind, so the service only runs through start
        // commands.
        return null;
    }


@Override
public ComponentName startService(Intent service) {
    Log.i(TAG, "TimeService->startService");
    return super.startService(service);
}
    //每一次启动时
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //CountDownTimer
        // A new start replaces a running countdown, so only one broadcasts and stops the service.
        if (mCodeTimer != null) {
            mCodeTimer.cancel();
        }
        // 60000 ms in total with 1000 ms ticks. millisUntilFinished/1000 truncates, so 59400 ms is
        // reported as "59".
        mCodeTimer = new CountDownTimer(60000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                broadcastUpdate("running",millisUntilFinished/1000+"");
            }

            @Override
            public void onFinish() {
                broadcastUpdate("end");
                TimeService.this.stopSelf();
            }
        };
        mCodeTimer.start();
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastUpdate(final String action){
        Intent intent = new Intent(action);
        // The action strings are plain names, so receivers must register filters for exactly
        // "running" and "end".
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action,String timeRemain){
        Intent intent = new Intent(action);
        intent.putExtra("time",timeRemain);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopped from outside, the countdown ends with the service.
        if (mCodeTimer != null) {
            mCodeTimer.cancel();
        }
        Log.i(TAG, "TimeService->onDestroy");
    }
}
