package torsalor.core.transportation;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import torsalor.core.browser.Browser;

/**
 * Saves remote files into a local cache folder.
 */
public class PageSaver {

	/**
	 * Saves the url into the folder under a name that keeps its file name; with cacheable and the
	 * file present, nothing is downloaded. Returns the file:// url, null on failure.
	 */
	public static String download(Browser browser, String cacheDirUrl, boolean cacheable, String url) {
		final String name = Uri.parse(url).getLastPathSegment();
		// The url's hash in hex prefixes the name, so two "a.png" from different urls get separate
		// files.
		final File file = new File(Uri.parse(cacheDirUrl).getPath(), Integer.toHexString(url.hashCode()) + "_" + name);
		// A partly written file is deleted on failure, so a file found here is taken as complete.
		if (cacheable && file.isFile()) return "file://" + file.getAbsolutePath();
		try {
			final InputStream in = new URL(url).openStream();
			final OutputStream out = new FileOutputStream(file);
			final byte[] buffer = new byte[4096];
			for (int len; (len = in.read(buffer)) > 0;) out.write(buffer, 0, len);
			in.close();
			out.close();
			return "file://" + file.getAbsolutePath();
		} catch (Exception e) {
			file.delete();
			browser.logListeners.run(browser.getContext(), browser, 1, "PageSaver: " + e);
			return null;
		}
	}

}
