/*
 * Stand-in for the ad network's splash ad (the network's SDK can't be had here): it shows a plain
 * placeholder in the container for a few seconds instead of a real ad.
 */
package com.mob4399.adunion;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mob4399.adunion.listener.OnAuSplashAdListener;

public class AdUnionSplash {

    private static final long SHOW_MILLIS = 3000;

    public void loadSplashAd(Activity activity, final ViewGroup container, String posId,
                             final OnAuSplashAdListener listener) {
        if (TextUtils.isEmpty(posId)) {
            listener.onSplashLoadFailed("Splash position id is empty");
            return;
        }
        final TextView placeholder = new TextView(activity);
        placeholder.setText("Splash ad " + posId);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.rgb(15, 118, 110));
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSplashClicked();
            }
        });
        container.addView(placeholder, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onSplashExposure();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                container.removeView(placeholder);
                listener.onSplashDismissed();
            }
        }, SHOW_MILLIS);
    }
}
