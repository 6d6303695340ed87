/*
 * Resolves the media file passed in the starting intent, from a path extra or from a content URI
 * turned into a path, and wraps it with its duration in a ProcessingInfo for the subclass. A
 * subclass must call initMediaPlayer after its layout is set, because that method finds the play
 * button, seek bar, time label and optional video surface by id and prepares the MediaPlayer
 * synchronously. The flag playerPrepared is shared state: the updater, seek bar and start/pause
 * paths check it, so a file that fails to prepare leaves the controls disabled. seekBarUpdater
 * reposts itself every 500 ms only while playing, pausing cancels it, and onDestroy releases the
 * player.
 */
package com.draranor.audio_video_manager.module;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draranor.audio_video_manager.FileOperationHandler;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.utilities.Utilities;

/**
 * Holds the input file handed over by the file picker (extras path, name, duration,
 * requested_for, file_uri) and plays it with a MediaPlayer: play/pause, a seek bar and the time.
 * A layout with a videoSurface shows the picture there.
 */
public abstract class MusicPlayerModule extends AlertDialogModule {

    public String inputFilePath;
    public ProcessingInfo mediaInfo;

    private MediaPlayer mediaPlayer;
    private boolean playerPrepared;
    private ImageButton playPauseBtn;
    private SeekBar playerSeekBar;
    private TextView playerTimeTxt;

    /**
     * Keeps the controls in step during playback: it refreshes them and posts itself again after
     * 500 ms, and the chain ends by itself once the player stops playing, for example after
     * completion.
     */
    private final Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && playerPrepared && mediaPlayer.isPlaying()) {
                updatePlayerViews();
                getHandler().postDelayed(this, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputFilePath = getIntent().getStringExtra("path");
        String fileUri = getIntent().getStringExtra("file_uri");
        // A path extra wins; the URI is converted only when no path was given.
        if (inputFilePath == null && fileUri != null)
            inputFilePath = FileOperationHandler.getPath(this, Uri.parse(fileUri));
        // The player does not exist yet at this point, so getFileDuration can only use the
        // duration extra, or 0.
        mediaInfo = new ProcessingInfo(inputFilePath, getFileDuration());
    }

    /**
     * The length in ms: the picker's "duration" extra (int for videos, long for audio), else the
     * player's.
     */
    public long getFileDuration() {
        long fileDuration = 0;
        // Reading the extra as a Number avoids choosing a typed getter, so either stored type
        // yields its value; a missing bundle or extra leaves 0.
        Object extra = getIntent().getExtras() == null ? null : getIntent().getExtras().get("duration");
        if (extra instanceof Number)
            fileDuration = ((Number) extra).longValue();
        // Only a zero or negative extra falls back to the prepared player's length.
        if (fileDuration <= 0 && mediaPlayer != null && playerPrepared)
            fileDuration = mediaPlayer.getDuration();
        return fileDuration;
    }

    /**
     * Each view is optional and is skipped when the layout lacks it.
     */
    public void initMediaPlayer() {
        playPauseBtn = findViewById(R.id.playPauseBtn);
        playerSeekBar = findViewById(R.id.playerSeekBar);
        playerTimeTxt = findViewById(R.id.playerTimeTxt);
        mediaPlayer = new MediaPlayer();
        // On completion the button returns to the play icon and the seek bar shows the final
        // position; the updater chain has already stopped because the player is no longer playing.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                updatePlayerViews();
            }
        });
        try {
            mediaPlayer.setDataSource(inputFilePath);
            // prepare blocks until the file is ready; any exception leaves playerPrepared false,
            // which disables the controls below.
            mediaPlayer.prepare();
            playerPrepared = true;
        } catch (Exception e) {
            e.printStackTrace();
            playerPrepared = false;
        }
        SurfaceView videoSurface = findViewById(R.id.videoSurface);
        if (videoSurface != null) {
            // The surface may appear after prepare, so the display is attached in surfaceCreated
            // and detached when the surface is destroyed.
            videoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    if (mediaPlayer != null) mediaPlayer.setDisplay(holder);
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    if (mediaPlayer != null) mediaPlayer.setDisplay(null);
                }
            });
        }
        if (playPauseBtn != null) {
            playPauseBtn.setEnabled(playerPrepared);
            playPauseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button is disabled when preparation failed, so this runs only with a
                    // prepared player.
                    if (mediaPlayer.isPlaying()) pausePlayer();
                    else startPlayer();
                }
            });
        }
        if (playerSeekBar != null) {
            playerSeekBar.setEnabled(playerPrepared);
            // The maximum is the length in ms so progress maps directly to seekTo positions, e.g.
            // progress 30000 seeks to 30 s.
            playerSeekBar.setMax(playerPrepared ? mediaPlayer.getDuration() : 0);
            playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; the updater's own setProgress calls arrive with
                    // fromUser false and would otherwise seek the player to where it already is.
                    if (fromUser && playerPrepared) {
                        mediaPlayer.seekTo(progress);
                        updatePlayerViews();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        // Draws the starting state: play icon, position 0 and the total time.
        updatePlayerViews();
    }

    private void startPlayer() {
        if (mediaPlayer == null || !playerPrepared) return;
        mediaPlayer.start();
        updatePlayerViews();
        // Removing first keeps a second start from running two 500 ms chains at once.
        getHandler().removeCallbacks(seekBarUpdater);
        getHandler().postDelayed(seekBarUpdater, 500);
    }

    public void pausePlayer() {
        if (mediaPlayer != null && playerPrepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // Removed even when nothing was playing, so no queued update runs after a pause.
        getHandler().removeCallbacks(seekBarUpdater);
        updatePlayerViews();
    }

    private void updatePlayerViews() {
        boolean playing = mediaPlayer != null && playerPrepared && mediaPlayer.isPlaying();
        // Without a prepared player the views show position 0.
        int position = mediaPlayer != null && playerPrepared ? mediaPlayer.getCurrentPosition() : 0;
        if (playPauseBtn != null)
            playPauseBtn.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        if (playerSeekBar != null)
            playerSeekBar.setProgress(position);
        if (playerTimeTxt != null)
            playerTimeTxt.setText(Utilities.getDurationBreakdown(position) + " / "
                    + Utilities.getDurationBreakdown(getFileDuration()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback and the update chain whenever the screen leaves the foreground.
        pausePlayer();
    }

    @Override
    protected void onDestroy() {
        if (mediaPlayer != null) {
            // Nulling the field makes later callbacks, such as surface events, skip the released
            // player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
}
