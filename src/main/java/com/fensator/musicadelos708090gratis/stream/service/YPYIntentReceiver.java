package com.fensator.musicadelos708090gratis.stream.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Receives the notification's stop / toggle / next actions and hands them to YPYStreamService.
 */
public class YPYIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (TextUtils.isEmpty(action)) {
            return;
        }
        try {
            context.startService(new Intent(context, YPYStreamService.class).setAction(action));
        } catch (IllegalStateException e) {
            // Background start not allowed; the notification action is dropped.
            e.printStackTrace();
        }
    }
}
