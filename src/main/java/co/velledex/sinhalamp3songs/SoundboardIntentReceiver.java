/*
 * Broadcast receiver whose onReceive does nothing, so every intent delivered to it is ignored.
 */
package co.velledex.sinhalamp3songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
    
}
