package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * MP3 (MPEG audio layer III): the frames with their byte offsets, the gain of a frame is the
 * largest global gain of its granules. Writing copies the frames.
 */
public class Mp3FileType extends AudioExtensions {

    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[][] RATES = {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};

    private int[] offsets = new int[256];
    private int[] sizes = new int[256];
    private long audioBytes;

    @Override
    public void load(File file) throws IOException {
        super.load(file);
        gains = new int[256];
        long length = file.length();
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            byte[] header = new byte[10];
            in.mark(10);
            in.readFully(header);
            long pos = 0;
            if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
                // ID3v2 tag: its size is a synchsafe integer, plus a 10-byte footer when flagged.
                int tagSize = (header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14 | (header[8] & 0x7f) << 7 | (header[9] & 0x7f);
                tagSize += (header[5] & 0x10) != 0 ? 10 : 0;
                in.readFully(new byte[tagSize]);
                pos = 10 + tagSize;
            } else {
                in.reset();
            }
            in.readFully(header, 0, 4);
            pos += 4;
            byte[] frame = new byte[1441];
            while (true) {
                int h = (header[0] & 0xff) << 24 | (header[1] & 0xff) << 16 | (header[2] & 0xff) << 8 | (header[3] & 0xff);
                int size = frameSize(h);
                if (size < 0) {
                    // Not a frame header: move on one byte.
                    System.arraycopy(header, 1, header, 0, 3);
                    header[3] = in.readByte();
                    pos++;
                    continue;
                }
                in.readFully(frame, 4, size - 4);
                System.arraycopy(header, 0, frame, 0, 4);
                long start = pos - 4;
                pos += size - 4;
                if (!isInfoFrame(frame, h)) {
                    add((int) start, size, gain(frame, h));
                    sampleRate = RATES[(h >> 19) & 3][(h >> 10) & 3];
                    samplesPerFrame = ((h >> 19) & 3) == 3 ? 1152 : 576;
                    audioBytes += size;
                    if (frameCount % 64 == 0 && !reportProgress((double) pos / length)) {
                        break;
                    }
                }
                in.readFully(header, 0, 4);
                pos += 4;
            }
        } catch (EOFException end) {
            // the last frame has been read
        } finally {
            in.close();
        }
        if (frameCount == 0) {
            throw new IOException("File small exception");
        }
    }

    /** The size of the layer III frame this header starts, or -1 for no valid header. */
    private static int frameSize(int h) {
        int version = (h >> 19) & 3;
        int bitrateIndex = (h >> 12) & 15;
        int rateIndex = (h >> 10) & 3;
        if ((h & 0xffe00000) != 0xffe00000 || version == 1 || ((h >> 17) & 3) != 1
                || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return -1;
        }
        int bitrate = (version == 3 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex];
        int padding = (h >> 9) & 1;
        return (version == 3 ? 144000 : 72000) * bitrate / RATES[version][rateIndex] + padding;
    }

    /** Where the side information starts: after the header and its CRC. */
    private static int sideInfoStart(int h) {
        return ((h >> 16) & 1) == 0 ? 6 : 4;
    }

    private static int sideInfoLength(int h) {
        boolean mono = ((h >> 6) & 3) == 3;
        if (((h >> 19) & 3) == 3) {
            return mono ? 17 : 32;
        }
        return mono ? 9 : 17;
    }

    /** The encoder's Xing/Info frame holds no audio; copied into a cut it would tell the old length. */
    private static boolean isInfoFrame(byte[] frame, int h) {
        int p = sideInfoStart(h) + sideInfoLength(h);
        String tag = new String(frame, p, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
        return tag.equals("Xing") || tag.equals("Info");
    }

    /** The largest global gain of the frame's granules and channels. */
    private static int gain(byte[] frame, int h) {
        boolean mpeg1 = ((h >> 19) & 3) == 3;
        int channels = ((h >> 6) & 3) == 3 ? 1 : 2;
        int bit = sideInfoStart(h) * 8;
        int granules;
        if (mpeg1) {
            bit += 9 + (channels == 1 ? 5 : 3) + 4 * channels;
            granules = 2;
        } else {
            bit += 8 + (channels == 1 ? 1 : 2);
            granules = 1;
        }
        int max = 0;
        for (int i = 0; i < granules * channels; i++) {
            max = Math.max(max, bits(frame, bit + 21, 8));
            bit += mpeg1 ? 59 : 63;
        }
        return max;
    }

    static int bits(byte[] data, int bit, int count) {
        int value = 0;
        for (int i = 0; i < count; i++, bit++) {
            value = value << 1 | ((data[bit >> 3] >> (7 - (bit & 7))) & 1);
        }
        return value;
    }

    private void add(int offset, int size, int gain) {
        if (frameCount == offsets.length) {
            offsets = java.util.Arrays.copyOf(offsets, frameCount * 2);
            sizes = java.util.Arrays.copyOf(sizes, frameCount * 2);
            gains = java.util.Arrays.copyOf(gains, frameCount * 2);
        }
        offsets[frameCount] = offset;
        sizes[frameCount] = size;
        gains[frameCount] = gain;
        frameCount++;
    }

    @Override
    public void writeSegments(File outputFile, int startFrame1, int numFrames1, int startFrame2, int numFrames2)
            throws IOException {
        writeFrames(outputFile, new byte[0], offsets, sizes, range(startFrame1, numFrames1), range(startFrame2, numFrames2));
    }

    @Override
    public int getFrameByteOffset(int frame) {
        if (frame >= frameCount) {
            return offsets[frameCount - 1] + sizes[frameCount - 1];
        }
        return offsets[Math.max(frame, 0)];
    }

    @Override
    public int getAvgBitrateKbps() {
        return (int) (audioBytes * 8 * sampleRate / ((long) frameCount * samplesPerFrame * 1000));
    }

    @Override
    public String getFormatName() {
        return "MP3";
    }
}
