// Stand-in for the analytics SDK: the served one rejects the app's placeholder key and reports to
// outside servers. It only logs.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class YandexMetrica {
    public static void activate(Context context, YandexMetricaConfig config) {
        Log.i("YandexMetrica", "activated");
    }

    /**
     * No activity tracking is set up here, unlike the SDK.
     */
    public static void enableActivityAutoTracking(Application application) {
    }
}
