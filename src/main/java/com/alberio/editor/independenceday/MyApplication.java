/*
 * At process start, stores the application in the static context field, then initializes the
 * Audience Network SDK and AdMob with the app ID string resource.
 */
package com.alberio.editor.independenceday;

import android.app.Application;
import android.content.Context;

import com.facebook.ads.AudienceNetworkAds;

import unnamed.AdMobInitializer;

public class MyApplication extends Application {



    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        AudienceNetworkAds.initialize(this);
        AdMobInitializer.initialize(this, getString(R.string.admob_app_id));
    }

}
