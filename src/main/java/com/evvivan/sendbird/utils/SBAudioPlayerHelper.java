package com.evvivan.sendbird.utils;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import app.AppNavigator;
import com.evvivan.framework.util.FileLogger;
import chat.holder.AudioMessageHolder;

import java.util.HashMap;

/**
 * Helper class to play audio messages in application.
 */
public class SBAudioPlayerHelper {

    /**
     * Created lazily on the first getInstance call.
     */
    private static SBAudioPlayerHelper instance;

    private MediaPlayer player;

    private Handler handler;
    private AudioMessageHolder currentHolder;
    /**
     * Static, so getPlayingId can read it without an instance.
     */
    private static Long playingId;

    private boolean paused = false;

    private boolean errored = false;

    /**
     * Last known position in milliseconds for each message id. It survives player release so
     * playback resumes there, and it is cleared on completion, error, stop or clear.
     */
    private final HashMap<Long, Integer> positions = new HashMap();

    private final HashMap<Long, String> paths = new HashMap();

    private SBAudioPlayerHelper() {

    }

    /**
     * Gets the audio player helper instance.
     * @return audio player helper instance.
     */
    public static SBAudioPlayerHelper getInstance() {
        if (instance == null) {
            instance = new SBAudioPlayerHelper();
        }

        return instance;
    }

    /**
     * Gets the message id of the message currently being played.
     * @return sendbird message id.
     */
    public static Long getPlayingId() {
        return playingId;
    }

    /**
     * Releases the current player, if any, and resets the playback state.
     */
    private void release() {
        // State is reset only when a player exists. Positions and paths are kept.
        if (player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
            playingId = null;
            handler = null;
            paused = false;
            currentHolder = null;
        }
    }

    /**
     * Update the playback progress.
     * @param holder audio message holder instance.
     * @param messageId sendbird message identifier.
     */
    private void updateProgress(final AudioMessageHolder holder, final long messageId) {
        // The polling loop ends when the player is gone, has errored or is not playing, or when
        // another holder has taken over.
        if (player == null || errored || !player.isPlaying()) return;

        if (holder != currentHolder) return;

        ProgressBar seekBar = holder.seekBar;
        seekBar.setProgress(player.getCurrentPosition());

        positions.put(messageId, player.getCurrentPosition());

        if (paused) {
            holder.durationText.setText(ChatUtils.formatDuration(player.getDuration()));
        } else {
            holder.durationText.setText(ChatUtils.formatDuration(player.getCurrentPosition()));

            // Elapsed time is refreshed every 300 ms while playing.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateProgress(holder, messageId);
                }
            }, 300);
        }
    }

    /**
     * Clears the player playback information.
     */
    public void clear() {
        release();

        positions.clear();
        paths.clear();
    }

    /**
     * Gets the player instance.
     * @return {@link MediaPlayer} instance.
     */
    public MediaPlayer getPlayer() {
        return player;
    }

    /**
     * Determines if the player is playing media.
     * @return true if playing; false otherwise.
     */
    public boolean isPlaying()
    {
        return (player != null && player.isPlaying());
    }

    /**
     * Pauses the playing message.
     * @param holder message to pause.
     */
    public void pause(AudioMessageHolder holder) {
        // A null holder falls back to the current holder.
        if (player != null && player.isPlaying()) {
            player.pause();

            paused = true;

            holder = (holder == null) ? currentHolder : holder;

            holder.playButton.setImageResource(android.R.drawable.ic_media_play);

            holder.durationText.setText(ChatUtils.formatDuration(player.getDuration()));
        }
    }

    /**
     * Plays media from the specified file path.
     * @param holder message holder instance.
     * @param path file path.
     * @param messageId sendbird message identifier.
     */
    public void play(final AudioMessageHolder holder, String path, final long messageId) {
        // A new player is created only when there is none, nothing is playing, or a different
        // message is requested. The same message resumes the existing player.
        if (player == null || playingId == null || !playingId.equals(messageId)) {
            if (playingId != null) {
                pause(currentHolder);
            }

            if (player != null) {
                // The old player is reset and released before the reference is replaced below.
                player.reset();
                player.release();
            }

            paths.put(messageId, path);

            player = MediaPlayer.create(AppNavigator.getInstance().getContext(), Uri.parse("file://" + path));
            handler = new Handler(AppNavigator.getInstance().getContext().getMainLooper());

            errored = false;

            // The seek bar range is the duration in milliseconds, matching getCurrentPosition.
            holder.seekBar.setMax(player.getDuration());

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    FileLogger.error("SBAudioPlayerHelper", "Error playing the file");

                    holder.playButton.setImageResource(android.R.drawable.ic_media_play);

                    errored = true;

                    holder.seekBar.setProgress(0);

                    if (player != null) {
                        holder.durationText.setText(ChatUtils.formatDuration(player.getDuration()));
                    }

                    positions.remove(messageId);

                    release();

                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    holder.playButton.setImageResource(android.R.drawable.ic_media_play);

                    holder.seekBar.setProgress(holder.seekBar.getMax());

                    holder.durationText.setText(ChatUtils.formatDuration(player.getDuration()));

                    // The bar stays full for 300 ms, then returns to 0.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.seekBar.setProgress(0);
                        }
                    }, 300);

                    // With the position removed, the next play starts from the beginning.
                    positions.remove(messageId);

                    release();
                }
            });
        }

        currentHolder = holder;
        playingId = messageId;

        // Resume from the saved position, whether it came from playback or a user seek.
        if (positions.get(messageId) != null) {
            player.seekTo(positions.get(messageId));
        }

        player.start();
        paused = false;

        holder.playButton.setImageResource(android.R.drawable.ic_media_pause);

        updateProgress(holder, messageId);
    }

    /**
     * Binds the stored playback progress of the message to the holder.
     * @param holder message holder instance.
     * @param duration media duration
     * @param messageId message id of the message being played.
     */
    public void bindProgress(final AudioMessageHolder holder, int duration, final long messageId) {
        holder.seekBar.setMax(duration);

        if (positions.containsKey(messageId)) {
            // A holder rebound while its message plays takes over the progress loop.
            if (player != null && player.isPlaying() && playingId != null && playingId.equals(messageId)) {
                holder.playButton.setImageResource(android.R.drawable.ic_media_pause);

                currentHolder = holder;

                updateProgress(holder, messageId);
            } else {
                holder.seekBar.setProgress(positions.get(messageId));
            }
        } else {
            holder.seekBar.setProgress(0);
        }

        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count. The playing message is paused and seeked, and any message
                // keeps the dragged position for its next play.
                if (fromUser) {
                    if (player != null && playingId != null && playingId.equals(messageId)) {
                        pause(holder);

                        player.seekTo(progress);
                    }

                    positions.put(messageId, progress);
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

    /**
     * Stops the playing media for the given message holder.
     * @param holder message holder.
     */
    public void stop(AudioMessageHolder holder) {
        // Does nothing when no holder is bound.
        if (currentHolder == null) {
            return;
        }

        holder = (holder == null) ? currentHolder : holder;

        holder.playButton.setImageResource(android.R.drawable.ic_media_play);

        holder.seekBar.setProgress(0);

        holder.durationText.setText(ChatUtils.formatDuration(player.getDuration()));

        // The player is stopped but not released. Clearing playingId makes the next play create a
        // new player from the start.
        positions.remove(playingId);

        player.stop();
        playingId = null;
    }
}
