package torsalor.cartoon.gif;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads every frame of a GIF (87a or 89a) into whole-screen ARGB bitmaps: LZW image data, global
 * and local colour tables, interlacing, the graphic control extension's delay, transparent index
 * and disposal method (0/1 keep, 2 restore to background, read as transparent, 3 restore to the
 * screen before the frame).
 */
public class GifDecoder {

	/**
	 * mFrames and mDelays are parallel: the same index is the same frame.
	 */
	private final ArrayList<Bitmap> mFrames = new ArrayList<Bitmap>();
	private final ArrayList<Integer> mDelays = new ArrayList<Integer>();

	/**
	 * Throws an IOException when the stream is not a GIF it can read.
	 */
	public void read(InputStream is) throws IOException {
		try {
			readFrames(new DataInputStream(new BufferedInputStream(is)));
		} catch (EOFException e) {
			// Only a short stream is turned into this message; other IOExceptions pass through as
			// they are.
			throw new IOException("The GIF ends early.");
		}
	}

	private void readFrames(DataInputStream in) throws IOException {
		final byte[] signature = new byte[6];
		in.readFully(signature);
		final String version = new String(signature, "US-ASCII");
		if (!version.equals("GIF87a") && !version.equals("GIF89a")) throw new IOException("Not a GIF.");
		// The logical screen size; every frame bitmap has this size.
		final int width = readShort(in);
		final int height = readShort(in);
		final int screenFlags = in.readUnsignedByte();
		in.skipBytes(2); // Background colour index and pixel aspect ratio.
		// Flag bit 0x80 marks a global colour table.
		final int[] globalColors = (screenFlags & 0x80) != 0 ? readColors(in, screenFlags) : null;

		// The composited screen: each frame is a full snapshot of it, not just the changed area.
		int[] screen = new int[width * height];
		int delay = 0, disposal = 0, transparent = -1;
		while (true) {
			final int block = in.readUnsignedByte();
			if (block == 0x3B) break; // Trailer.
			if (block == 0x21) {
				// An extension: only the graphic control extension is read, the rest is skipped.
				if (in.readUnsignedByte() == 0xF9) {
					in.readUnsignedByte(); // Block size, 4.
					final int flags = in.readUnsignedByte();
					// Stored in hundredths of a second, so 5 becomes 50 ms.
					delay = readShort(in) * 10;
					final int index = in.readUnsignedByte();
					// Bits 2 to 4 of the flags.
					disposal = (flags >> 2) & 7;
					transparent = (flags & 1) != 0 ? index : -1;
				}
				// Skips the rest of any extension up to its terminator, including the graphic
				// control extension's terminator.
				readBlocks(in);
			} else if (block == 0x2C) {
				final int left = readShort(in), top = readShort(in), w = readShort(in), h = readShort(in);
				final int flags = in.readUnsignedByte();
				// A local table applies only to this image.
				final int[] colors = (flags & 0x80) != 0 ? readColors(in, flags) : globalColors;
				if (colors == null) throw new IOException("No colour table.");
				final int[] pixels = readImage(in, w * h);
				// Copied before drawing, so disposal 3 goes back to the screen as it was before
				// this frame.
				final int[] previous = (disposal == 3) ? screen.clone() : null;
				final int[] rows = getRowOrder(h, (flags & 0x40) != 0);
				for (int i = 0; i < h; i++) {
					final int y = top + rows[i];
					// Image parts outside the logical screen are dropped.
					if (y >= height) continue;
					for (int x = left; x < left + w && x < width; x++) {
						final int index = pixels[i * w + x - left];
						// Transparent and undecoded (-1) pixels, and indexes past the table, leave
						// the screen pixel as it was.
						if (index >= 0 && index != transparent && index < colors.length) screen[y * width + x] = colors[index];
					}
				}
				// createBitmap copies the pixels, so later changes to screen leave this frame
				// unchanged.
				mFrames.add(Bitmap.createBitmap(screen, width, height, Bitmap.Config.ARGB_8888));
				// A delay of 0 is read as 100 ms.
				mDelays.add(delay > 0 ? delay : 100);
				if (disposal == 2) {
					// Disposal 2 clears the area to fully transparent, not to the background
					// colour.
					for (int y = top; y < top + h && y < height; y++) {
						for (int x = left; x < left + w && x < width; x++) screen[y * width + x] = 0;
					}
				} else if (disposal == 3) {
					screen = previous;
				}
				// Control extension values apply only to the next image.
				delay = 0;
				disposal = 0;
				transparent = -1;
			} else {
				throw new IOException("Unknown GIF block " + block + ".");
			}
		}
		// A readable GIF always has at least one frame.
		if (mFrames.isEmpty()) throw new IOException("No frames in GIF.");
	}

	public int getFrameCount() {
		return mFrames.size();
	}

