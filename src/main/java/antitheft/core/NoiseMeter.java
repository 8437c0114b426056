package antitheft.core;

import android.media.MediaRecorder;

import java.io.IOException;

public class NoiseMeter {
    private MediaRecorder recorder = null;

    // Level in decibels relative to a reference amplitude of 2700.
    public double getDecibels() {
        // Example: amplitude 27000 gives 20 × log10(10) = 20 dB, and 2700 gives 0 dB. A reading of
        // 0 gives negative infinity.
        return recorder != null ? 20.0 * Math.log10(recorder.getMaxAmplitude() / 2700.0) : 0;
    }

    public void start() {
        // Calling start while already recording does nothing.
        if (recorder == null) {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // Only the amplitude is read, so the audio is written to /dev/null and nothing is
            // kept.
            recorder.setOutputFile("/dev/null");

            try {
                recorder.prepare();
            } catch (IllegalStateException | IOException e) {
                // A busy or refused microphone: the recorder is released and the caller sees the
                // failure.
                recorder.release();
                recorder = null;
                throw new IllegalStateException(e);
            }
            recorder.start();
        }
    }

    public void stop() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

}
