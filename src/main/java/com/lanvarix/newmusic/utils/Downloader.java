/*
 * Keeps one eagerly created Downloader. Its download method turns a song's stream URL into a
 * DownloadManager request, titled with the song's title, and saves it in the public Music folder
 * with that title as file name. The static rate method sends a store ACTION_VIEW intent.
 */
package com.lanvarix.newmusic.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.lanvarix.newmusic.App;
import com.lanvarix.newmusic.models.Item;

/**
 * Saves songs to the public Music folder through Android's DownloadManager.
 */
public class Downloader {
    private static final Downloader instance = new Downloader();

    public static Downloader getInstance() {
        return instance;
    }

    public void download(Item item) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.getStreamUrl()))
                .setTitle(item.getTitle())
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, item.getTitle());
        ((DownloadManager) App.appContext.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    /**
     * Opens the app's store page.
     */
    public static void rate(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}
