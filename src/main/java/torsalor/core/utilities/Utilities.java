package torsalor.core.utilities;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

/**
 * Number parsing, JSON string and file helpers shared by the interfaces.
 */
public class Utilities {

	public static int getInt(String string, int defaultValue) {
		try {
			// trim lets " 12 " parse; null, blank or non-numeric text gives the default.
			return Integer.parseInt(string.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static float getFloat(String string, float defaultValue) {
		try {
			// Also accepts forms such as "1e3" and "NaN"; null or bad text gives the default.
			return Float.parseFloat(string.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Comma-separated numbers; null when the text is null or holds another count.
	 */
	public static float[] getFloatArray(String string, int count, float defaultValue) {
		// split drops trailing empty items, so "1,2," counts as 2.
		if (string == null || string.split(",").length != count) return null;
		return getFloatArray(string, defaultValue);
	}

	public static int[] getIntArray(String string, int count, int defaultValue) {
		if (string == null) return null;
		final String[] items = string.split(",");
		if (items.length != count) return null;
		final int[] values = new int[count];
		// An item that is not a number takes defaultValue instead of failing the whole array.
		for (int i = 0; i < count; i++) values[i] = getInt(items[i], defaultValue);
		return values;
	}

	/**
	 * Comma-separated numbers of any count; null when the text is null or blank.
	 */
	public static float[] getFloatArray(String string, float defaultValue) {
		if (string == null || string.trim().length() == 0) return null;
		final String[] items = string.split(",");
		final float[] values = new float[items.length];
		// A single number with no comma gives an array of one.
		for (int i = 0; i < items.length; i++) values[i] = getFloat(items[i], defaultValue);
		return values;
	}

	private static File getFile(String path) {
		if (path == null) return null;
		return path.startsWith("file://") ? new File(Uri.parse(path).getPath()) : new File(path);
	}

	/**
	 * The text as a JSON string literal, quotes and escapes included; '/' is left as it is.
	 */
	public static String getJsonString(String string) {
		return JSONObject.quote(string).replace("\\/", "/");
	}

	/**
	 * The file of a file:// url or a plain path when it is a readable file, else null.
	 */
	public static File prepareReadFile(String path) {
		final File file = getFile(path);
		return (file != null && file.isFile() && file.canRead()) ? file : null;
	}

	/**
	 * The file of a file:// url or a plain path with its parent folders made; null when they
	 * can't be or it is a folder.
	 */
	public static File prepareWriteFile(String path) {
		final File file = getFile(path);
		if (file == null || file.isDirectory()) return null;
		// Made absolute first so a bare name such as "a.txt" has a parent instead of null.
		final File parent = file.getAbsoluteFile().getParentFile();
		return (parent.isDirectory() || parent.mkdirs()) ? file : null;
	}

	public static byte[] getContent(String path) {
		final File file = prepareReadFile(path);
		if (file == null) return null;
		try {
			final FileInputStream in = new FileInputStream(file);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			// Read fully into memory; an I/O error gives null, the same as a missing file.
			for (int len; (len = in.read(buffer)) > 0;) out.write(buffer, 0, len);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

}
