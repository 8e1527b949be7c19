package net.beltanix.mob.std.dsr.ut.core;

import android.content.Context;
import android.util.Log;

import com.valretix.core.ClientProperties;

/**
 * Sets up the ad SDK: the code is the app key.
 */
public class Initializer {

    private static final String TAG = "Initializer";

    public static void initialize(Context context, String code) {
        if (context == null) {
            // Logged, not thrown; the context and app key from an earlier call stay in place.
            Log.e(TAG, "Context is null, the SDK is not initialised");
            return;
        }
        // The application context is kept instead of the given one, so a passed activity is not
        // held.
        ClientProperties.sApplicationContext = context.getApplicationContext();
        ClientProperties.sAppKey = code;
    }
}
