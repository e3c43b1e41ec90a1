/*
 * Tests of File_encoder's audio helpers, each against fixed expected bytes: sample to byte
 * conversion, μ-law encoding, deflate compression, and a WAV file written by the inner SaveFile
 * class.
 */
package itri.org.recoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.Inflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The audio helpers of File_encoder. */
@RunWith(RobolectricTestRunner.class)
public class FileEncoderTest {

	File_encoder encoder = new File_encoder();

	@Test
	public void short2byteKeepsTheAskedByteOrder() {
		short[] samples = { 0x0102, -2 };
		// 0x0102 gives 02 01 in little-endian order, and -2 (0xFFFE) gives FE FF, which are -2 and
		// -1 as signed bytes. Big-endian order swaps each pair.
		assertArrayEquals(new byte[] { 2, 1, -2, -1 }, encoder.short2byte(samples, File_encoder.LITTLE_ENDIAN));
		assertArrayEquals(new byte[] { 1, 2, -1, -2 }, encoder.short2byte(samples, File_encoder.BIG_ENDIAN));
	}

	@Test
	public void pcm2UlawEncodesKnownSamples() {
		short[] samples = { 1000, -1000, 0, 32767, -32768 };
		// 1000 and -1000 encode to 0xCE and 0x4E, which differ only in the top bit, so the sign of
		// a sample is kept in that bit.
		assertArrayEquals(new byte[] { (byte) 0xCE, 0x4E, (byte) 0xFF, (byte) 0x80, 0x02 }, encoder.Pcm2Ulaw(samples, 5, (short) 16));
	}

	@Test
	public void compressDeflates() throws Exception {
		byte[] data = "語音問答語音問答語音問答".getBytes("UTF-8");
		Inflater inflater = new Inflater();
		// The compressed bytes have to inflate to exactly the original length and contents.
		inflater.setInput(File_encoder.compress(data));
		byte[] back = new byte[data.length];
		assertEquals(data.length, inflater.inflate(back));
		assertArrayEquals(data, back);
	}

	@Test
	public void saveFileWritesAWaveHeaderAndLittleEndianData() throws Exception {
		File wav = File.createTempFile("quiz", ".wav");
		// Three 16-bit samples make 6 data bytes after a 44-byte header, 50 bytes in all. The RIFF
		// size is 50 − 8 = 42. The format is mono 8000 Hz at 16 bits, so the byte rate is 8000 × 2
		// = 16000 and the block align is 2.
		encoder.new SaveFile().wav(new short[] { 1, -1, 0x1234 }, wav.getPath());
		ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		wav.delete();
		assertEquals(50, bytes.capacity());
		assertEquals("RIFF", new String(bytes.array(), 0, 4, "US-ASCII"));
		assertEquals(42, bytes.getInt(4));
		assertEquals("WAVEfmt ", new String(bytes.array(), 8, 8, "US-ASCII"));
		assertEquals(16, bytes.getInt(16));
		assertEquals(1, bytes.getShort(20));
		assertEquals(1, bytes.getShort(22));
		assertEquals(8000, bytes.getInt(24));
		assertEquals(16000, bytes.getInt(28));
		assertEquals(2, bytes.getShort(32));
		assertEquals(16, bytes.getShort(34));
		assertEquals("data", new String(bytes.array(), 36, 4, "US-ASCII"));
		assertEquals(6, bytes.getInt(40));
		assertEquals(1, bytes.getShort(44));
		assertEquals(-1, bytes.getShort(46));
		assertEquals(0x1234, bytes.getShort(48));
	}
}
