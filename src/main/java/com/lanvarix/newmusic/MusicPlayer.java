/*
 * Plays one streamed song at a time in a panel laid over the activity's content view.
 * setCurrentItem attaches the panel, fills in the title, user and artwork, and prepares a
 * PreviewPlayer asynchronously. The prepared callback then starts playback. Completion or the
 * cancel button calls cancel, which releases the player, gives up audio focus and detaches the
 * panel. The play/pause button, play and an audio focus listener all pause and resume the same
 * media player field, and prepared records whether that player can be started. PreviewPlayer only
 * forwards its media callbacks to the MusicPlayer it is bound to.
 */
package com.lanvarix.newmusic;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvarix.newmusic.models.Item;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class MusicPlayer implements View.OnClickListener {

    /**
     * Volatile so that the unlocked first read in getInstance sees a fully built instance.
     */
    private static volatile MusicPlayer Instance = null;
    private Item currentItem;
    private Activity activity;
    private PreviewPlayer mediaPlayer;
    private View musicPlayerView;
    private ViewGroup parent;
    private TextView titleView;
    private TextView subtitleView;
    private ImageButton playPauseButton;
    private ImageButton cancelButton;
    private ImageView imageView;
    private Handler handler;
    /**
     * Lets setCurrentItem add the panel only once. cancel clears it when the panel is removed.
     */
    private boolean isPlayerAttachedToWindow = false;
    private boolean prepared = false;
    private AudioManager audioManager;

    /**
     * Set only when a transient loss paused audio that was playing, so a later gain resumes only
     * what the loss stopped.
     */
    private boolean pausedByTransientLossOfFocus;

    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

            // After cancel there is no player to act on, so the listener just gives up focus.
            if (mediaPlayer == null) {
                audioManager.abandonAudioFocus(this);
                return;
            }

            switch (focusChange) {
                // Both transient losses, including the one that allows ducking, pause playback
                // instead of lowering the volume.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (mediaPlayer.isPlaying()) {
                        pausedByTransientLossOfFocus = true;
                        mediaPlayer.pause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (pausedByTransientLossOfFocus) {
                        pausedByTransientLossOfFocus = false;
                        // play requests focus again and starts the player only if it is prepared.
                        play();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // A permanent loss clears the flag, so a later gain does not restart playback.
                    pausedByTransientLossOfFocus = false;
                    mediaPlayer.pause();
                    break;
            }
        }
    };

    private MusicPlayer(Activity activity) {
        setActivity(activity);
        parent = getActivity().findViewById(android.R.id.content);
        // Inflating with attachToRoot false builds the panel without adding it. setCurrentItem
        // adds it later.
        musicPlayerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_player, parent, false);
        titleView = musicPlayerView.findViewById(R.id.title);
        subtitleView = musicPlayerView.findViewById(R.id.subtitle);
        playPauseButton = musicPlayerView.findViewById(R.id.play_pause_button);
        cancelButton = musicPlayerView.findViewById(R.id.cancel);
        imageView = musicPlayerView.findViewById(R.id.player_image_view);
        playPauseButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // The hardware volume keys then adjust the music stream while this activity is in front.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        handler = new Handler();
    }

    /**
     * Double-checked locking builds one instance per activity. A call with another activity, such
     * as one created after the first was destroyed, cancels the old instance and builds a new one.
     */
    public static MusicPlayer getInstance(Activity activity) {
        MusicPlayer localInstance = Instance;
        if (localInstance == null || localInstance.activity != activity) {
            synchronized (MusicPlayer.class) {
                localInstance = Instance;
                if (localInstance == null || localInstance.activity != activity) {
                    if (localInstance != null) {
                        // Cancelling the old instance releases its media player and removes its
                        // panel before the new instance replaces it.
                        localInstance.cancel();
                    }
                    Instance = localInstance = new MusicPlayer(activity);
                }
            }
        }
        return localInstance;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public MusicPlayer setCurrentItem(Item item) {
        // The old player is released, also when the same item is played again.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        // The panel is added for the first item only. Later items reuse it and just refresh its
        // views.
        if (!isPlayerAttachedToWindow) {
            parent.addView(musicPlayerView);
            isPlayerAttachedToWindow = true;
        }

        currentItem = item;
        titleView.setText(item.getTitle());
        subtitleView.setText(item.getUser().getUsername());
        // Picasso loads the artwork into the image view asynchronously.
        Picasso.with(imageView.getContext()).load(item.getArtworkUrl()).into(imageView);

        // If the activity returns a retained object, that object is taken as the player and only
        // rebound, with no new data source.
        PreviewPlayer player = (PreviewPlayer) activity.getLastNonConfigurationInstance();

        if (player == null) {
            prepared = false;
            mediaPlayer = new PreviewPlayer();
            mediaPlayer.setMusicPlayer(this);
            try {
                // prepareAsync returns at once, and playback begins in onPrepared. An IOException
                // is only printed, which leaves prepared false and the player never started.
                mediaPlayer.setDataSourceAndPrepare(Uri.parse(item.getStreamUrl()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            mediaPlayer = player;
            mediaPlayer.setMusicPlayer(this);
        }

        return this;
    }

    private void onPrepared(MediaPlayer mp) {
        // setCurrentItem clears prepared for each new player.
        prepared = true;
        // Takes the player passed to the callback, so the field holds the player that finished
        // preparing.
        mediaPlayer = (PreviewPlayer) mp;
        mediaPlayer.start();
    }

    private void onCompletion(MediaPlayer mp) {
        // At the end of the song, the player is released and the panel is removed, just as the
        // cancel button does.
        cancel();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void play() {
        // Needs a player from setCurrentItem. Playback starts whatever the focus request returns;
        // a player still preparing is started by onPrepared.
        audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (prepared) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public void cancel() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // With the field null, pause, onClick and the focus listener treat playback as gone.
            mediaPlayer = null;
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }

        // The panel is detached through its own parent, and this happens even when no media player
        // existed.
        ViewGroup viewGroup = (ViewGroup) musicPlayerView.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(musicPlayerView);
            isPlayerAttachedToWindow = false;
        }
    }

    private void updatePausePlay() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                // The pause icon shows while audio plays, and the play icon otherwise.
                playPauseButton.setImageResource(R.drawable.ic_pause_white_24dp);
            } else {
                playPauseButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            }
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.play_pause_button) {
            if (mediaPlayer == null)
                return;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                play();
            }

            // The icon is refreshed right after the toggle. If play is still waiting on
            // preparation, isPlaying is false and the play icon stays.
            updatePausePlay();
        } else if (v.getId() == R.id.cancel) {
            cancel();
        }
    }

    private boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true reports the error as handled, so MediaPlayer does not go on to call the
        // completion listener, and cancel does not run.
        return true;
    }

    /**
     * As a static nested class, it reaches its MusicPlayer only through the field that
     * setMusicPlayer sets.
     */
    private static class PreviewPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        private MusicPlayer musicPlayer;
        private Activity mActivity;

        public PreviewPlayer() {
            super();
        }

        public void setMusicPlayer(MusicPlayer musicPlayer) {
            this.musicPlayer = musicPlayer;
            // Must run before setDataSourceAndPrepare. It sets the context that setDataSource uses
            // and the listeners that route the prepared, error and completion events.
            mActivity = musicPlayer.activity;

            setOnPreparedListener(this);
            setOnErrorListener(this);
            setOnCompletionListener(this);
        }

        public void setDataSourceAndPrepare(Uri uri) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
            setDataSource(mActivity, uri);
            prepareAsync();
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            musicPlayer.onPrepared(mp);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            musicPlayer.onCompletion(mp);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return musicPlayer.onError(mp, what, extra);
        }
    }
}
