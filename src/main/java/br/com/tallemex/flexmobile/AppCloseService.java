/*
 * Started from MainActivity.onCreate and kept running so that, when the user removes the app's
 * task, it pushes the saved scanner settings to the scanner service and then stops itself. It
 * reads the preferences that MainActivity.handleUpdateSettings writes.
 */
package br.com.tallemex.flexmobile;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public final class AppCloseService extends Service {

    /**
     * Returning null means clients cannot bind, so the service lives only through startService.
     */
    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
        // Keys and defaults match MainActivity.applyScannerSettings, so an absent SEND_KEY or
        // END_KEY yields BROADCAST and NONE.
        String sendKey = prefs.getString("flutter.SEND_KEY", "BROADCAST");
        if (sendKey == null) {
            sendKey = "FOCUS";
        }

        String endKey = prefs.getString("flutter.END_KEY", "NONE");
        if (endKey == null) {
            endKey = "ENTER";
        }

        // Restore the scanner service settings when the task is swiped away
        boolean allowReset = prefs.getBoolean("flutter.ALLOW_RESET", true);
        if (allowReset) {
            Intent settingsIntent = new Intent("com.android.scanner.service_settings");
            settingsIntent.putExtra("action_barcode_broadcast", "br.com.tallemex.flexmobile");
            settingsIntent.putExtra("barcode_send_mode", sendKey);
            settingsIntent.putExtra("endchar", endKey);
            settingsIntent.putExtra("barcode_send_mode", sendKey);
            settingsIntent.putExtra("endchar", endKey);
            sendBroadcast(settingsIntent);
        }

        // stopSelf runs 500 ms later on the main thread, after this callback and the broadcast
        // above have returned.
        new Handler(Looper.getMainLooper()).postDelayed(this::stopSelf, 500);
        super.onTaskRemoved(rootIntent);
    }
}
