/*
 * Shows a splash ad. onCreate copies the placement id from ShowSplash.splashId, inflates a layout
 * found by name, and gives its container view to AdUnionSplash with this activity as the listener.
 * A dismissal or a load failure calls ShowBanner.callBack() and then finishes the activity, so the
 * flow goes on whether or not an ad appears. Exposure and clicks are only logged.
 */
package com.lorvozo.ads;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.mob4399.adunion.AdUnionSplash;
import com.mob4399.adunion.listener.OnAuSplashAdListener;

import ftnn.ad.manage.ShowBanner;
import ftnn.ad.manage.ShowSplash;

public class SplashActivity extends Activity implements OnAuSplashAdListener {
    private static final String TAG = "**MyLog**";
    private static String SPLASH_POS_ID = "";
    private static int REQ_PERMISSION_CODE = 1001;
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    AdUnionSplash adUnionSplash;

    private ViewGroup container;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG,"进入开屏界面===========");
        // This must run before fetchAD, which reads SPLASH_POS_ID. Because the field is static,
        // the value stays set across instances.
        SPLASH_POS_ID=ShowSplash.splashId;
        // Layout and view ids are resolved by name at runtime
        int layoutid = this.getResources().getIdentifier("activity_splash", "layout", this.getPackageName());
        setContentView(layoutid);
        // getIdentifier returns 0 when the package has no resource with this name.
        int containerid = this.getResources().getIdentifier("layout_splash_container", "id", this.getPackageName());
        container = this.findViewById(containerid);
        fetchAD();
    }

    private void fetchAD() {
        Log.w(TAG,"进入fetchAD方法===========");
        AdUnionSplash adUnionSplash = new AdUnionSplash();
        // Results come back through the listener callbacks below. The container must already be
        // set when this runs.
        adUnionSplash.loadSplashAd(this,container,SPLASH_POS_ID,this);
    }

    @Override
    public void onSplashExposure() {
        Log.i(TAG, "Splash ad loaded");
    }

    @Override
    public void onSplashDismissed() {
        Log.w(TAG, "Splash ad dismissed");
        ShowBanner.callBack();
        this.finish();
    }

    @Override
    public void onSplashLoadFailed(String message) {
        Log.w(TAG, "Splash ad load failed");
        Log.w(TAG, "Failed message:"+message);
        ShowBanner.callBack();
        this.finish();
    }

    @Override
    public void onSplashClicked() {
        Log.i(TAG, "Splash ad clicked");
    }
}
