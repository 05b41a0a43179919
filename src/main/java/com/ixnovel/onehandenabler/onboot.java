/*
 * Runs when the app receives a broadcast and, when the "restoreboot" flag saved by the main screen
 * is 1, resets overscan to the device default through a root shell.
 */
package com.ixnovel.onehandenabler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class onboot extends BroadcastReceiver {
    int restore=0;
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPref = context.getSharedPreferences("Dati", Context.MODE_PRIVATE);
        // Defaults to 0, so nothing runs until a save has stored the flag.
        restore = sharedPref.getInt("restoreboot", 0);
        if(restore==1) {
            Command command = new Command(0, "wm overscan reset");
            try {
                RootTools.getShell(true).add(command);
            } catch (IOException | TimeoutException | RootDeniedException ignored) {

            }
        }
    }
}
