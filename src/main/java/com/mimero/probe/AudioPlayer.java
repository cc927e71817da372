/*
 * Plays 16-bit little-endian stereo PCM carried by AudioFrame objects through one shared streaming
 * AudioTrack. onFrame reopens the track when a frame's rate differs from the current one, then
 * queues the frame's bytes on a single writer thread. writePcm decodes the bytes and, for rates
 * under 4000, repeats and averages the samples; writeSamples then prebuffers and streams them.
 * stop releases the track and resets prebuffering, but only while playing is true, and setPlaying
 * relies on that.
 */
package com.mimero.probe;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioPlayer {

    protected static AudioPlayer instance = new AudioPlayer();

    protected boolean playing;
    protected int sampleRate;
    protected short[] pcmBuffer;
    protected int pcmCount;
    protected int bufferSize;
    protected AudioTrack track;

    protected boolean prebuffered;

    /**
     * Number of copies made of each input sample. openTrack picks the smallest count that lifts
     * the rate to 4000 or more, e.g. 1500 Hz gives 3 (4500); at 4000 Hz and above it stays 1.
     */
    protected int multiplier;

    /**
     * Recent expanded samples, kept across calls so averaging runs on over frame boundaries. It is
     * grown to twice the multiplier when needed and never shrunk.
     */
    protected short[] history;

    // Frames are written one at a time, in the order they arrive.
    protected ExecutorService writer = Executors.newSingleThreadExecutor();

    public static AudioPlayer getInstance() {
        return instance;
    }

    protected AudioPlayer() {
        playing = false;
        pcmBuffer = new short[16384];
        pcmCount = 0;
        prebuffered = false;

        multiplier = 1;
        history = new short[8];
    }

    protected synchronized void openTrack(int rate) {
        if(rate > 0 && track == null) {
            sampleRate = rate;

            multiplier = 1;
            if(sampleRate < 4000) {
                while(sampleRate * multiplier < 4000) {
                    multiplier++;
                }

                bufferSize = sampleRate * multiplier;
            }
            else if(sampleRate > 192000) {
                bufferSize = 192000;
            }
            else {
                bufferSize = sampleRate;
            }

            Log.d("AAA", "multiCopy: " + multiplier);

            // bufferSize is also the rate handed to the track, so the track plays sampleRate *
            // multiplier samples per second, matching the copies writePcm makes. Rates above
            // 192000 are passed as 192000.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, bufferSize, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

            if(track != null) {
                track.play();
            }
        }
    }

    public void onFrame(final AudioFrame frame) {
        if (playing) {
            int audioSampleRate = frame.data.frameSize;
            // frameSize is used as the sample rate. A changed rate, or a track cleared by stop,
            // makes the track close and reopen before this frame's bytes are queued.
            if(audioSampleRate != sampleRate || track == null) {
                stop();
                Log.d("AAA", "audioSampleRate: " + audioSampleRate);
                openTrack(audioSampleRate);
            }

            writer.execute(new Runnable() {
                @Override
                public void run() {
                    writePcm(frame.data.header);
                }
            });
        }
    }

    public void setPlaying(boolean play) {
        if (!play) {
            // stop only acts while playing is still true, so clearing the flag first would leave
            // the track open.
            stop();
        }
        // this must be set after stop
        playing = play;
    }

    protected synchronized void writePcm(byte[] pcmBytes) {
        short[] pcmShorts = new short[pcmBytes.length / 2];

        // Each byte pair is one little-endian sample, and masking undoes sign extension of the low
        // byte, e.g. bytes 0xFF, 0x01 give 255 | 256 = 0x01FF.
        for(int i = 0; i < pcmShorts.length; i++) {
            short ls = pcmBytes[i * 2];
            ls &= 0xFF;
            short ms = pcmBytes[i * 2 + 1];
            ms <<= 8;
            pcmShorts[i] = (short)(ms | ls);
        }

        if(multiplier <= 1) {
            writeSamples(pcmShorts);
        }
        else {
            int COPIES = multiplier;
            int SMOOTH_COPIES = COPIES * 2;

            if (history.length < SMOOTH_COPIES) {
                history = Arrays.copyOf(history, SMOOTH_COPIES);
            }

            short[] pcmExpand = new short[pcmShorts.length * COPIES];
            for (int i = 0; i < pcmShorts.length; i ++) {
                for (int j = 0; j < COPIES; j ++) {
                    pcmExpand[i * COPIES + j] = pcmShorts[i];
                }
            }

            short[] pcmSmoothed = new short[pcmExpand.length];
            // Each output is the current expanded sample plus the first SMOOTH_COPIES - 1 history
            // entries, divided by SMOOTH_COPIES. With multiplier 2 that is four values over 4.
            // History then shifts left and takes the current sample at its end.
            for (int i = 0; i < pcmSmoothed.length; i ++) {
                int sum = 0;
                for (int j = 0; j < SMOOTH_COPIES - 1; j ++) {
                    sum += history[j];
                }

                pcmSmoothed[i] = (short)((pcmExpand[i] + sum) / SMOOTH_COPIES);

                for (int j = 0; j < SMOOTH_COPIES - 1; j ++) {
                    history[j] = history[j + 1];
                }
                history[SMOOTH_COPIES - 1] = pcmExpand[i];
            }

            writeSamples(pcmSmoothed);
        }

    }

    protected void writeSamples(short[] samples) {
        if (track != null) {
            if (!prebuffered) {
                // First write call, prepare the audio track for shorts.
                if (samples.length > pcmBuffer.length - pcmCount) {
                    // If the samples do not fit beside the queued ones, both go straight to the
                    // track and prebuffering ends. Otherwise they are queued until more than 4000
                    // samples are waiting.
                    prebuffered = true;
                    track.write(pcmBuffer, 0, pcmCount);
                    track.write(samples, 0, samples.length);
                }
                else {
                    System.arraycopy(samples, 0, pcmBuffer, pcmCount, samples.length);
                    pcmCount += samples.length;
                    if (pcmCount > 4000) {
                        prebuffered = true;
                        track.write(pcmBuffer, 0, pcmCount);
                    }
                }
            }
            else {
                int written = track.write(samples, 0, samples.length);
                Log.d("AAA", "WR Length: " + samples.length + "->" + written);
            }
        }
    }

    public synchronized void stop() {
        if (playing) {
            prebuffered = false;
            pcmCount = 0;

            if (track != null) {
                track.stop();
                track.release();
                track = null;
            }

        }
    }

}
