/*
 * Registers the channel that the game's notifications are posted to, on API 26 and later only.
 * GameTest expects exactly one channel after the game starts.
 */
package firebase.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.selrevex.dummy.R;

/**
 * The game's push notifications.
 */
public class MyFirebaseMessagingService {

    /**
     * Calling createNotificationChannel again with this same ID creates no second channel, so the
     * method can run at every start.
     */
    private static final String CHANNEL_ID = "game_notification";

    /**
     * Channels exist from API 26; notifications before it need none.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
