/*
 * Ignores every other broadcast action; an unset flag reads as false, so nothing starts until
 * autostart has been stored.
 */
package com.brivetor.vsaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Starts Main when the device has booted, while autostart is set.
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && context.getSharedPreferences("main", Context.MODE_PRIVATE).getBoolean("AutoStartApplication", false)) {
            // NEW_TASK is required here because a receiver's context has no activity task to start
            // Main in.
            context.startActivity(new Intent(context, Main.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
