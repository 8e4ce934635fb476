/*
 * Holds one frame of an action and the bitmap behind it. The bitmap is decoded the first time load
 * runs, and its memory is added to the owning actions' bitmapSize; destroy subtracts the same
 * amount. Both methods are synchronized, so loading during parse and drawing on the UI thread
 * never decode the same frame twice.
 */
package torsalor.cartoon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

import torsalor.core.transportation.PageSaver;
import torsalor.core.utilities.Utilities;
import torsalor.xml.XmlElement;

/**
 * One frame of an action: its image source, size and scroll report marks; the image is decoded
 * on load, scaled to the frame size, and recycled on destroy.
 */
public class Frame {

	public final String src;
	public final int frameWidth;
	public final int frameHeight;
	public final float[] reportScroll;
	public Bitmap bitmap = null;

	private final Action mAction;
	private boolean mFailed = false;

	public Frame(Action action, XmlElement xml) {
		mAction = action;
		String src = xml.attributes.get(TagName.ATTR_FRAME_SRC);
		// A src without a scheme is relative to the action's base folder.
		if (src != null && !src.contains("://") && action.baseDir != null) {
			src = action.baseDir + "/" + src.trim();
		}
		this.src = src;
		final String size = xml.attributes.get(TagName.ATTR_SIZE);
		// A size such as "64x48" splits into width 64 and height 48, with the action's size passed
		// to getInt as the default.
		if (size != null && size.contains("x")) {
			final String[] sizeArray = size.trim().toLowerCase().split("x");
			frameWidth = Utilities.getInt(sizeArray[0], action.actionWidth);
			frameHeight = Utilities.getInt(sizeArray[1], action.actionHeight);
		} else {
			frameWidth = action.actionWidth;
			frameHeight = action.actionHeight;
		}
		reportScroll = Utilities.getFloatArray(xml.attributes.get(TagName.ATTR_FRAME_REPORT_SCROLL), 0);
	}

	/**
	 * Decodes the image once; remote images are saved into a cache folder first.
	 */
	public synchronized void load() {
		// Once mFailed is set, the frame is never retried, so a bad image is logged only once.
		if (bitmap != null || mFailed || src == null) return;
		final Parser parser = mAction.actions.parser;
		try {
			String path = src;
			if (src.toLowerCase().startsWith("http://") || src.toLowerCase().startsWith("https://")) {
				final File cacheDir = new File(Environment.getExternalStorageDirectory(), "CartoonCache");
				cacheDir.mkdirs();
				// A remote image is first downloaded into CartoonCache on external storage, then
				// decoded from the returned path.
				path = PageSaver.download(parser.browser, "file://" + cacheDir.getAbsolutePath(), true, src);
			}
			final File file = Utilities.prepareReadFile(path);
			final Bitmap decoded = (file == null) ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
			if (decoded == null) {
				mFailed = true;
				parser.logListener.run(parser.context, parser.browser, 1, "Cartoon frame not loaded: " + src);
				return;
			}
			bitmap = Bitmap.createScaledBitmap(decoded, frameWidth, frameHeight, true);
			// createScaledBitmap can return its input when the size already matches, so the
			// decoded bitmap is recycled only when it is a different object.
			if (bitmap != decoded) decoded.recycle();
			// rowBytes times height is the pixel memory. For example, a 100x50 ARGB_8888 bitmap
			// gives 400 × 50 = 20000 bytes.
			mAction.actions.bitmapSize += bitmap.getRowBytes() * bitmap.getHeight();
		} catch (Throwable e) {
			mFailed = true;
			parser.logListener.run(parser.context, parser.browser, 1, "Cartoon frame error: " + src + " " + e);
		}
	}

	public synchronized void destroy() {
		if (bitmap != null) {
			mAction.actions.bitmapSize -= bitmap.getRowBytes() * bitmap.getHeight();
			bitmap.recycle();
			bitmap = null;
		}
	}

}
