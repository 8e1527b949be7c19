package com.lorvozo.ads;

import android.app.Activity;
import android.os.Bundle;

import ftnn.ad.manage.ShowBanner;
import ftnn.ad.manage.ShowSplash;
import net.beltanix.mob.std.dsr.ut.wrc.Nav;

/**
 * Launcher screen: initialises the ad SDK, records the banner request for its container and
 * shows the splash ad, which runs the banner request once it is over.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The SDK is initialised here, before the banner and splash calls that follow.
        Nav.init(getApplicationContext(), getString(R.string.app_key));
        // This only records the banner request. It must come before show, because the splash ad
        // runs the recorded request once it is over.
        ShowBanner.setBanner(this, findViewById(R.id.banner_container),
                getString(R.string.banner_block_id));
        ShowSplash.show(this, getString(R.string.splash_pos_id));
    }
}
