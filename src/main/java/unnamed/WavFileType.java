package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * PCM WAV: frames of 1024 samples, the gain of a frame is the RMS level of its samples (on a
 * 16-bit scale) in 1.5 dB steps. Writing copies the samples behind a header from WavWriter.
 */
public class WavFileType extends AudioExtensions {

    private static final int SAMPLES_PER_FRAME = 1024;

    private int channels;
    private int bytesPerSample;
    private long dataOffset;
    private long dataLength;

    @Override
    public void load(File file) throws IOException {
        super.load(file);
        samplesPerFrame = SAMPLES_PER_FRAME;
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            byte[] chunk = new byte[12];
            in.readFully(chunk);
            if (!new String(chunk, 0, 4, "ISO-8859-1").equals("RIFF") || !new String(chunk, 8, 4, "ISO-8859-1").equals("WAVE")) {
                throw new IOException("Not a WAV file");
            }
            long pos = 12;
            while (true) {
                in.readFully(chunk, 0, 8);
                pos += 8;
                String id = new String(chunk, 0, 4, "ISO-8859-1");
                long size = le(chunk, 4, 4) & 0xffffffffL;
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[(int) size];
                    in.readFully(fmt);
                    channels = le(fmt, 2, 2);
                    sampleRate = le(fmt, 4, 4);
                    bytesPerSample = le(fmt, 14, 2) / 8;
                } else if (id.equals("data")) {
                    dataOffset = pos;
                    dataLength = Math.min(size, file.length() - pos);
                    break;
                } else {
                    in.readFully(new byte[(int) size]);
                }
                if ((size & 1) == 1) {
                    in.readByte();
                    size++;
                }
                pos += size;
            }
            if (channels == 0 || bytesPerSample == 0) {
                throw new IOException("No PCM format in the WAV file");
            }
            int frameBytes = SAMPLES_PER_FRAME * channels * bytesPerSample;
            frameCount = (int) ((dataLength + frameBytes - 1) / frameBytes);
            gains = new int[frameCount];
            byte[] buffer = new byte[frameBytes];
            for (int i = 0; i < frameCount; i++) {
                int n = (int) Math.min(frameBytes, dataLength - (long) i * frameBytes);
                in.readFully(buffer, 0, n);
                double sum = 0;
                for (int p = 0; p + bytesPerSample <= n; p += bytesPerSample) {
                    double v = sample(buffer, p);
                    sum += v * v;
                }
                double rms = Math.sqrt(sum / Math.max(1, n / bytesPerSample));
                gains[i] = (int) Math.round(4 * Math.log(Math.max(1, rms)) / Math.log(2));
                if (i % 64 == 0 && !reportProgress((double) i / frameCount)) {
                    break;
                }
            }
        } finally {
            in.close();
        }
        if (frameCount == 0) {
            throw new IOException("File small exception");
        }
    }

    /** A sample on a 16-bit scale (8-bit WAV samples are unsigned). */
    private double sample(byte[] b, int p) {
        if (bytesPerSample == 1) {
            return ((b[p] & 0xff) - 128) * 256.0;
        }
        int v = b[p + bytesPerSample - 1];
        for (int i = bytesPerSample - 2; i >= 0; i--) {
            v = v << 8 | (b[p + i] & 0xff);
        }
        return v / Math.pow(256, bytesPerSample - 2);
    }

    private static int le(byte[] b, int off, int count) {
        int v = 0;
        for (int i = count - 1; i >= 0; i--) {
            v = v << 8 | (b[off + i] & 0xff);
        }
        return v;
    }

    @Override
    public void writeSegments(File outputFile, int startFrame1, int numFrames1, int startFrame2, int numFrames2)
            throws IOException {
        int frameBytes = SAMPLES_PER_FRAME * channels * bytesPerSample;
        long[][] parts = new long[2][];
        long total = 0;
        int i = 0;
        for (int[] r : new int[][]{range(startFrame1, numFrames1), range(startFrame2, numFrames2)}) {
            long from = (long) r[0] * frameBytes;
            long to = Math.min((long) r[1] * frameBytes, dataLength);
            parts[i++] = new long[]{from, to};
            total += Math.max(0, to - from);
        }
        RandomAccessFile in = new RandomAccessFile(sourceFile, "r");
        FileOutputStream out = new FileOutputStream(outputFile);
        try {
            WavWriter.writeWavHeader(out, (int) total, channels, sampleRate, bytesPerSample, bytesPerSample * 8);
            byte[] buffer = new byte[frameBytes];
            for (long[] part : parts) {
                in.seek(dataOffset + part[0]);
                for (long p = part[0]; p < part[1]; p += buffer.length) {
                    int n = (int) Math.min(buffer.length, part[1] - p);
                    in.readFully(buffer, 0, n);
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            in.close();
            out.close();
        }
    }

    @Override
    public int getAvgBitrateKbps() {
        return sampleRate * channels * bytesPerSample * 8 / 1000;
    }

    @Override
    public String getFormatName() {
        return "WAV";
    }
}