	public Bitmap getFrame(int index) {
		return mFrames.get(index);
	}

	/**
	 * The frame's delay in ms; a frame without one reads as 100 ms.
	 */
	public int getDelay(int index) {
		return mDelays.get(index);
	}

	public void destroy() {
		for (Bitmap frame : mFrames) frame.recycle();
		mFrames.clear();
		mDelays.clear();
	}

	private static int readShort(DataInputStream in) throws IOException {
		// GIF numbers are little-endian: bytes 0x40 0x01 give 320.
		return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
	}

	/**
	 * Reads the colour table whose size the low 3 bits of flags give, as opaque ARGB colours.
	 */
	private static int[] readColors(DataInputStream in, int flags) throws IOException {
		// 2 << n entries: low bits 7 give 256 colours, 0 gives 2.
		final int[] colors = new int[2 << (flags & 7)];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = 0xFF000000 | (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
		}
		return colors;
	}

	/**
	 * Reads data sub-blocks up to the empty one that ends them.
	 */
	private static byte[] readBlocks(DataInputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[255];
		// A length byte of 0 ends the sub-blocks; each one holds at most 255 bytes.
		for (int size; (size = in.readUnsignedByte()) > 0;) {
			in.readFully(buffer, 0, size);
			out.write(buffer, 0, size);
		}
		return out.toByteArray();
	}

	/**
	 * Image rows in the order they are stored: interlaced images store every 8th row from 0, every
	 * 8th from 4, every 4th from 2, then every 2nd from 1.
	 */
	private static int[] getRowOrder(int h, boolean interlaced) {
		final int[] rows = new int[h];
		if (!interlaced) {
			for (int i = 0; i < h; i++) rows[i] = i;
			return rows;
		}
		// For h = 10 the stored order is 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
		final int[] starts = {0, 4, 2, 1}, steps = {8, 8, 4, 2};
		int n = 0;
		for (int pass = 0; pass < 4; pass++) {
			for (int row = starts[pass]; row < h; row += steps[pass]) rows[n++] = row;
		}
		return rows;
	}

	/**
	 * Decodes the LZW image data into count colour indexes; pixels the data does not reach are -1.
	 */
	private static int[] readImage(DataInputStream in, int count) throws IOException {
		final int minCodeSize = in.readUnsignedByte();
		// Keeps the first codes and the clear code inside the 4096-entry table.
		if (minCodeSize < 1 || minCodeSize > 11) throw new IOException("Bad LZW code size.");
		final byte[] data = readBlocks(in);
		final int[] pixels = new int[count];
		Arrays.fill(pixels, -1);

		// Each table entry is the string of its prefix entry plus one suffix byte.
		final int[] prefix = new int[4096], length = new int[4096];
		final byte[] suffix = new byte[4096], first = new byte[4096];
		// With minCodeSize 8: clear is 256, end is 257, the first new entry is 258, and codes
		// start at 9 bits.
		final int clear = 1 << minCodeSize, end = clear + 1;
		for (int i = 0; i < clear; i++) {
			prefix[i] = -1;
			suffix[i] = first[i] = (byte) i;
			length[i] = 1;
		}
		int codeSize = minCodeSize + 1, next = end + 1, old = -1;
		int bits = 0, bitCount = 0, position = 0, n = 0;
		while (n < count) {
			while (bitCount < codeSize) {
				// When the data runs out, the remaining pixels stay -1.
				if (position >= data.length) return pixels;
				// Codes are packed least significant bit first.
				bits |= (data[position++] & 0xFF) << bitCount;
				bitCount += 8;
			}
			final int code = bits & ((1 << codeSize) - 1);
			bits >>>= codeSize;
			bitCount -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				next = end + 1;
				old = -1;
				continue;
			}
			if (code == end) break;
			// A code past the next free entry is invalid, and the next entry itself only makes
			// sense after a previous code.
			if (code > next || (code == next && old == -1)) throw new IOException("Bad LZW code.");
			// Once the table holds 4096 entries it stops growing and codes stay 12 bits until a
			// clear.
			if (old != -1 && next < 4096) {
				// The new entry is the previous string plus the first byte of this one; a code
				// not yet in the table is that very entry, so its first byte is the previous one's.
				prefix[next] = old;
				suffix[next] = first[code == next ? old : code];
				first[next] = first[old];
				length[next] = length[old] + 1;
				next++;
				// The width grows when the next entry needs it: at entry 512 with 9 bits, codes
				// become 10 bits.
				if (next == (1 << codeSize) && codeSize < 12) codeSize++;
			}
			// Walks the prefix chain backwards, writing from the string's end; positions past
			// count are dropped.
			for (int k = code, p = n + length[code] - 1; p >= n; k = prefix[k], p--) {
				if (p < count) pixels[p] = suffix[k] & 0xFF;
			}
			n += length[code];
			old = code;
		}
		return pixels;
	}

}
