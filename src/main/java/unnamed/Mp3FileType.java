/*
 * Scans the file for MPEG audio layer III frame headers, skipping a leading ID3v2 tag and stepping
 * one byte at a time past anything that is not a valid header. Each frame's offset and size go
 * into arrays that double as they fill. Every audio frame also goes through jump3r's decoder, and
 * each block of samples it returns becomes the next gain entry. Sample rate, samples per frame and
 * audio byte count come from the frames read and feed the bitrate estimate.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * MP3 (MPEG audio layer III): the frames with their byte offsets; the gain of a frame is the RMS
 * level of its samples, decoded by jump3r's mpglib. Writing copies the frames.
 */
public class Mp3FileType extends AudioExtensions {

    /**
     * Kbps by bitrate index for MPEG-1 layer III; index 0 (free format) is rejected in frameSize.
     */
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    /**
     * The same table for MPEG-2 and 2.5.
     */
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /**
     * Rates by version bits (0 MPEG 2.5, 1 reserved, 2 MPEG 2, 3 MPEG 1) and rate index.
     */
    private static final int[][] RATES = {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};

    /**
     * Start at 256 entries; add doubles these arrays together with gains.
     */
    private int[] offsets = new int[256];
    private int[] sizes = new int[256];
    /**
     * Bytes of the audio frames only, with no tag and no Info frame.
     */
    private long audioBytes;

    @Override
    public void load(File file) throws IOException {
        super.load(file);
        gains = new int[256];
        long length = file.length();
        MPGLib decoder = new MPGLib();
        Interface decoderInterface = new Interface();
        Common common = new Common();
        decoderInterface.setModules(new VBRTag(), common);
        decoder.setModules(decoderInterface, common);
        MPGLib.mpstr_tag stream = decoder.hip_decode_init();
        float[] left = new float[1152];
        float[] right = new float[1152];
        int decoded = 0;
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            byte[] header = new byte[10];
            // mark lets reset return to the file's start when the first ten bytes are not an ID3
            // header.
            in.mark(10);
            in.readFully(header);
            long pos = 0;
            if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
                // ID3v2 tag: its size is a synchsafe integer, plus a 10-byte footer when flagged.
                int tagSize = (header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14 | (header[8] & 0x7f) << 7 | (header[9] & 0x7f);
                // The size is synchsafe, 7 bits per byte: bytes 00 00 02 01 give 2 << 7 | 1 = 257.
                // Flag 0x10 in byte 5 adds the 10-byte footer, and pos ends just past header and
                // tag.
                tagSize += (header[5] & 0x10) != 0 ? 10 : 0;
                in.readFully(new byte[tagSize]);
                pos = 10 + tagSize;
            } else {
                in.reset();
            }
            in.readFully(header, 0, 4);
            pos += 4;
            // Largest layer III frame: MPEG-1 at 320 kbps and 32000 Hz with padding is 144000 *
            // 320 / 32000 + 1 = 1441 bytes.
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
                // The body goes in after byte 4 and the header is copied in front, so frame holds
                // the whole frame from offset 0.
                in.readFully(frame, 4, size - 4);
                System.arraycopy(header, 0, frame, 0, 4);
                // pos had already passed the 4 header bytes, so the frame starts 4 bytes earlier.
                long start = pos - 4;
                pos += size - 4;
                // An Info frame is neither recorded nor decoded, so it adds no entry to the frame
                // table.
                if (!isInfoFrame(frame, h)) {
                    add((int) start, size);
                    // a frame decodes once its bit reservoir data is in: one frame out for one in
                    for (int n = decoder.hip_decode1_unclipped(stream, frame, 0, size, left, right); n > 0;
                            n = decoder.hip_decode1_unclipped(stream, frame, 0, 0, left, right)) {
                        // The first call feeds the frame; calls with length 0 drain any further
                        // output. n samples per channel arrive in left and right, and each block
                        // makes one gain.
                        double sum = 0;
                        for (int i = 0; i < n; i++) {
                            sum += left[i] * left[i] + right[i] * right[i];
                        }
                        // RMS over the samples: the sum is divided by n for mono (channel mode 3)
                        // and by 2n otherwise.
                        gains[decoded++] = (int) Math.sqrt(sum / (((h >> 6) & 3) == 3 ? n : 2 * n));
                    }
                    // Rate and frame length are taken from each audio frame's header, so the last
                    // frame read sets them.
                    sampleRate = RATES[(h >> 19) & 3][(h >> 10) & 3];
                    samplesPerFrame = ((h >> 19) & 3) == 3 ? 1152 : 576;
                    audioBytes += size;
                    // Checked every 64 frames by file position; a false answer stops the scan and
                    // keeps the frames read so far.
                    if (frameCount % 64 == 0 && !reportProgress((double) pos / length)) {
                        break;
                    }
                }
                // At the end of the file readFully throws EOFException, which the catch below
                // takes as the normal end.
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
        // Rejected: sync bits not all set, reserved version 1, layer bits other than 01 (layer
        // III), bitrate index 0 or 15, and reserved rate index 3.
        if ((h & 0xffe00000) != 0xffe00000 || version == 1 || ((h >> 17) & 3) != 1
                || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return -1;
        }
        int bitrate = (version == 3 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex];
        int padding = (h >> 9) & 1;
        // Example: MPEG-1 at 128 kbps and 44100 Hz without padding gives 144000 * 128 / 44100 =
        // 417 bytes by integer division.
        return (version == 3 ? 144000 : 72000) * bitrate / RATES[version][rateIndex] + padding;
    }

