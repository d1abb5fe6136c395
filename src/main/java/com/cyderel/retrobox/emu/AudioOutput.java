/*
 * Plays emulator sound through a streaming 16-bit PCM AudioTrack on the music stream. The sample
 * rate comes from EmuDispatcher when the object is built, with 44100 used if it reports 0.
 * createTrack must run before play, write, setTrackVolume or setSpeed do anything, because those
 * return early while no track exists. The buffer is sized from the samples in one video frame
 * times a BufferSize factor, and the platform minimum size is the fallback when the track fails to
 * build. Muting drops samples instead of lowering volume, and the setSystemVolume methods change
 * the device-wide music stream volume through AudioManager.
 */
package com.cyderel.retrobox.emu;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.cyderel.retrobox.EmuDispatcher;

public class AudioOutput {

    public enum BufferSize {
        LOW, NORMAL, HIGH
    }

    private final String tag = AudioOutput.class.getSimpleName();

    private AudioTrack audioTrack;
    private AudioManager audioManager;
    private int sampleRate = 44100;
    private boolean stereo;
    /**
     * writeNanos adds up the time spent inside write; samplesWritten is moved to the playback head
     * position by updatePlayHead.
     */
    private long writeNanos;
    private int samplesWritten;
    private int bufferBytes;
    private BufferSize bufferSize;
    private boolean muted;

    /**
     * No track is created here; createTrack builds it later from these settings.
     */
    public AudioOutput(AudioManager audioManager, BufferSize bufferSize) {
        this.audioManager = audioManager;
        this.audioTrack = null;
        this.muted = false;
        this.writeNanos = 0;
        this.samplesWritten = 0;
        this.bufferBytes = 0;
        this.bufferSize = bufferSize;
        this.stereo = true;
        this.sampleRate = EmuDispatcher.getSoundRate();
        if (this.sampleRate == 0)
            this.sampleRate = 44100;

        Log.i(tag, "sound rate = " + this.sampleRate);
    }

