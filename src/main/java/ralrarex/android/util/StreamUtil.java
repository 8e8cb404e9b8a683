/*
 * Reads and writes big-endian ints, shorts, bytes, booleans, floats, length-prefixed byte arrays
 * and UTF-8 strings on plain streams. Every reader pulls bytes through next, so a stream that ends
 * early throws EOFException instead of mixing -1 into the value. A value written with a writeX
 * method comes back from the matching readX method when the calls run in the same order.
 */
package ralrarex.android.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** セーブデータの読み書き（ビッグエンディアン）。 */
public final class StreamUtil {

	private StreamUtil() {
	}

	private static int next(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	public static int readInt(InputStream in) throws IOException {
		// Java evaluates the operands left to right, so the first byte read becomes the top 8
		// bits: bytes 0x01 0x02 0x03 0x04 give 0x01020304.
		return (next(in) << 24) | (next(in) << 16) | (next(in) << 8) | next(in);
	}

	public static short readShort(InputStream in) throws IOException {
		// The cast keeps the sign of the 16-bit value, so bytes 0xFF 0xFE give -2.
		return (short) ((next(in) << 8) | next(in));
	}

	public static byte readByte(InputStream in) throws IOException {
		return (byte) next(in);
	}

	public static boolean readBoolean(InputStream in) throws IOException {
		return next(in) != 0;
	}

	public static float readFloat(InputStream in) throws IOException {
		return Float.intBitsToFloat(readInt(in));
	}

	/** 長さ（int）に続く UTF-8 の文字列。 */
	public static String readString(InputStream in) throws IOException {
		return new String(readBytes(in, true), "UTF-8");
	}

	/** withLength が true なら長さ（int）に続くバイト列、false なら残りすべて。 */
	public static byte[] readBytes(InputStream in, boolean withLength) throws IOException {
		if (!withLength) {
			return IoUtil.readAll(in);
		}
		// The int prefix gives the byte count, not a character count.
		byte[] data = new byte[readInt(in)];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) next(in);
		}
		return data;
	}

	public static void writeInt(OutputStream out, int v) throws IOException {
		// OutputStream.write keeps only the low 8 bits of its argument, so each shift sends one
		// byte, highest first.
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	public static void writeShort(OutputStream out, int v) throws IOException {
		out.write(v >>> 8);
		out.write(v);
	}

	public static void writeByte(OutputStream out, int v) throws IOException {
		out.write(v);
	}

	public static void writeBoolean(OutputStream out, boolean v) throws IOException {
		out.write(v ? 1 : 0);
	}

	public static void writeFloat(OutputStream out, float v) throws IOException {
		writeInt(out, Float.floatToIntBits(v));
	}

	public static void writeString(OutputStream out, String s) throws IOException {
		writeBytes(out, s.getBytes("UTF-8"), true);
	}

	public static void writeBytes(OutputStream out, byte[] data, boolean withLength) throws IOException {
		if (withLength) {
			writeInt(out, data.length);
		}
		out.write(data);
	}
}
