package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * A decoded sound file as the editor sees it: a list of frames (a fixed number of samples each)
 * with a gain per frame for the waveform, and the writing of frame ranges in the file's own
 * format. The static part picks the subclass by type or extension.
 */
public class AudioExtensions {

    /**
     * Decoding reports its progress (0..1); false asks the decoder to stop.
     */
    public interface ProgressCallback {
        boolean reportProgress(double fractionComplete);
    }

    public interface AudioFileTypeFactory {
        AudioExtensions create();

        String[] getExtensions();
    }

    /**
     * The first factory with a matching extension wins. The FLAC factory comes from its own class
     * and may list several extensions.
     */
    private static final AudioFileTypeFactory[] FACTORIES = {
            factory(Mp3FileType.class, "mp3"), factory(WavFileType.class, "wav"), factory(M4aFileType.class, "m4a"),
            FlacFileType.createFactory()};

    protected ProgressCallback progressListener;
    protected File sourceFile;
    protected int frameCount;
    protected int[] gains;
    protected int sampleRate;
    protected int samplesPerFrame;

    private static AudioFileTypeFactory factory(final Class<? extends AudioExtensions> type, final String extension) {
        return new AudioFileTypeFactory() {
            @Override
            public AudioExtensions create() {
                try {
                    // The type needs a public no-argument constructor. Any failure is rethrown
                    // unchecked.
                    return type.newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public String[] getExtensions() {
                return new String[]{extension};
            }
        };
    }

    /**
     * Decodes the file with the decoder of the given type ("mp3", "wav", "m4a", "flac"), or of the
     * file's extension when the type is empty. Returns null when no decoder takes it.
     */
    public static AudioExtensions create(String path, ProgressCallback listener, String type)
            throws IOException {
        File file = new File(path);
        // A missing file throws before any type lookup.
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        if (type == null || type.isEmpty()) {
            // Without a dot, lastIndexOf gives -1 and the whole path becomes the type, so nothing
            // matches and null is returned. "a.MP3" gives "MP3", which is matched ignoring case.
            type = path.substring(path.lastIndexOf('.') + 1);
        }
        for (AudioFileTypeFactory factory : FACTORIES) {
            for (String extension : factory.getExtensions()) {
                if (extension.equalsIgnoreCase(type)) {
                    AudioExtensions sound = factory.create();
                    // The listener is set before load so the decoder can report progress while it
                    // decodes.
                    sound.progressListener = listener;
                    sound.load(file);
                    return sound;
                }
            }
        }
        return null;
    }

    /**
     * Decodes the file by its extension; a file no decoder takes is an error.
     */
    public static AudioExtensions load(String path, ProgressCallback listener) throws IOException {
        AudioExtensions sound = create(path, listener, "");
        if (sound == null) {
            throw new IOException("Unsupported file " + path);
        }
        return sound;
    }

    /**
     * The extensions (without the dot) of the files the editor opens; Opus files are converted to
     * MP3 before decoding.
     */
    public static String[] getExtensions() {
        ArrayList<String> extensions = new ArrayList<>();
        for (AudioFileTypeFactory factory : FACTORIES) {
            for (String extension : factory.getExtensions()) {
                extensions.add(extension);
            }
        }
        // "opus" is listed without a factory, so create returns null for it.
        extensions.add("opus");
        return extensions.toArray(new String[0]);
    }

    public static boolean isSupported(String name) {
        for (String extension : getExtensions()) {
            // The leading dot keeps a name like "xmp3" from matching. The lower-casing lets
            // "a.Mp3" match.
            if (name.toLowerCase().endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The base class only remembers the file. The frame count, gains and rates stay 0 or null
     * here.
     */
    public void load(File file) throws IOException {
        sourceFile = file;
    }

    /** Tells the decoder's listener; false when it asks to stop. */
    protected boolean reportProgress(double fraction) {
        // With no listener, decoding always continues.
        return progressListener == null || progressListener.reportProgress(fraction);
    }

    /** The number of frames. */
    public int getFrameCount() {
        return frameCount;
    }

    /** Samples per frame. */
    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    /** The loudness of each frame (the format's measure: the RMS level of the samples, or AAC's global gain). */
    public int[] getFrameGains() {
        return gains;
    }

    public int getAvgBitrateKbps() {
        return 0;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public String getFormatName() {
        return "Unknown";
    }

    /** Where the frame starts in the source file; the frame count gives the end of the audio. */
    public int getFrameByteOffset(int frame) {
        return -1;
    }

    /** Writes frames start..start+count-1 in the source's format. */
    public void writeFile(File outputFile, int startFrame, int numFrames) throws IOException {
        // The second range is empty (0 frames).
        writeSegments(outputFile, startFrame, numFrames, 0, 0);
    }

    /** Writes one frame range followed by another into one file. */
    public void writeSegments(File outputFile, int startFrame1, int numFrames1, int startFrame2, int numFrames2)
            throws IOException {
    }

    public void writeRepeatedSegments(File outputFile, int startFrame1, int numFrames1, int startFrame2,
            int numFrames2) throws IOException {
        writeSegments(outputFile, startFrame1, numFrames1, startFrame2, numFrames2);
    }

    /** Lets go of the decoder's listener; the decoded frames stay for the waveform. */
    public void reset() {
        progressListener = null;
    }

    /** Writes the header, then the frames of the ranges ({start, end}) copied from the source file. */
    protected void writeFrames(File outputFile, byte[] header, int[] offsets, int[] sizes, int[]... ranges)
            throws IOException {
        RandomAccessFile in = new RandomAccessFile(sourceFile, "r");
        FileOutputStream out = new FileOutputStream(outputFile);
        try {
            out.write(header);
            // The buffer grows to the largest frame copied and is reused for smaller ones.
            byte[] buffer = new byte[8192];
            for (int[] r : ranges) {
                // Ranges are {start, end} with end excluded. offsets and sizes are indexed by
                // frame.
                for (int i = r[0]; i < r[1]; i++) {
                    if (sizes[i] > buffer.length) {
                        buffer = new byte[sizes[i]];
                    }
                    in.seek(offsets[i]);
                    in.readFully(buffer, 0, sizes[i]);
                    out.write(buffer, 0, sizes[i]);
                }
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** Clamps a frame range to the frames there are: {start, end}. */
    protected int[] range(int start, int count) {
        // Example with 100 frames: (90, 20) gives {90, 100}, (-5, 10) gives {0, 5}, (120, 5) gives
        // {100, 100}.
        int from = Math.max(0, Math.min(start, getFrameCount()));
        return new int[]{from, Math.max(from, Math.min(start + count, getFrameCount()))};
    }
}