    /**
     * Sizing example at 44100 Hz and 60 fps: computeBufferSize gives 735 samples per frame, times
     * 2 bytes and 2 channels is 2940 bytes; NORMAL multiplies by 8 (23520), LOW by 4 (11760) and
     * HIGH by 16 (47040).
     */
    public void createTrack() {

        int channel = stereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;

        bufferBytes = computeBufferSize() * 2; // 16bit audio
        bufferBytes = bufferBytes * (stereo ? 2 : 1); // for stereo

        switch (bufferSize) {

            case LOW:
                bufferBytes = bufferBytes * 4;
                break;
            case HIGH:
                bufferBytes = bufferBytes * 16;
                break;
            default:
                bufferBytes = bufferBytes * 8;

        }

        // Dividing by 4 gives a sample-frame count only for stereo 16-bit data, which uses 4 bytes
        // per frame.
        Log.i(tag, "audio buffer size = " + bufferBytes + "(samples = " + bufferBytes / 4 + ")");

        try {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel,
                    AudioFormat.ENCODING_PCM_16BIT, bufferBytes, AudioTrack.MODE_STREAM);

            // A track that failed to initialize still holds native resources, so it is released
            // before a retry with the minimum buffer size.
            if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                audioTrack.release();
                initTrack(channel);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            initTrack(channel);
        }
        // Setting the nominal rate here undoes any slowdown applied earlier by setSpeed.
        audioTrack.setPlaybackRate(sampleRate);
    }

    public void play() {

        if (audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED)
            return;

        audioTrack.play();
    }

    /**
     * numSamples counts shorts, so stereo data is interleaved left and right values. The short[]
     * write blocks until the data is queued.
     */
    public void write(short[] samples, int numSamples) {
        if (audioTrack == null)
            return;

        // While muted the samples are not queued at all, so the blocking write never holds up the
        // caller.
        if (isAudible()) {
            long sNano = System.nanoTime();
            int byteWritten = audioTrack.write(samples, 0, numSamples);
            writeNanos += (System.nanoTime() - sNano);
            samplesWritten += byteWritten / 2;
        }
    }

    public void stop() {
        if (audioTrack == null) return;
        // Only a playing track is stopped; a paused one is left paused.
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.stop();
        }
    }

    public void release() {
        if (audioTrack == null) return;
        if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            audioTrack.release();
            return;
        }
        // stop throws IllegalStateException on a track in a bad state; the exception is caught and
        // the track is not cleared.
        try {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Returns false when there is no track, so "no track" and "playing" look the same to callers.
     */
    public boolean isStopped() {
        if (audioTrack == null)
            return false;
        int state = audioTrack.getPlayState();
        return (state == AudioTrack.PLAYSTATE_STOPPED || state == AudioTrack.PLAYSTATE_PAUSED);
    }

    public void resume() {
        if (audioTrack == null) return;
        int state = audioTrack.getState();

        // A track that lost initialization is rebuilt with the current settings and started only
        // if the new one initialized.
        if (state == AudioTrack.STATE_UNINITIALIZED) {
            audioTrack.release();
            createTrack();
            if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                audioTrack.play();
            }

        } else {
            audioTrack.play();
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isAudible() {
        return !muted;
    }

    /**
     * Inputs are percentages mapped linearly onto the track's volume range; with min 0 and max 1,
     * volumeL 50 gives 0.5, and anything above 100 is clamped to max.
     */
    public void setTrackVolume(int volumeL, int volumeR) {

        if (audioTrack == null) return;

        float max = AudioTrack.getMaxVolume();
        float min = AudioTrack.getMinVolume();

        float range = max - min;

        float l = ((float) volumeL / 100f) * range + min;
        float r = ((float) volumeR / 100f) * range + min;

        // limit to maximum
        l = (l > max ? max : l);
        r = (r > max ? max : r);

        audioTrack.setStereoVolume(l, r);
    }

    /**
     * value is a fraction of the stream's maximum index, truncated and clamped to that range; e.g.
     * max 15 and value 0.5 give index 7. Flag 0 shows no volume UI.
     */
    public void setSystemVolume(float value) {
        if (audioManager == null)
            return;

        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = (int) ((float) max * value);
        volume = volume > max ? max : volume;
        volume = volume < 0 ? 0 : volume;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * Takes an absolute stream volume index, clamped to the range 0 to the stream maximum.
     */
    public void setSystemVolumeLevel(int volume) {
        if (audioManager == null)
            return;

        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume = volume > max ? max : volume;
        try {
            volume = volume < 0 ? 0 : volume;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void setSpeed(double speedRate) {

        if (audioTrack == null)
            return;

        // Only slowdowns are applied; any rate above 1.0 leaves the track at its current rate.
        if (speedRate > 1.0) return;

        // Example: 44100 Hz at speedRate 0.5 plays at 22050 Hz.
        int possibleTempo = (int) (sampleRate * speedRate);
        audioTrack.setPlaybackRate(possibleTempo);
        // flush throws away queued samples that have not played yet, so the new rate applies only
        // to data written from here on.
        audioTrack.flush();

        updatePlayHead();

    }

    /**
     * getMinBufferSize returns a negative error code when the parameters are not supported; then
     * one frame of 16-bit samples per channel is used instead.
     */
    private void initTrack(int channel) {
        bufferBytes = AudioTrack.getMinBufferSize(sampleRate, channel,
                AudioFormat.ENCODING_PCM_16BIT);
        if (bufferBytes < 0) {
            bufferBytes = computeBufferSize() * 2;
            bufferBytes = bufferBytes * (stereo ? 2 : 1); // for stereo
        }

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel,
                AudioFormat.ENCODING_PCM_16BIT, bufferBytes, AudioTrack.MODE_STREAM);
    }

    /**
     * Gives the samples per video frame, rounded to the nearest whole number; e.g. 48000 / 59.94
     * is about 800.8, and adding 0.5 then truncating gives 801. A reported fps of 0 is treated as
     * 60.
     */
    private int computeBufferSize() {
        double fps = EmuDispatcher.getFpsTarget();
        if (fps == 0) {
            fps = 60.0;
            Log.d(tag, "core fps is invalid");
        }
        return (int) (sampleRate / fps + 0.5);
    }

    private void updatePlayHead() {
        if (audioTrack == null) return;
        try {
            // Resynchronizes the counter to the playback head after a flush;
            // getPlaybackHeadPosition can throw IllegalStateException on a bad track, which is
            // logged and ignored.
            samplesWritten = audioTrack.getPlaybackHeadPosition();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
