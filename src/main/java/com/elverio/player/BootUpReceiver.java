/*
 * Starts the loading screen when a broadcast arrives, if the boot preference is on or auto start
 * is set, after raising the startup delay.
 */
package com.elverio.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootUpReceiver extends BroadcastReceiver {
  
  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);  
    
    if (prefs.getBoolean("boot", false) 
        || ElveRioPlayerApplication.autoStart) {
      // Sets bootDelay to 10000 before LoadingActivity starts.
      ElveRioPlayerApplication.bootDelay = 10000;
      
      Intent mainIntent = new Intent(context, LoadingActivity.class);
      // Needed because the receiver's context is not an activity, and starting an activity from
      // outside one requires a new task.
      mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(mainIntent);
    }
  }
}