    /** Where the side information starts: after the header and its CRC. */
    private static int sideInfoStart(int h) {
        // A protection bit of 0 means a 2-byte CRC follows the 4-byte header.
        return ((h >> 16) & 1) == 0 ? 6 : 4;
    }

    private static int sideInfoLength(int h) {
        // Side information is 17 or 32 bytes for MPEG-1 mono or stereo, and 9 or 17 for MPEG 2 and
        // 2.5.
        boolean mono = ((h >> 6) & 3) == 3;
        if (((h >> 19) & 3) == 3) {
            return mono ? 17 : 32;
        }
        return mono ? 9 : 17;
    }

    /** The encoder's Xing/Info frame holds no audio; copied into a cut it would tell the old length. */
    private static boolean isInfoFrame(byte[] frame, int h) {
        // The Xing or Info tag begins right after the side information.
        int p = sideInfoStart(h) + sideInfoLength(h);
        String tag = new String(frame, p, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
        return tag.equals("Xing") || tag.equals("Info");
    }

    private void add(int offset, int size) {
        if (frameCount == offsets.length) {
            offsets = java.util.Arrays.copyOf(offsets, frameCount * 2);
            sizes = java.util.Arrays.copyOf(sizes, frameCount * 2);
            gains = java.util.Arrays.copyOf(gains, frameCount * 2);
        }
        offsets[frameCount] = offset;
        sizes[frameCount] = size;
        frameCount++;
    }

    @Override
    public void writeSegments(File outputFile, int startFrame1, int numFrames1, int startFrame2, int numFrames2)
            throws IOException {
        // MP3 needs no container header, so writeFrames gets an empty one.
        writeFrames(outputFile, new byte[0], offsets, sizes, range(startFrame1, numFrames1), range(startFrame2, numFrames2));
    }

    @Override
    public int getFrameByteOffset(int frame) {
        // Past the last frame the result is the end of the last frame, and a negative frame gives
        // frame 0; both rely on load having found at least one frame.
        if (frame >= frameCount) {
            return offsets[frameCount - 1] + sizes[frameCount - 1];
        }
        return offsets[Math.max(frame, 0)];
    }

    @Override
    public int getAvgBitrateKbps() {
        // Example: 417-byte frames at 44100 Hz with 1152 samples each give 417 * 8 * 44100 /
        // 1152000 = 127 kbps.
        return (int) (audioBytes * 8 * sampleRate / ((long) frameCount * samplesPerFrame * 1000));
    }

    @Override
    public String getFormatName() {
        return "MP3";
    }
}
