package ftnn.ad.manage;

import android.app.Activity;
import android.content.Intent;

import com.lorvozo.ads.SplashActivity;

/**
 * Starts the splash ad screen; SplashActivity reads the position id from splashId.
 */
public class ShowSplash {

    /**
     * Set before the activity starts so that SplashActivity finds this position id.
     */
    public static String splashId;

    public static void show(Activity activity, String posId) {
        splashId = posId;
        activity.startActivity(new Intent(activity, SplashActivity.class));
    }
}
