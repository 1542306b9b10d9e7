/*
 * Runs once at process start. It keeps the application in a static context field, activates the
 * metrics SDK with automatic activity tracking, and plants Timber's debug tree so that Timber log
 * calls print.
 */
package com.lanvarix.newmusic;

import android.app.Application;
import android.content.Context;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import timber.log.Timber;

public class App extends Application {
    public static volatile Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        App.appContext = this;
        YandexMetricaConfig config = YandexMetricaConfig
                .newConfigBuilder("YOUR_YANDEX_METRICA_API_KEY")
                .build();
        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(this);
        Timber.plant(new Timber.DebugTree());
    }
}
