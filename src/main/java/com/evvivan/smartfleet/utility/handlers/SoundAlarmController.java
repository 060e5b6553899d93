/*
 * Plays an alarm sound through the alarm audio stream, with one controller per caller-chosen key
 * kept in a static map. getInstance creates or returns the controller for a key. playSound saves
 * the current alarm volume, starts the media, then raises the stream to its maximum. stop, which
 * the completion callback also runs, restores the saved volume and resets the player. release
 * stops the sound, frees the player and drops the key, so the next getInstance for that key builds
 * a fresh controller; every mutating path holds one static lock.
 */
package com.evvivan.smartfleet.utility.handlers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import app.BaseApplication;
import com.evvivan.framework.util.FileLogger;

import java.io.IOException;
import java.util.HashMap;

public class SoundAlarmController implements MediaPlayer.OnCompletionListener {
    private static final Object playerLock = new Object();
    /**
     * Maps each key to its controller; it is created lazily on the first getInstance and shrunk by
     * release. It is a raw map, so reads are cast back to SoundAlarmController.
     */
    private static HashMap playersByKey;
    private final String key;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    /**
     * Alarm-stream level read just before each start attempt; stop writes it back. Any play call
     * that gets past the isPlaying check overwrites it, even if setting the data source then
     * fails.
     */
    private int savedVolume;

    private SoundAlarmController(String key) {
        this.key = key;
    }

    /**
     * Reads the map without the lock; true from getInstance until release for that key, whether or
     * not sound is playing.
     */
    public static boolean isActive(String key) {
        return null != playersByKey && playersByKey.containsKey(key);
    }

    public static SoundAlarmController getInstance(String key) {

        synchronized (SoundAlarmController.playerLock) {

            if (null == playersByKey) {
                playersByKey = new HashMap();
            }

            if (!playersByKey.containsKey(key)) {
                SoundAlarmController player = new SoundAlarmController(key);
                playersByKey.put(key, player);
                return player;
            }

            return (SoundAlarmController) playersByKey.get(key);
        }
    }

    public void play(Uri uri) {
        playSound(uri, false);
    }

    public void playSound(Uri uri, boolean isLooping) {

        synchronized (playerLock) {

            if (null == uri) {
                return;
            }

            if (null == audioManager) {
                audioManager = (AudioManager) BaseApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            }

            if (null == mediaPlayer) {
                mediaPlayer = new MediaPlayer();
            }

            // we are already playing media..no need to do anything
            if (mediaPlayer.isPlaying()) {
                return;
            }

            // save current volume
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

            try {
                mediaPlayer.setDataSource(BaseApplication.getAppContext(), uri);
                // The stream type has to be set before prepare for playback to go to the alarm
                // stream.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.setLooping(isLooping);
                mediaPlayer.prepare();
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(this);
            } catch (IOException e) {
                FileLogger.error("SoundAlarmController", "Error in media player.", e);
                // reset returns the player to idle so a later playSound can set a new data source;
                // the early return also leaves the volume unraised.
                mediaPlayer.reset();
                return;
            }

            // for max sound
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager
                    .STREAM_ALARM), 0);
        }
    }

    public void release() {
        synchronized (playerLock) {
            stop();
            if (null != mediaPlayer) {
                mediaPlayer.release();
            }
            if (null != playersByKey) {
                playersByKey.remove(key);
            }
        }
    }

    public void stop() {
        synchronized (playerLock) {

            // restore volume
            if (null != mediaPlayer) {
                // Restores the level captured in playSound; FLAG_PLAY_SOUND asks the system to
                // play its feedback tone on the change.
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, AudioManager.FLAG_PLAY_SOUND);
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException e) {
                    // player is already idle, e.g. after completion
                }
                // Back to idle so the same player can accept a new data source on the next
                // playSound.
                mediaPlayer.reset();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only fires when a non-looping sound ends, so the volume is restored without an explicit
        // stop call.
        synchronized (playerLock) {
            stop();
        }
    }
}
