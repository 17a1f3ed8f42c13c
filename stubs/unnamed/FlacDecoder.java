// Stand-in for the FLAC decoder FlacFileType uses, handing the work on to jflac: metadata blocks
// one per readMetadataBlock() call, then audio one frame per readSamples() call as signed samples per
// channel. The file is closed once the audio ends, or by close().
package unnamed;

import org.jflac.ChannelData;
import org.jflac.FLACDecoder;
import org.jflac.frame.Frame;
import org.jflac.metadata.Metadata;
import org.jflac.metadata.StreamInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FlacDecoder {
    public FlacStreamInfo streamInfo;

    private final InputStream input;
    private final FLACDecoder decoder;
    private boolean metadataDone;
    private boolean ended;

    public FlacDecoder(File file) throws IOException {
        input = new BufferedInputStream(new FileInputStream(file));
        decoder = new FLACDecoder(input);
    }

    /** Reads the next metadata block and returns it, or null once the audio frames begin. */
    public Metadata readMetadataBlock() throws IOException {
        if (metadataDone) {
            return null;
        }
        Metadata block;
        if (streamInfo == null) {
            StreamInfo info = decoder.readStreamInfo();
            streamInfo = new FlacStreamInfo(info);
            block = info;
        } else {
            block = decoder.readNextMetadata();
        }
        metadataDone = block.isLast();
        return block;
    }

    /**
     * Decodes the next audio frame into buf[channel][off..] and returns its samples per channel,
     * or 0 at the end of the stream.
     */
    public int readSamples(int[][] buf, int off) throws IOException {
        while (!metadataDone) {
            readMetadataBlock();
        }
        if (ended) {
            return 0;
        }
        Frame frame = decoder.readNextFrame();
        if (frame == null) {
            ended = true;
            input.close();
            return 0;
        }
        int count = frame.header.blockSize;
        ChannelData[] data = decoder.getChannelData();
        for (int ch = 0; ch < frame.header.channels; ch++) {
            if (off + count > buf[ch].length) {
                throw new IOException("Frame of " + count + " samples does not fit the buffer");
            }
            System.arraycopy(data[ch].getOutput(), 0, buf[ch], off, count);
        }
        return count;
    }

    public void close() throws IOException {
        input.close();
    }
}
