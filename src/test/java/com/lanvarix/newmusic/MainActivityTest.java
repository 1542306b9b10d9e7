/*
 * Robolectric tests of MainActivity against a local music API server, started once per class on
 * port 8080 from a tab-separated song file. Before each test, the MusicPlayer singleton is reset,
 * emulated media players are made to fail on calls in invalid states, and the Stone Garden stream
 * gets a known length; then a fresh activity is built. Server replies arrive on other threads, so
 * the helpers poll with await, which sleeps and also advances the main looper. Players and the
 * drawer are read by reflection, and ads and analytics are counted by the log lines they write.
 */
package com.lanvarix.newmusic;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.lanvarix.newmusic.utils.Ads;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import musicapi.MusicApiServer;
import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Static and shared by all tests; failedCallsLeaveTheDrawerAndTheListAsTheyWere stops it and
     * starts a new one.
     */
    private static HttpServer server;
    /**
     * Kept so tests can drive the lifecycle, for example pausing, destroying and rebuilding the
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws IOException {
        // The app reaches this server through its api_url resource, so that URL has to point at
        // this port.
        server = MusicApiServer.start(8080, "stubs/musicapi/songs.tsv");
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Before
    public void start() {
        // Each test starts with no player, and players fail on calls in the wrong state, as on a device.
        ReflectionHelpers.setStaticField(MusicPlayer.class, "Instance", null);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Robolectric's player rejects sources it has no info for. This stream lasts 600000 ms,
        // that is ten minutes, and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://example.com/stream/stone-garden.mp3"),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        // setup runs create, start, postCreate, resume and visible, so the activity is fully on
        // screen.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Polls up to 100 times. Each round sleeps 20 ms of real time for the network threads and
     * advances the paused main looper by 20 ms so posted callbacks run. That gives about 2 seconds
     * in all, after which the condition is asserted.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    private Drawer drawer(MainActivity activity) {
        // Reads MainActivity's private drawer field by its name, so renaming that field breaks
        // these tests.
        return ReflectionHelpers.getField(activity, "drawer");
    }

    private void search(String query, boolean submit) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, submit);
    }

    /** Gives a request time to answer, for checks that nothing changed. */
    private static void settle() throws InterruptedException {
        // Waits in real time for the server to reply, then runs everything queued on the main
        // looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int songCount() {
        // Counts the adapter's items, not the row views that have been laid out.
        return activity.adapter.getAdapterItemCount();
    }

    /** Searches for the one song "Stone Garden" and taps it. */
    private AlertDialog tapSong() throws InterruptedException {
        // Lowercase "stone" finds Stone Garden because the server's search ignores case.
        search("stone", true);
        RecyclerView list = activity.findViewById(R.id.list_view);
        // Waits for the row view itself, not just the adapter item, so that the row can be
        // clicked.
        await(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        // Takes the most recently shown dialog, so the click must open the dialog before this line
        // runs.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private MediaPlayer play() throws InterruptedException {
        // The negative button is Play, as tappingASongOffersDownloadAndPlay checks.
        tapSong().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // player() is null until a media player exists, so the null check has to come first.
        await(() -> player() != null && player().isPlaying());
        return player();
    }

    private MediaPlayer player() {
        // Reads the private mediaPlayer field by reflection. The tests expect null here after
        // cancel or after the track ends.
        return ReflectionHelpers.getField(MusicPlayer.getInstance(activity), "mediaPlayer");
    }

    private int adsShown() {
        // Each interstitial shown writes one line under this tag, so the count equals the number
        // of ads shown.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    @Test
    public void startShowsTheScreenAndAsksForStorage() {
        // Checks that the application ran as App and filled App.appContext.
        assertTrue(App.appContext instanceof App);
        // Analytics logs once for each activate call, so it was activated exactly once.
        assertEquals(1, ShadowLog.getLogsForTag("YandexMetrica").size());
        assertTrue(Timber.treeCount() > 0);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getNavigationIcon() != null);
        assertTrue(toolbar.getMenu().findItem(R.id.action_search).getActionView() instanceof SearchView);
        assertEquals(activity.adapter, ((RecyclerView) activity.findViewById(R.id.list_view)).getAdapter());
        assertTrue(activity.findViewById(R.id.ad_view) instanceof AdView);
        // One interstitial is already shown during startup.
        assertEquals(1, adsShown());
        // Index 0 is the Categories header; the categories fill indices 1 to 4.
        IDrawerItem header = drawer(activity).getDrawerItems().get(0);
        assertEquals("Categories", ((SecondaryDrawerItem) header).getName().getText(activity));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Grants the storage request so the activity's result handler runs; nothing is asserted
        // after it.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void drawerListsTheCategoriesAndTappingOneLoadsItsSongs() throws InterruptedException {
        Drawer drawer = drawer(activity);
        // Five items: the header plus the four categories in the song file.
        await(() -> drawer.getDrawerItems().size() == 5);
        String[] names = {"Rock", "Jazz", "Pop", "Electronic"};
        for (int i = 0; i < names.length; i++) {
            // i + 1 skips the header.
            PrimaryDrawerItem item = (PrimaryDrawerItem) drawer.getDrawerItems().get(i + 1);
            assertEquals(names[i], item.getName().getText());
            assertEquals(R.drawable.ic_view_carousel_black_24dp, item.getIcon().getIconRes());
        }
        // Position 1 is Rock, with three songs; position 2 is Jazz, with two.
        drawer.setSelectionAtPosition(1, true);
        await(() -> songCount() == 3);
        drawer.setSelectionAtPosition(2, true);
        await(() -> songCount() == 2);
        assertEquals("Blue Evening", activity.adapter.getAdapterItem(0).getTitle());
        // Selecting the header must load nothing, so after settling the two Jazz songs are still
        // listed.
        drawer.setSelectionAtPosition(0, true);
        settle();
        assertEquals(2, songCount());
    }

    @Test
    public void submittedSearchReplacesTheList() throws InterruptedException {
        // Typing without submitting starts no search, so the list stays empty.
        search("neon", false);
        settle();
        assertEquals(0, songCount());
        // Uppercase NEON still finds the two neon songs, so matching ignores case.
        search("NEON", true);
        await(() -> songCount() == 2);
        assertEquals("Summer Static", activity.adapter.getAdapterItem(0).getTitle());
        search("no such song", true);
        // A query with no matches empties the list rather than keeping the old rows.
        await(() -> songCount() == 0);
    }

    @Test
    public void failedCallsLeaveTheDrawerAndTheListAsTheyWere() throws Exception {
        search("neon", true);
        await(() -> songCount() == 2);
        // With the server down, both the new activity's category call and the search fail.
        server.stop(0);
        try {
            MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
            // search acts on the original activity, whose list must keep its two neon songs.
            search("rock", true);
            settle();
            // Only the header remains in the offline activity's drawer.
            assertEquals(1, drawer(offline).getDrawerItems().size());
            assertEquals(2, songCount());
        } finally {
            // Starts a new server in the static field, so later tests in the class can still reach
            // one.
            startServer();
        }
    }

    @Test
    public void tappingASongOffersDownloadAndPlay() throws InterruptedException {
        AlertDialog dialog = tapSong();
        assertEquals("Stone Garden", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Download", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Play", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void downloadQueuesTheStream() throws InterruptedException {
        // The positive button is Download.
        tapSong().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the download manager is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager manager = (DownloadManager) App.appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request, for the song's stream URL and titled with its name.
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("https://example.com/stream/stone-garden.mp3", shadowOf(request).getUri().toString());
        assertEquals("Stone Garden", shadowOf(request).getTitle());
    }

    @Test
    public void playShowsTheBarTogglesAndCancels() throws InterruptedException {
        play();
        ImageButton playPause = activity.findViewById(R.id.play_pause_button);
        // The bar is the play button's parent, which holds the title and subtitle views.
        View bar = (View) playPause.getParent();
        assertEquals("Stone Garden", ((TextView) bar.findViewById(R.id.title)).getText().toString());
        assertEquals("Ivy Kettle", ((TextView) bar.findViewById(R.id.subtitle)).getText().toString());
        // Each tap toggles playback and swaps the icon: a paused player shows play, a playing one
        // shows pause.
        playPause.performClick();
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_24dp, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.ic_pause_white_24dp, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        // Kept so the test can check that playing again releases it.
        MediaPlayer first = player();
        ((RecyclerView) activity.findViewById(R.id.list_view)).getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Playing again builds a new MediaPlayer. The old one must reach END, the state a released
        // player is in.
        await(() -> player() != first && player().isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // Cancel drops the player and removes the bar from the layout.
        activity.findViewById(R.id.cancel).performClick();
        assertNull(player());
        assertNull(activity.findViewById(R.id.play_pause_button));
    }

    @Test
    public void playAfterTheActivityIsRebuiltShowsTheBarInTheNewActivity() throws InterruptedException {
        play();
        // Destroys the first activity while the static MusicPlayer lives on. Playing in the new
        // activity must then show the bar there, not in the destroyed one.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        play();
        assertTrue(activity.findViewById(R.id.play_pause_button).isShown());
    }

    @Test
    public void trackEndReleasesThePlayerAndRemovesTheBar() throws InterruptedException {
        MediaPlayer player = play();
        // Simulates the track playing through to its end.
        shadowOf(player).invokeCompletionListener();
        assertNull(player());
        assertNull(activity.findViewById(R.id.play_pause_button));
    }

    @Test
    public void focusLossAndLeavingPause() throws InterruptedException {
        MediaPlayer player = play();
        // Takes the listener that was passed with the last audio focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A transient loss pauses playback, and the gain that follows resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // After a permanent loss, a later gain must not resume playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player.isPlaying());
        ((ImageButton) activity.findViewById(R.id.play_pause_button)).performClick();
        // The tap before this line resumed playback, and pausing the activity must pause it again.
        controller.pause();
        assertFalse(player.isPlaying());
    }

    @Test
    public void rateOpensTheStorePage() {
        shadowOf(activity).clickMenuItem(R.id.rate_button);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The id in the URI is the app's real package name.
        assertEquals("market://details?id=com.lanvarix.newmusic", intent.getDataString());
    }

    @Test
    public void secondBackPressShowsAnAdAndCloses() {
        // The first press only warns with a toast; the second shows an ad and finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // Two ads: one from startup and one from exiting.
        assertEquals(2, adsShown());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsShowOnlyWhenForcedAndDrawn() {
        // Not forced, so nothing is shown.
        Ads.with(activity).show();
        // Forced, but with probability 0 every draw from 0 to 99 is at least 0, so nothing is
        // shown.
        Ads.with(activity).forceToShow(true).setProbability(0).show();
        assertEquals(1, adsShown());
        // Forced with the default probability of 100, every draw is below 100, so the ad is shown.
        Ads.with(activity).forceToShow(true).show();
        assertEquals(2, adsShown());
    }
}
