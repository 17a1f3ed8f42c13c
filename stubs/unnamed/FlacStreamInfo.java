// Stand-in for the FLAC decoder's STREAMINFO block (the fields FlacFileType reads), filled from
// jflac's StreamInfo.
package unnamed;

import org.jflac.io.BitOutputStream;
import org.jflac.metadata.StreamInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class FlacStreamInfo {
    public final int sampleRate;
    public final int channels;
    public final int bitsPerSample;
    public final long totalSamples;
    /** The largest block in the stream, in samples per channel. */
    public final int blockSize;
    public final byte[] md5Signature;

    FlacStreamInfo(StreamInfo info) throws IOException {
        sampleRate = info.getSampleRate();
        channels = info.getChannels();
        bitsPerSample = info.getBitsPerSample();
        totalSamples = info.getTotalSamples();
        blockSize = info.getMaxBlockSize();
        // jflac keeps the MD5 private; the block it writes back ends with those 16 bytes.
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        info.write(new BitOutputStream(block), info.isLast());
        byte[] bytes = block.toByteArray();
        md5Signature = Arrays.copyOfRange(bytes, bytes.length - 16, bytes.length);
    }
}
