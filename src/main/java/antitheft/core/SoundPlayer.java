/*
 * Plays one sound resource once after setup, and frees the player on stop.
 */
package antitheft.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class SoundPlayer {
    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;

    public void setup(Context context, int soundResourceId) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // MediaPlayer.create returns null when it fails, and play then does nothing.
        mediaPlayer = MediaPlayer.create(context, soundResourceId);
    }

    /**
     * Releases the player, also after a sound that ended on its own. A later play does nothing.
     */
    public void stop() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void play() {
        if (mediaPlayer != null && audioManager != null) {
            mediaPlayer.start();
            // Sets the music stream to index 20 on every play; flag 0 shows no volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
            mediaPlayer.setLooping(false);
        }
    }
}
