/*
 * Reads the MP4 'moov' atom into memory, finds the first track whose handler is 'soun', and uses
 * its sample tables (stsz sizes, stsc runs, stco or co64 chunk offsets) to work out the file
 * offset and size of every AAC access unit. For each unit it reads the first 32 bytes and takes
 * the global gain from the bitstream. load therefore fills offsets, sizes and gains together,
 * along with sampleRate, samplesPerFrame and frameCount. writeSegments depends on that state: it
 * builds an ftyp atom and a one-chunk moov from the stored sample description, timescale and frame
 * duration, then passes the header and the frame table to writeFrames.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * M4A (AAC in an MP4 file): each AAC access unit is a frame; the gain of a frame is the global gain
 * (the quantizer step) of its first channel element, read from the bitstream. Writing builds a new
 * MP4 file (with Mp4Atom) around the copied access units.
 */
public class M4aFileType extends AudioExtensions {

    /**
     * Byte position of each access unit in the source file, indexed by frame, paired with sizes.
     */
    private int[] offsets;
    private int[] sizes;
    private int channels;
    /**
     * Units per second from mdhd; frameDuration and the written durations are counted in these
     * units.
     */
    private int timescale;
    /**
     * Delta of the first stts entry, which is taken as the length of every frame.
     */
    private int frameDuration;
    /**
     * The body of stsd after its version and flags (entry count plus entries), written back
     * unchanged as the new stsd.
     */
    private byte[] sampleDescription;

