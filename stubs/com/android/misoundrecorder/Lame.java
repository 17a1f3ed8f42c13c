// Stand-in for the LAME MP3 encoder JNI wrapper (one global encoder, static calls), handing the
// work on to jump3r, a pure-Java port of LAME. PCM shorts in, MP3 frames out into the caller's
// buffer; errors come back as -1.
package com.android.misoundrecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

public class Lame {
    private static LameEncoder encoder;
    private static int channels;
    private static float scale;

    /**
     * bitrate in kbps; quality 0 (best) to 9 (fastest), larger values are clamped; sampleRate is
     * both input and output rate; channels 1 (mono, only the left buffer is read) or 2; scale
     * multiplies the input samples; vbr 0 gives constant bitrate, anything else variable.
     */
    public static synchronized int initEncoder(int bitrate, int quality, int sampleRate, int numChannels,
                                               float inputScale, int vbr) {
        closeEncoder();
        try {
            channels = numChannels == 1 ? 1 : 2;
            scale = inputScale;
            AudioFormat pcm = new AudioFormat(sampleRate, 16, channels, true, false);
            int mode = channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO;
            encoder = new LameEncoder(pcm, bitrate, mode, Math.max(0, Math.min(9, quality)), vbr != 0);
            // Without a target format LAME picks its own output rate for low bitrates; keep the input rate.
            AudioFormat.Encoding layer3 = sampleRate >= 32000 ? LameEncoder.MPEG1L3
                    : sampleRate >= 16000 ? LameEncoder.MPEG2L3 : LameEncoder.MPEG2DOT5L3;
            encoder.setFormat(pcm, new AudioFormat(layer3, sampleRate, AudioSystem.NOT_SPECIFIED, channels,
                    AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));
            return 0;
        } catch (RuntimeException e) {
            encoder = null;
            return -1;
        }
    }

    /** Encodes samples per channel; returns the number of MP3 bytes written to mp3buf, or -1. */
    public static synchronized int encode(short[] left, short[] right, int samples, byte[] mp3buf, int size) {
        if (encoder == null || samples < 0 || size > mp3buf.length) {
            return -1;
        }
        byte[] pcm = new byte[samples * channels * 2];
        int pos = 0;
        for (int i = 0; i < samples; i++) {
            pos = putSample(pcm, pos, left[i]);
            if (channels == 2) {
                pos = putSample(pcm, pos, right[i]);
            }
        }
        try {
            byte[] out = mp3buf.length == size ? mp3buf : new byte[size];
            int written = encoder.encodeBuffer(pcm, 0, pcm.length, out);
            if (out != mp3buf) {
                System.arraycopy(out, 0, mp3buf, 0, written);
            }
            return written;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Encodes what is still buffered; returns the number of final MP3 bytes, or -1. */
    public static synchronized int flushEncoder(byte[] mp3buf, int size) {
        if (encoder == null || size > mp3buf.length) {
            return -1;
        }
        try {
            byte[] out = mp3buf.length == size ? mp3buf : new byte[size];
            int written = encoder.encodeFinish(out);
            if (written < 0) {
                return -1;
            }
            if (out != mp3buf) {
                System.arraycopy(out, 0, mp3buf, 0, written);
            }
            return written;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static synchronized void closeEncoder() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }

    private static int putSample(byte[] pcm, int pos, short sample) {
        int value = Math.round(sample * scale);
        value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
        pcm[pos] = (byte) value;
        pcm[pos + 1] = (byte) (value >> 8);
        return pos + 2;
    }
}
