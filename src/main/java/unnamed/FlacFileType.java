/*
 * Turns a FLAC file into a temporary WAV file when it is loaded and reports placeholder frame data
 * for it. writeWav reads every metadata block with FlacDecoder, writes a 44-byte WAV header, then
 * writes decoded samples interleaved per channel in little-endian order. patchWavHeader then
 * rewrites the size fields from the real file length. The frame count comes from the media
 * duration in 20 ms steps, and every gain is 1. The static output and streamInfo are shared
 * between writeWav and the little-endian helpers, so those helpers work only after writeWav has
 * set output.
 */
package unnamed;

import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class FlacFileType extends AudioExtensions
{
	private int fileSize;

	private int averages[];
	private int peaks[];
	private int offsets[];

	private int pointCount;

	private int sampleRate;
	private int channels;

	@Override
	public int getFrameCount()
	{
		return this.pointCount;
	}

	@Override
	public int getSamplesPerFrame()
	{
		// One frame is 20 ms of audio, so at 44100 Hz this gives 44100 / 50 = 882 samples.
		return this.sampleRate / 50;
	}

	@Override
	public int[] getFrameGains()
	{
		return this.peaks;
	}

	@Override
	public int getAvgBitrateKbps()
	{
		// Assumes 16-bit PCM, so 44100 Hz stereo gives 44100 * 2 * 2 / 1024 = 172.
		return sampleRate * channels * 2 / 1024;
	}

	@Override
	public int getSampleRate()
	{
		return sampleRate;
	}

	@Override
	public void writeFile(File outputFile, int startFrame, int numFrames)
	{
	}

	@Override
	public void writeSegments(File outputFile, int startFrame1, int numFrames1, int startFrame2, int numFrames2)
	{
	}

	@Override
	public void writeRepeatedSegments(File outputFile, int startFrame1, int numFrames1, int startFrame2, int numFrames2)
	{
	}

	@Override
	public void load(File file) throws IOException
	{
		super.load(file);

		new File(AdUtils.tempWavPath).delete();
		new File(Environment.getExternalStorageDirectory().toString() + "/ReRingtoneEditor").mkdirs();

		// Files under 128 bytes are rejected before any decoding starts.
		fileSize = (int) sourceFile.length();
		if (fileSize < 128)
		{
			throw new IOException("File too small to parse");
		}
		// Set before writeWav because its decode loop runs only while this flag stays true.
		AdUtils.decoding = true;

		writeWav(sourceFile);

		// Reached only if writeWav returns normally, because any failure comes back as an
		// IOException.
		AdUtils.convertedToTemp = true;
	}

	@Override
	public void reset()
	{
		this.peaks = null;
		this.averages = null;
		this.offsets = null;
	}

	private static FlacStreamInfo streamInfo = null;
	private static int[][] sampleBuffer = null;
	private static DataOutputStream output;


	private int readDuration(String filePath)
	{
		MediaMetadataRetriever retriever;
		int milliseconds = 0;

		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				retriever = new MediaMetadataRetriever();
				FileInputStream in = new FileInputStream(new File(filePath));
				try
				{
					retriever.setDataSource(in.getFD());
					// The duration is in milliseconds. On API levels below the check, or on any
					// exception, the method returns 0.
					milliseconds = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
				}
				finally
				{
					in.close();
					retriever.release();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return milliseconds;
	}

	private void writeWav(File file) throws IOException
	{
		streamInfo = null;
		sampleBuffer = null;
		output = null;
		FlacDecoder dec = null;
		try
		{
			dec = new FlacDecoder(file);
			// Reads every metadata block so the decoder fills streamInfo and is placed at the
			// first audio frame.
			while (dec.readMetadataBlock() != null)
			{

			}
			streamInfo = dec.streamInfo;

			if ((streamInfo.bitsPerSample % 8) != 0)
			{
				throw new UnsupportedOperationException("Only whole-byte sample depth supported");
			}
			int sampleDepth = streamInfo.bitsPerSample / 8;

			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(AdUtils.tempWavPath))));
			FlacFileType.output = out;
			// Sizes written here are rewritten by patchWavHeader once decoding is done
			int dataLen = (int) streamInfo.totalSamples;
			// The clamp keeps dataLen - 44 from going negative.
			if (dataLen < 44)
				dataLen = 44;
			// Write RIFF header
			out.writeInt(0x52494646);
			// The chunk tags are written with plain writeInt because they are byte sequences,
			// while sizes and counts go through the little-endian helpers.
			writeIntLE(dataLen - 8);
			out.writeInt(0x57415645);
			out.writeInt(0x666D7420);

			// Write format chunk
			writeIntLE(16);
			writeShortLE(1);  // Compression code: Uncompressed PCM
			writeShortLE(streamInfo.channels);
			writeIntLE(streamInfo.sampleRate);
			// 24-bit input is written as 16-bit PCM, so the byte rate, block align and sample size
			// follow 2 bytes per sample.
			if (sampleDepth == 3)
			{  // Special case for 24-bit
				writeIntLE(streamInfo.sampleRate * streamInfo.channels * 2);  // Byte rate
				writeShortLE(streamInfo.channels * 2);  // Block align
				writeShortLE(16);  // Sample size
			}
			else
			{
				writeIntLE(streamInfo.sampleRate * streamInfo.channels * sampleDepth);  // Byte rate
				writeShortLE(streamInfo.channels * sampleDepth);  // Block align
				writeShortLE(streamInfo.bitsPerSample);  // Sample size
			}

			// Write data chunk
			out.writeInt(0x64617461);
			writeIntLE(dataLen - 44);

			// Decode frames and write data
			final int[][] input = new int[streamInfo.channels][streamInfo.blockSize];
			int samplesRead = 0;
			// Decoding stops early once AdUtils.decoding is false.
			while (AdUtils.decoding)
			{
				int blockSize = dec.readSamples(input, 0);
				if (blockSize == 0)
				{
					break;
				}
				samplesRead += blockSize;
				// For example, 4096 samples read out of 1,000,000 total reports 0.004.
				double loadingProgress = (double) samplesRead /
						streamInfo.totalSamples;
				if (progressListener != null)
				{
					progressListener.reportProgress(loadingProgress);
				}
				for (int i = 0; i < blockSize; i++)
				{
					for (int ch = 0; ch < input.length; ch++)
					{
						int val = input[ch][i];
						if (sampleDepth == 1)
						{
							// Moves signed 8-bit samples into the unsigned 0..255 range that 8-bit
							// WAV uses, and write keeps only the low byte.
							val += 128;
							out.write(val);
						}
						else if (sampleDepth == 3)
						{
							// Drops the lowest 8 bits. For example, 0x123456 becomes 0x1234 and is
							// written as the bytes 0x34 and then 0x12.
							val = val / 256;
							for (int j = 0; j < 2; j++)
							{
								out.write(val >>> (j * 8));
							}
						}
						else
						{
							// Writes the low byte first, which gives little-endian samples.
							for (int j = 0; j < sampleDepth; j++)
							{
								out.write(val >>> (j * 8));
							}
						}
					}
				}
			}
			out.close();

			patchWavHeader(file); // rewrite the header sizes from the actual file length

			if (!Arrays.equals(streamInfo.md5Signature, new byte[16]))
				;
			else
				System.err.println("Warning: MD5 hash field was blank");

			this.sampleRate = streamInfo.sampleRate;
			this.channels = streamInfo.channels;

			// For example, a 3000 ms track gives 150 points. A duration of 0 leaves all three
			// arrays empty.
			this.pointCount = readDuration(this.sourceFile.getPath()) / 20;	// 20 ms interval between points

			this.offsets = new int[this.pointCount];
			this.averages = new int[this.pointCount];
			this.peaks = new int[this.pointCount];

			for(int i=0; i<offsets.length; i++){
				averages[i] = 1;
				peaks[i] = 1;
			}
		}
		catch (Exception e)
		{
			// A failure reaches load, so AdUtils.convertedToTemp stays clear and the file counts as unreadable.
			e.printStackTrace();
			// Wrapping the error lets callers catch only IOException.
			throw new IOException(e);
		}
		finally
		{
			if (output != null)
				output.close();
			if (dec != null)
				dec.close();
		}
	}

	private static void writeShortLE(int val) throws IOException
	{
		// For example, val = 1 reverses to 0x01000000, which shifts down to 0x0100. writeShort
		// then writes the bytes 0x01 and 0x00, the little-endian order.
		val = Integer.reverseBytes(val) >>> 16;
		output.writeShort(val);
	}

	private static void writeIntLE(int val) throws IOException
	{
		val = Integer.reverseBytes(val);
		output.writeInt(val);
	}

	/**
	 * Writes the same 44-byte layout as writeWav at offset 0. It uses the final file length for
	 * the RIFF size and the data size, and ignores any exception.
	 */
	private void patchWavHeader(File file)
	{
		try
		{
			int sampleDepth = streamInfo.bitsPerSample / 8;
			RandomAccessFile f = new RandomAccessFile(new File(AdUtils.tempWavPath), "rw");
			f.seek(0);
			// The whole file length includes the 44 header bytes, so dataLen - 44 is the PCM byte
			// count.
			int dataLen = (int) new File(AdUtils.tempWavPath).length();
			if (dataLen < 44)
				dataLen = 44;
			f.writeInt(0x52494646);
			f.writeInt(Integer.reverseBytes(dataLen - 8));
			f.writeInt(0x57415645);
			f.writeInt(0x666D7420);
			f.writeInt(Integer.reverseBytes(16));
			f.writeShort(Integer.reverseBytes(1) >>> 16);
			f.writeShort(Integer.reverseBytes(streamInfo.channels) >>> 16);
			f.writeInt(Integer.reverseBytes(streamInfo.sampleRate));
			if (sampleDepth == 3)
			{  // Special case for 24-bit
				f.writeInt(Integer.reverseBytes(streamInfo.sampleRate * streamInfo.channels * 2));  // Byte rate
				f.writeShort(Integer.reverseBytes(streamInfo.channels * 2) >>> 16);  // Block align
				f.writeShort(Integer.reverseBytes(16) >>> 16);  // Sample size
			}
			else
			{
				f.writeInt(Integer.reverseBytes(streamInfo.sampleRate * streamInfo.channels * sampleDepth));  // Byte rate
				f.writeShort(Integer.reverseBytes(streamInfo.channels * sampleDepth) >>> 16);  // Block align
				f.writeShort(Integer.reverseBytes(streamInfo.bitsPerSample) >>> 16);  // Sample size
			}
			f.writeInt(0x64617461);
			f.writeInt(Integer.reverseBytes(dataLen - 44));
			f.close();
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public String getFormatName()
	{
		return "FLAC";
	}

	/**
	 * Registers "flac" as the extension handled by FlacFileType instances.
	 */
	static class FlacFactory implements AudioFileTypeFactory
	{
		@Override
		public AudioExtensions create()
		{
			return new FlacFileType();
		}

		@Override
		public String[] getExtensions()
		{
			return new String[]{"flac"};
		}
	}

	public static AudioFileTypeFactory createFactory()
	{
		return new FlacFactory();
	}
}