    @Override
    public void load(File file) throws IOException {
        super.load(file);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            // All atom positions below are indexes into this array, counted from the start of the
            // moov header.
            byte[] moov = readMoov(in);
            int trak = soundTrack(moov);
            int stbl = path(moov, trak, "mdia", "minf", "stbl");
            int mdhd = path(moov, trak, "mdia", "mdhd");
            int stsd = path(moov, stbl, "stsd");
            int stts = path(moov, stbl, "stts");
            int stsz = path(moov, stbl, "stsz");
            int stsc = path(moov, stbl, "stsc");
            int stco = path(moov, stbl, "stco");
            // co64 is looked up only when there is no stco; the check below needs one of the two.
            int co64 = stco < 0 ? path(moov, stbl, "co64") : -1;
            if (stbl < 0 || mdhd < 0 || stsd < 0 || stts < 0 || stsz < 0 || stsc < 0 || (stco < 0 && co64 < 0)
                    || !type(moov, stsd + 16).equals("mp4a")) {
                throw new IOException("No AAC track in the file");
            }
            // stsd has an 8-byte header, 4 bytes of version and flags and a 4-byte entry count, so
            // the first sample entry starts at +16.
            int entry = stsd + 16;
            // In an audio sample entry, 8 header bytes, 6 reserved, 2 for the data reference index
            // and 8 for version, revision and vendor come before the channel count at +24.
            channels = be(moov, entry + 24, 2);
            // The rate is 16.16 fixed point; the upper half gives whole hertz.
            sampleRate = be(moov, entry + 32, 4) >>> 16;
            // A version 1 mdhd has 64-bit creation and modification times, which moves timescale
            // from +20 to +28.
            timescale = be(moov, mdhd + (moov[mdhd + 8] == 1 ? 28 : 20), 4);
            frameDuration = be(moov, stts + 20, 4);
            // Example: a delta of 1024 with timescale 44100 and rate 44100 gives 1024 * 44100 /
            // 44100 = 1024 samples per frame. The long cast keeps the product from overflowing.
            samplesPerFrame = (int) ((long) frameDuration * sampleRate / timescale);
            sampleDescription = Arrays.copyOfRange(moov, stsd + 12, stsd + be(moov, stsd, 4));

            // A nonzero common size means the per-sample table is absent and every frame has this
            // size.
            int fixedSize = be(moov, stsz + 12, 4);
            frameCount = be(moov, stsz + 16, 4);
            sizes = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                sizes[i] = fixedSize != 0 ? fixedSize : be(moov, stsz + 20 + 4 * i, 4);
            }
            // The samples of each chunk follow one another from the chunk's offset; stsc gives the
            // samples per chunk in runs starting at a chunk number.
            offsets = new int[frameCount];
            gains = new int[frameCount];
            // Chunk count from the offset table, whichever of stco or co64 is present.
            int chunks = be(moov, (stco >= 0 ? stco : co64) + 12, 4);
            int runs = be(moov, stsc + 12, 4);
            int sample = 0;
            byte[] head = new byte[32];
            // Chunk numbers start at 1, as stsc's first-chunk fields do; the loop also stops once
            // every stsz sample has been placed.
            for (int chunk = 1, run = 0; chunk <= chunks && sample < frameCount; chunk++) {
                // Moves to the next stsc run once its first chunk is reached. Example: runs (1,
                // 10) and (5, 8) give chunks 1 to 4 ten samples each and chunk 5 onward eight.
                while (run + 1 < runs && be(moov, stsc + 16 + 12 * (run + 1), 4) <= chunk) {
                    run++;
                }
                // co64 entries are 8 bytes, high word first; stco's 32-bit value is masked so that
                // it reads as unsigned.
                long offset = stco >= 0 ? be(moov, stco + 16 + 4 * (chunk - 1), 4) & 0xffffffffL
                        : ((long) be(moov, co64 + 16 + 8 * (chunk - 1), 4) << 32) | (be(moov, co64 + 20 + 8 * (chunk - 1), 4) & 0xffffffffL);
                for (int k = be(moov, stsc + 20 + 12 * run, 4); k > 0 && sample < frameCount; k--, sample++) {
                    offsets[sample] = (int) offset;
                    in.seek(offset);
                    // Zeroing matters for units shorter than 32 bytes: gain then reads zeros past
                    // the unit's end, not bytes left over from the previous one.
                    Arrays.fill(head, (byte) 0);
                    in.read(head, 0, Math.min(head.length, sizes[sample]));
                    gains[sample] = gain(head);
                    offset += sizes[sample];
                }
                // Progress is reported every 64 chunks; a false answer from reportProgress stops
                // the scan and keeps the units read so far.
                if (chunk % 64 == 0 && !reportProgress((double) sample / frameCount)) {
                    break;
                }
            }
        } finally {
            in.close();
        }
        // This check runs after the file is closed, so a track with an empty stsz still fails
        // here.
        if (frameCount == 0) {
            throw new IOException("File small exception");
        }
    }

    /** The 'moov' atom of the file. */
    private static byte[] readMoov(RandomAccessFile in) throws IOException {
        byte[] header = new byte[16];
        // Walks the top-level atoms, jumping by each atom's size until one of type moov is found.
        for (long pos = 0; pos + 8 <= in.length(); ) {
            in.seek(pos);
            in.readFully(header, 0, 8);
            long size = be(header, 0, 4) & 0xffffffffL;
            // Size 1 means a 64-bit size follows the type; size 0 means the atom runs to the end
            // of the file.
            if (size == 1) {
                in.readFully(header, 8, 8);
                size = ((long) be(header, 8, 4) << 32) | (be(header, 12, 4) & 0xffffffffL);
            } else if (size == 0) {
                size = in.length() - pos;
            }
            // A size below the 8-byte header would not move pos forward, so the walk stops there.
            if (size < 8) {
                break;
            }
            if (type(header, 0).equals("moov")) {
                byte[] moov = new byte[(int) size];
                in.seek(pos);
                in.readFully(moov);
                return moov;
            }
            pos += size;
        }
        throw new IOException("No moov atom in the file");
    }

    /** The first track whose handler is 'soun'. */
    private static int soundTrack(byte[] moov) throws IOException {
        // Steps through moov's children, stopping at a size below 8, which would otherwise loop
        // forever or step backwards.
        for (int p = 8; p + 8 <= moov.length && be(moov, p, 4) >= 8; p += be(moov, p, 4)) {
            int hdlr = type(moov, p).equals("trak") ? path(moov, p, "mdia", "hdlr") : -1;
            // The handler type sits at +12 inside hdlr: 8 header bytes, 4 of version and flags,
            // then 4 of pre_defined.
            if (hdlr >= 0 && type(moov, hdlr + 12).equals("soun")) {
                return p;
            }
        }
        throw new IOException("No sound track in the file");
    }

    /** The atom found by going down the given child names from the atom at {@code atom}, or -1. */
    private static int path(byte[] moov, int atom, String... names) {
        for (String name : names) {
            if (atom < 0) {
                return -1;
            }
            int end = atom + be(moov, atom, 4);
            int found = -1;
            // Searches only the direct children of the current atom, within its declared size; a
            // name not found makes every later step return -1.
            for (int p = atom + 8; p + 8 <= end && be(moov, p, 4) >= 8; p += be(moov, p, 4)) {
                if (type(moov, p).equals(name)) {
                    found = p;
                    break;
                }
            }
            atom = found;
        }
        return atom;
    }

    private static String type(byte[] m, int atom) {
        return new String(m, atom + 4, 4, StandardCharsets.ISO_8859_1);
    }

    /**
     * Big-endian read of count bytes; with count 4 the result can be negative, so callers mask it
     * with 0xffffffffL where the value is unsigned.
     */
    private static int be(byte[] b, int off, int count) {
        int v = 0;
        for (int i = 0; i < count; i++) {
            v = v << 8 | (b[off + i] & 0xff);
        }
        return v;
    }

    /**
     * The global gain of the access unit's first single-channel or channel-pair element (after
     * the pair's common window information), 0 for other elements.
     */
    private static int gain(byte[] d) {
        // The AAC element id is 3 bits (0 single channel, 1 channel pair, 3 LFE), followed by a
        // 4-bit instance tag, so global_gain starts at bit 7 unless a pair's window info comes
        // first.
        int element = bits(d, 0, 3);
        int bit = 7;
        if (element == 1) {
            boolean commonWindow = bits(d, bit++, 1) == 1;
            if (commonWindow) {
                // Skips the reserved bit to read the 2-bit window sequence; the +4 that follows
                // also passes the window shape bit.
                int windowSequence = bits(d, bit + 1, 2);
                bit += 4;
                int maxSfb;
                int groups = 1;
                if (windowSequence == 2) {
                    maxSfb = bits(d, bit, 4);
                    // Eight short windows: the 7 grouping bits start a new group at each 0 bit, so
                    // the group count is 1 plus the number of zeros.
                    groups += 7 - Integer.bitCount(bits(d, bit + 4, 7));
                    bit += 11;
                } else {
                    maxSfb = bits(d, bit, 6);
                    // A long window has 6 bits of max_sfb plus one more bit, skipped here.
                    bit += 7;
                }
                int msMask = bits(d, bit, 2);
                // Mask mode 1 sends one bit per group per band. Example: a long window with
                // max_sfb 49 puts the gain at bit 8 + 4 + 7 + 2 + 49 = 70.
                bit += 2 + (msMask == 1 ? groups * maxSfb : 0);
            }
        } else if (element != 0 && element != 3) {
            return 0;
        }
        // When the gain would fall past the bytes read, 0 is returned instead.
        return bit + 8 <= d.length * 8 ? bits(d, bit, 8) : 0;
    }

    /**
     * Reads bits most significant first, counting from the top bit of byte 0.
     */
    private static int bits(byte[] data, int bit, int count) {
        int value = 0;
        for (int i = 0; i < count; i++, bit++) {
            value = value << 1 | ((data[bit >> 3] >> (7 - (bit & 7))) & 1);
        }
        return value;
    }

    @Override
    public void writeSegments(File outputFile, int startFrame1, int numFrames1, int startFrame2, int numFrames2)
            throws IOException {
        // Each range is used as a start inclusive and an end exclusive frame index.
        int[] r1 = range(startFrame1, numFrames1);
        int[] r2 = range(startFrame2, numFrames2);
        int count = r1[1] - r1[0] + r2[1] - r2[0];
        // stsz body: sample size 0 (the array starts zeroed), so a table follows, then the count
        // and one size per frame.
        byte[] sampleSizes = new byte[8 + 4 * count];
        put(sampleSizes, 4, count);
        int dataLength = 0;
        int n = 0;
        for (int[] r : new int[][]{r1, r2}) {
            for (int i = r[0]; i < r[1]; i++, n++) {
                put(sampleSizes, 8 + 4 * n, sizes[i]);
                dataLength += sizes[i];
            }
        }
        // The duration is in timescale units, for mdhd, tkhd and mvhd alike.
        int duration = count * frameDuration;

        Mp4Atom ftyp = atom("ftyp", -1, bytes("M4A ", 0, "M4A ", "mp42", "isom"));
        // The offset is a placeholder, replaced once the header length is known.
        Mp4Atom stco = atom("stco", 0, bytes(1, 0));
        Mp4Atom stbl = new Mp4Atom("stbl");
        stbl.addChild(atom("stsd", 0, sampleDescription));
        // One stts entry: every frame gets frameDuration.
        stbl.addChild(atom("stts", 0, bytes(1, count, frameDuration)));
        // One stsc entry: chunk 1 and all later chunks hold count samples with description 1, so
        // all frames share a single chunk.
        stbl.addChild(atom("stsc", 0, bytes(1, 1, count, 1)));
        stbl.addChild(atom("stsz", 0, sampleSizes));
        stbl.addChild(stco);
        Mp4Atom dinf = new Mp4Atom("dinf");
        // Flag 1 on 'url ' means the media data is in this same file.
        byte[] url = new Mp4Atom("url ", (byte) 0, 1).toBytes();
        byte[] dref = Arrays.copyOf(bytes(1), 4 + url.length);
        System.arraycopy(url, 0, dref, 4, url.length);
        dinf.addChild(atom("dref", 0, dref));
        Mp4Atom minf = new Mp4Atom("minf");
        minf.addChild(atom("smhd", 0, new byte[4]));
        minf.addChild(dinf);
        minf.addChild(stbl);
        Mp4Atom mdia = new Mp4Atom("mdia");
        // Creation and modification times are 0; timescale and duration are taken from the loaded
        // track.
        mdia.addChild(atom("mdhd", 0, bytes(0, 0, timescale, duration, 0x55c40000)));
        // Handler 'soun' with a null-terminated name, "SoundHandler", spread over the last four
        // values.
        mdia.addChild(atom("hdlr", 0, bytes(0, "soun", 0, 0, 0, "Soun", "dHan", "dler", 0)));
        mdia.addChild(minf);
        Mp4Atom trak = new Mp4Atom("trak");
        // Flags 7 mark the track as enabled, in the movie and in preview. The values are track id
        // 1, the duration, volume 1.0 in 8.8 fixed point, the identity matrix, and width and
        // height 0.
        trak.addChild(atom("tkhd", 7, bytes(0, 0, 1, 0, duration, 0, 0, 0, 0x01000000,
                0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000, 0, 0)));
        trak.addChild(mdia);
        Mp4Atom moov = new Mp4Atom("moov");
        // Rate 1.0 (16.16), volume 1.0 (8.8), the identity matrix, six zero pre_defined words and
        // next track id 2.
        moov.addChild(atom("mvhd", 0, bytes(0, 0, timescale, duration, 0x10000, 0x01000000, 0, 0,
                0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000, 0, 0, 0, 0, 0, 0, 2)));
        moov.addChild(trak);
        // The audio follows the moov atom; the chunk offset has the same length whatever its value.
        stco.setData(bytes(1, ftyp.getSize() + moov.getSize() + 8));

        // ftyp, moov and the 8-byte mdat header, in file order.
        byte[] head = new byte[ftyp.getSize() + moov.getSize() + 8];
        System.arraycopy(ftyp.toBytes(), 0, head, 0, ftyp.getSize());
        System.arraycopy(moov.toBytes(), 0, head, ftyp.getSize(), moov.getSize());
        // The mdat size counts its own 8 header bytes plus the copied frames.
        System.arraycopy(bytes(8 + dataLength, "mdat"), 0, head, head.length - 8, 8);
        writeFrames(outputFile, head, offsets, sizes, r1, r2);
    }

    /** An atom with data; flags -1 makes a plain atom, otherwise a full atom with these flags. */
    private static Mp4Atom atom(String type, int flags, byte[] data) {
        // Both constructors give version 0.
        Mp4Atom atom = flags < 0 ? new Mp4Atom(type) : new Mp4Atom(type, (byte) 0, flags);
        atom.setData(data);
        return atom;
    }

    /** Big-endian 32-bit values; a String stands for its four characters. */
    private static byte[] bytes(Object... values) {
        // Each value takes 4 bytes; a String must have at least four characters.
        byte[] b = new byte[4 * values.length];
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof String) {
                System.arraycopy(((String) values[i]).getBytes(StandardCharsets.ISO_8859_1), 0, b, 4 * i, 4);
            } else {
                put(b, 4 * i, (Integer) values[i]);
            }
        }
        return b;
    }

    private static void put(byte[] b, int off, int value) {
        b[off] = (byte) (value >>> 24);
        b[off + 1] = (byte) (value >>> 16);
        b[off + 2] = (byte) (value >>> 8);
        b[off + 3] = (byte) value;
    }

    @Override
    public int getAvgBitrateKbps() {
        long bytes = 0;
        for (int i = 0; i < frameCount; i++) {
            bytes += sizes[i];
        }
        // Example: 1000 frames of 371 bytes with delta 1024 at timescale 44100 give 2968000 *
        // 44100 / 1024000000 = 127 kbps.
        return (int) (bytes * 8 * timescale / ((long) frameCount * frameDuration * 1000));
    }

    @Override
    public String getFormatName() {
        return "AAC";
    }
}
