package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;

public class WavWriter {

    /**
     * Writes the value as four bytes, least significant first, since RIFF/WAV fields are
     * little-endian; for example 44100 becomes AC 44 00 00. A failed write throws to the caller.
     */
    static void writeInt(FileOutputStream output, int value) throws IOException {
        byte[] buffer = new byte[4];
        buffer[3] = (byte)(value >>> 24);
        buffer[2] = (byte)(value >>> 16);
        buffer[1] = (byte)(value >>> 8);
        buffer[0] = (byte)(value);
        output.write(buffer, 0, 4);
    }

    /**
     * Writes the low 16 bits, least significant first; higher bits of value are dropped.
     */
    static void writeShort(FileOutputStream output, int value) throws IOException {
        byte[] buffer = new byte[2];
        buffer[1] = (byte)(value >>> 8);
        buffer[0] = (byte)(value);
        output.write(buffer, 0, 2);
    }

    /** Writes a PCM WAV header for {@code length} bytes of audio data.
     * @param output the output stream that the WAV data will be written to
     * @param length the size of the data chunk in bytes
     * @param channelCount the number of channels (1 for mono, 2 for stereo)
     * @param rate the sample rate (e.g. 22050, 44100 etc.)
     * @param bytesPerSample the number of bytes per sample
     * @param bitsPerSample the number of bits per sample */
    public static void writeWavHeader(FileOutputStream output, int length, int channelCount, int rate, int bytesPerSample, int bitsPerSample) throws IOException {
        byte[] buffer = { 'R', 'I', 'F', 'F' };

        output.write(buffer, 0, 4);
        // The RIFF chunk size counts everything after this field: 4 bytes "WAVE", 24 for the fmt
        // chunk, and 8 for the data chunk header, so 36 plus length.
        writeInt(output, length + 36);
        buffer[0] = 'W'; buffer[1] = 'A'; buffer[2] = 'V'; buffer[3] = 'E';
        output.write(buffer, 0, 4);

        buffer[0] = 'f'; buffer[1] = 'm'; buffer[2] = 't'; buffer[3] = ' ';
        output.write(buffer, 0, 4);
        writeInt(output, 16); // Sub-chunk size, 16 for PCM
        writeShort(output, 1); // AudioFormat, 1 for PCM
        writeShort(output, channelCount); // Number of channels, 1 for mono, 2 for stereo
        writeInt(output, rate); // Sample rate
        // This equals SampleRate*Channels*Bits/8 only when bitsPerSample == bytesPerSample*8;
        // for example 44100 * 2 * 2 = 176400.
        writeInt(output, rate * channelCount * bytesPerSample); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
        writeShort(output, channelCount * bytesPerSample); // Block align, NumberOfChannels*BitsPerSample/8
        writeShort(output, bitsPerSample); // Bits per sample
        buffer[0] = 'd'; buffer[1] = 'a'; buffer[2] = 't'; buffer[3] = 'a';
        output.write(buffer, 0, 4);
        writeInt(output, length); // Sub-chunk size, NumberOfSamples*NumberOfChannels*BitsPerSample/8
    }
}
