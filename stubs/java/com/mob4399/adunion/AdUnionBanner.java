/*
 * Stand-in for the ad network's banner ad (the network's SDK can't be had here): it loads a plain
 * placeholder view, with a close button, instead of a real ad.
 */
package com.mob4399.adunion;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mob4399.adunion.listener.OnAuBannerAdListener;

public class AdUnionBanner {

    private final Activity mActivity;
    private final String mPosId;
    private final OnAuBannerAdListener mListener;

    public AdUnionBanner(Activity activity, String posId, OnAuBannerAdListener listener) {
        mActivity = activity;
        mPosId = posId;
        mListener = listener;
    }

    /**
     * Answers on the main looper, as a network answer would.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(mPosId)) {
                    mListener.onBannerFailed("Banner position id is empty");
                } else {
                    mListener.onBannerLoaded(createView());
                }
            }
        });
    }

    private View createView() {
        final LinearLayout banner = new LinearLayout(mActivity);
        banner.setBackgroundColor(Color.rgb(30, 58, 138));
        TextView text = new TextView(mActivity);
        text.setText("Banner ad " + mPosId);
        text.setTextColor(Color.WHITE);
        banner.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(mActivity);
        close.setText("Close");
        banner.addView(close);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onBannerClicked();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup parent = (ViewGroup) banner.getParent();
                if (parent != null) {
                    parent.removeView(banner);
                }
                mListener.onBannerClosed();
            }
        });
        return banner;
    }
}
