package host;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The microphone: every AudioRecord hears a sine tone, delivered at the pace of the wall clock in
 * chunks of a tenth of a second. Sound nobody read in time is lost, as in a real input buffer.
 */
public class Microphone {
    /**
     * One total for all records, written under the Microphone class lock.
     */
    private static double heard;

    /** amplitude is a share of full scale (0 to 1). */
    public static synchronized void tone(double frequency, double amplitude) {
        heard = 0;
        // There is one Tone per record, so its phase and pacing carry on across reads. Weak keys
        // let released records be collected.
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources =
                Collections.synchronizedMap(new WeakHashMap<>());
        // Each call installs a fresh map, so records read after it get new tones.
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record,
                r -> new Tone(r.getSampleRate(), frequency, amplitude)));
    }

    /** Seconds of sound read from the microphone since tone was called. */
    public static synchronized double heard() {
        return heard;
    }

    /** A microphone another app holds: reads fail. */
    public static void busy() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
    }

    private static class Tone implements ShadowAudioRecord.AudioRecordSource {
        private final int rate;
        private final double step;
        private final double peak;
        private long sample;
        private long due;

        Tone(int rate, double frequency, double amplitude) {
            this.rate = rate;
            this.step = 2 * Math.PI * frequency / rate;
            this.peak = amplitude * Short.MAX_VALUE;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            // A read returns at most a tenth of a second: at 44100 Hz, 4410 samples.
            int count = Math.min(size, rate / 10);
            // Chunk length in ns: 4410 * 1e9 / 44100 = 100,000,000.
            long chunk = count * 1_000_000_000L / rate;
            long now = System.nanoTime();
            // On the first read, or when the reader is more than a chunk late, the schedule
            // restarts at now. The missed sound is lost, not made up by fast reads.
            if (due == 0 || now - due > chunk) {
                due = now;
            }
            due += chunk;
            try {
                Thread.sleep(Math.max(0, (due - now) / 1_000_000));
            } catch (InterruptedException e) {
                // An interrupted read writes nothing and reports a dead record.
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
            // sample keeps counting across reads, so the sine wave continues without a jump.
            for (int i = 0; i < count; i++, sample++) {
                data[offset + i] = (short) Math.round(peak * Math.sin(step * sample));
            }
            synchronized (Microphone.class) {
                heard += (double) count / rate;
            }
            return count;
        }
    }
}
