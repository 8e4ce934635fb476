/*
 * Exposes ZIP and GZIP operations to a browser's scripting layer as a JavascriptInterface. Its
 * name is the application's resource prefix followed by "ZIP". Strings are deflated into hex text
 * and inflated back, while files are gzipped, gunzipped, zipped recursively, listed and extracted,
 * with entry metadata written as JSON by entry2json. The file operations check paths first, then
 * wrap their work in a SyncTask runnable that runs either with the browser attached or with none.
 * Failures go to mBrowser.exception and come back as false, null, an empty string or an empty or
 * partial JSON array instead of being thrown.
 */
package torsalor.core.storage;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;
import torsalor.core.browser.clazz.SyncTask;
import torsalor.core.utilities.Utilities;
import torsalor.security.TorsalorSecurity;

public class TorsalorZIP implements JavascriptInterface {
	
	public static final String INTERFACE_NAME = "ZIP";
	/**
	 * Deflater level shared by compress and zip; setLevel only stores values from 0 to 9 and
	 * otherwise falls back to the default.
	 */
	private int mCompressLevel = Deflater.DEFAULT_COMPRESSION;
	/**
	 * One mebibyte (1048576 bytes), used both for read buffers and for the buffered streams around
	 * files.
	 */
	public static final int BUFF_SIZE = 1048576;
	protected final Browser mBrowser;
	
	public TorsalorZIP(Browser browser) {
		mBrowser = browser;
	}
	
	/**
	 * A fresh instance bound to the other browser, unlike getInheritInterface, which hands back
	 * this object so errors keep going to the original browser and the compression level stays
	 * shared.
	 */
	public JavascriptInterface getNewInterface(Browser browser) {
		return new TorsalorZIP(browser);
	} 
	
	public JavascriptInterface getInheritInterface(Browser browser) {
		return this;
	}

	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + INTERFACE_NAME;
	}
	
	protected boolean isValidPath(String path) {
		return true;
	}
	
	// Entry names are read as ISO-8859-1; re-decode them with the given charset.
	private String zip2string(String name, String encoding) {
		if (name == null) name = "";
		else {
			try {
				// Encoding with ISO-8859-1 turns each char below 256 back into its original byte,
				// and those bytes are then decoded with the requested charset; an unknown or null
				// charset lands in the catch and leaves the name as read.
				name = new String(name.getBytes("8859_1"), encoding);
			} catch (Exception e) {}
		}
		return name;
	}
	
	// An entry name must not step out of the extraction folder through ".." segments.
	private static boolean isEntryNameWithinTarget(String name) {
		// The name is percent-decoded once before splitting on either slash kind and each segment
		// is decoded again, so "a/../b", "a/%2E%2E/b" and "a/%252E%252E/b" are all rejected, while
		// "a..b" passes because no segment is exactly "..".
		for (String part : Uri.decode(name).split("[/\\\\]")) {
			if (part.equals("..") || Uri.decode(part).equals("..")) return false;
		}
		return true;
	}
	
	/**
	 * Writes one file, or a whole directory tree through recursion, and returns false on the first
	 * failure or any exception; a directory adds no entry of its own, so an empty directory leaves
	 * nothing in the archive.
	 */
	public static boolean appendToZipArchive(File sourceFile, ZipOutputStream zipOutputStream, String serialPath) {
		boolean success = false;
		try {
			// With serialPath "docs" and file "a.txt" the entry is "docs" + separator + "a.txt";
			// an empty serialPath gives just "a.txt", which is how top-level files get bare names.
			String filePath = serialPath + (serialPath.trim().length() == 0 ? "" : File.separator) + sourceFile.getName();
			if (sourceFile.isDirectory()) {
				File[] files = sourceFile.listFiles();
				boolean loopSucceed = true; 
				for (File file : files) {
					// Recursion stops at the first failing child, and entries already written stay
					// in the stream.
					if (appendToZipArchive(file, zipOutputStream, filePath) == false) {
						loopSucceed = false;
						break;
					}
				}
				if (loopSucceed == false) return false;
			} else {
				byte[] buffer = new byte[BUFF_SIZE];
				int count;
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(sourceFile), BUFF_SIZE);
				try {
					zipOutputStream.putNextEntry(new ZipEntry(filePath));
					while ((count = bis.read(buffer)) != -1) {
						zipOutputStream.write(buffer, 0, count);
					}
				} finally {
					// The source stream is closed even when writing fails; in that case the
					// exception skips closeEntry and lands in the outer catch.
					bis.close();
				}
				zipOutputStream.flush();
				zipOutputStream.closeEntry();
			}
			success = true;
		} catch (Exception e) {}
		return success;
	}
	
	/**
	 * Stops at the first failing source, leaving the entries of earlier sources in the stream.
	 */
	public static boolean appendToZipArchive(File[] sourceFiles, ZipOutputStream zipOutputStream, String serialPath) {
		boolean success = true;
		for (int i = 0; i < sourceFiles.length; i++) {
			if (appendToZipArchive(sourceFiles[i], zipOutputStream, serialPath) == false) {
				success = false;
				break;
			}
		}
		return success;
	}
	
	public int getLevel() { return mCompressLevel; }
	/**
	 * Out-of-range values are not clamped: setLevel(12) or setLevel(-5) both store
	 * DEFAULT_COMPRESSION (-1).
	 */
	public void setLevel(int level) { mCompressLevel = level < Deflater.NO_COMPRESSION || level > Deflater.BEST_COMPRESSION ? Deflater.DEFAULT_COMPRESSION : level; }
	
	public String compress(String string) {
		String result = "";
		// Uses the platform default charset, as does unCompress when it rebuilds the string, so a
		// round trip depends on both sides having the same default.
		byte[] input = string.getBytes();
		Deflater compresser = new Deflater(mCompressLevel);
		compresser.setInput(input);
		compresser.finish();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		while (!compresser.finished()) output.write(buffer, 0, compresser.deflate(buffer));
		compresser.end();
		// Returned as hex text from TorsalorSecurity.bytes2hex so the binary result can pass
		// through the string interface.
		result = TorsalorSecurity.bytes2hex(output.toByteArray());
        return result;
	}
	
	public String unCompress(String string) {
		String result = "";
		// Expects the hex form that compress produces.
		byte[] input = TorsalorSecurity.hex2bytes(string);
		Inflater decompresser = new Inflater();
		decompresser.setInput(input);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1); 
		try {
			byte[] buffer = new byte[1024];
			while (!decompresser.finished()) {
				int count = decompresser.inflate(buffer);
				// Truncated or incomplete data: no further progress is possible.
				if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) break;
				outputStream.write(buffer, 0, count);
			}
			decompresser.end();
			byte[] output = outputStream.toByteArray();
			result = new String(output);
			outputStream.close();
		} catch (Exception e) {
			// Corrupt input, such as data raising DataFormatException in inflate, is reported and
			// yields an empty string.
			mBrowser.exception(getInterfaceName(), e);
			decompresser.end();
			try { outputStream.close(); } catch (IOException e2) {}
		}
		return result;
	}
	
	private String entry2json(ZipEntry entry, String encoding) {
		// JSON is built by concatenation: the name is escaped through Utilities.getJsonString,
		// while size, compressedSize and lastModification (milliseconds) can be -1 when the entry
		// does not record them.
		String ret = "{";
		try {
			ret += "\"name\":" + Utilities.getJsonString(zip2string(entry.getName(), encoding));
			ret += ",\"size\":" + entry.getSize();
			ret += ",\"compressedSize\":" + entry.getCompressedSize();
			ret += ",\"lastModification\":" + entry.getTime();
			ret += ",\"isDirectory\":" + entry.isDirectory();
		} catch (Exception e) {
			mBrowser.exception(getInterfaceName(), e);
			// On any failure the entry becomes "{}", so the surrounding array still parses.
			return "{}";
		}
		return ret + "}";
	}
	
	public String list(final String zipPath, final String encoding) {
		// A rejected path yields null, but a file that cannot be prepared or read yields "[]".
		if (!isValidPath(zipPath)) {
			mBrowser.exception(getInterfaceName(), "Invalid path.");
			return null;
		}
		final File zipFile = Utilities.prepareReadFile(zipPath);
		if (zipFile == null) {
			mBrowser.exception(getInterfaceName(), "Error on reading ZIP file: " + zipPath);
			return "[]";
		}
		try {
			ZipFile zf = new ZipFile(zipFile);
			Enumeration<?> e = zf.entries();
			String ret = "";
			while (e.hasMoreElements()) {
				// The comma goes only before the second and later entries, giving for example
				// "[{...},{...}]".
				if (!ret.equals("")) ret += ",";
				ZipEntry entry = (ZipEntry) e.nextElement();
				ret += entry2json(entry, encoding);
			}
			zf.close();
			return "[" + ret + "]";
		} catch (Exception e) {
			mBrowser.exception(getInterfaceName(), e);
			return "[]";
		}
	}
	
	public boolean gzip(final String fromFile, final String toGzip) {
		// Defaults to waiting for completion and closing the window when done.
		return gzip(fromFile, toGzip, true, true);
	}
	
	public boolean gzip(final String fromFile, final String toGzip, boolean waitUntilFinish, boolean closeWindowOnFinish) {
		if (!isValidPath(fromFile)) {
			mBrowser.exception(getInterfaceName(), "Invalid path.");
			return false;
		}
		if (!isValidPath(toGzip)) {
			mBrowser.exception(getInterfaceName(), "Invalid path.");
			return false;
		}
		SyncTask.BooleanRunnable r = new SyncTask.BooleanRunnable() {
			public boolean run() {
				// The whole source is loaded into memory before compressing, so the file size is
				// bounded by available memory.
				byte[] b = Utilities.getContent(fromFile);
				if (b == null) {
					mBrowser.exception(getInterfaceName(), "Error on reading source file.");
					return false;
				}
				File file = Utilities.prepareWriteFile(toGzip);
				if (file == null) {
					mBrowser.exception(getInterfaceName(), "Error on creating GZIP file.");
					return false;
				}
				try {
					GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file));
					try {
						out.write(b);
						out.flush();
						// finish writes the GZIP trailer, and the finally block closes the file
						// stream even when the write throws.
						out.finish();
					} finally {
						out.close();
					}
				} catch (Exception e) {
					mBrowser.exception(getInterfaceName(), e);
					return false;
				}
				return true;
			}
		};
		// In blocking mode SyncTask gets the browser and closeWindowOnFinish; otherwise it gets no
		// browser and false.
		if (waitUntilFinish) return new SyncTask().run(r, mBrowser, closeWindowOnFinish);
		else return new SyncTask().run(r, null, false);
	}
	
	public boolean unGzip(final String fromFile, final String toFile) {
		return unGzip(fromFile, toFile, true, true);
	}
	
	public boolean unGzip(final String fromFile, final String toFile, boolean waitUntilFinish, boolean closeWindowOnFinish) {
		if (!isValidPath(fromFile)) {
			mBrowser.exception(getInterfaceName(), "Invalid path.");
			return false;
		}
		if (!isValidPath(toFile)) {
			mBrowser.exception(getInterfaceName(), "Invalid path.");
			return false;
		}
		SyncTask.BooleanRunnable r = new SyncTask.BooleanRunnable() {
			public boolean run() {
				File file = Utilities.prepareReadFile(fromFile);
				if (file == null) {
					mBrowser.exception(getInterfaceName(), "Source file is not available.");
					return false;
				}
				File target = Utilities.prepareWriteFile(toFile);
				if (target == null) {
					mBrowser.exception(getInterfaceName(), "Error on creating target file.");
					return false;
				}
				try {
					GZIPInputStream gzin = new GZIPInputStream(new FileInputStream(file));
					OutputStream out = new FileOutputStream(target);
				    byte[] buf = new byte[BUFF_SIZE];
				    while (true) {
				        int len = gzin.read(buf);
				        // read returns -1 at the end of the stream, and any non-positive count
				        // ends the copy.
				        if (len <= 0) break;
				        out.write(buf, 0, len);
				    }
				    gzin.close(); out.close();
				} catch (Exception e) {
					mBrowser.exception(getInterfaceName(), e);
				    return false;
				}
				return true;
			}
		};
		if (waitUntilFinish) return new SyncTask().run(r, mBrowser, closeWindowOnFinish);
		else return new SyncTask().run(r, null, false);
	}
	
	public boolean zip(final String fromFiles, final String toZip) {
		return zip(fromFiles, toZip, true, true);
	}
	
	/**
	 * Only the target is checked here; each source is checked inside the runnable.
	 */
	public boolean zip(final String fromFiles, final String toZip, boolean waitUntilFinish, boolean closeWindowOnFinish) {
		if (!isValidPath(toZip)) {
			mBrowser.exception(getInterfaceName(), "Invalid path.");
			return false;
		}
		
		SyncTask.BooleanRunnable r = new SyncTask.BooleanRunnable() {
			public boolean run() {
				String[] sources = null;
				if (fromFiles.contains("|")) sources = fromFiles.split("\\|");
				else sources = new String[] {fromFiles};
				
				File[] files = new File[sources.length];
				for (int i = 0; i < sources.length; i++) {
					String source = sources[i];
					if (!isValidPath(source)) {
						mBrowser.exception(getInterfaceName(), "Invalid path.");
						return false;
					}
					if (!source.toLowerCase().startsWith("file://")) {
						mBrowser.exception(getInterfaceName(), "Invalid source file address: " + source);
						return false;
					}
					// Uri.getPath decodes percent escapes, so "%20" in the URI becomes a space in
					// the file path.
					File file = new File(Uri.parse(source).getPath());
					if (!file.exists() || !file.canRead()) {
						mBrowser.exception(getInterfaceName(), "Source file [" + source + "] is not available.");
						return false;
					}
					files[i] = file;
				}
				
				File file = Utilities.prepareWriteFile(toZip);
				if (file == null) {
					mBrowser.exception(getInterfaceName(), "Error on creating ZIP file.");
					return false;
				}
				
				try {
					ZipOutputStream stream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file), BUFF_SIZE));
					stream.setLevel(mCompressLevel);
					// Sources go in with an empty serialPath, so a folder "dir" contributes
					// entries of the form "dir" + separator + child name.
					boolean success = appendToZipArchive(files, stream, "");
					// The archive is finished and closed even when an append failed, and success
					// then carries the false result.
					stream.finish();
					stream.close();
					return success;
				} catch (Exception e) {
					mBrowser.exception(getInterfaceName(), e.getLocalizedMessage());
					return false;
				}
			}
		};
		
		if (waitUntilFinish) return new SyncTask().run(r, mBrowser, closeWindowOnFinish);
		else return new SyncTask().run(r, null, false);
	}
	
	public String unZip(final String zipfile, final String targetPath, final String encoding) {
		// Defaults to no name filter, waiting for completion and closing the window when done.
		return unZip(zipfile, targetPath, encoding, null, true, true);
	}
	
	public String unZip(final String zipfile, final String targetPath, final String encoding, final String fileNameContains,
										boolean waitUntilFinish, boolean closeWindowOnFinish) {
		if (!isValidPath(zipfile)) {
			mBrowser.exception(getInterfaceName(), "Invalid path.");
			return null;
		}
		if (!isValidPath(targetPath)) {
			mBrowser.exception(getInterfaceName(), "Invalid path.");
			return null;
		}
		
		SyncTask.StringRunnable r = new SyncTask.StringRunnable() {
			public String run() {
				File file = Utilities.prepareReadFile(zipfile);
				if (file == null) {
					mBrowser.exception(getInterfaceName(), "Error on reading ZIP file.");
					return "[]";
				}
				try {
					String ret = "";
					ZipFile zf = new ZipFile(file);
					for (Enumeration<?> e = zf.entries(); e.hasMoreElements();) {
						ZipEntry entry = (ZipEntry) e.nextElement();
						// The filter matches the raw entry name, before re-decoding with the
						// charset.
						if (fileNameContains != null && !entry.getName().contains(fileNameContains)) continue;
						// Directory entries are skipped; only file entries are written out.
						if (entry.isDirectory()) continue;
						String entryName = zip2string(entry.getName(), encoding);
						if (!isEntryNameWithinTarget(entryName)) {
							mBrowser.exception(getInterfaceName(), "Invalid entry name: " + entryName);
							// A rejected name stops extraction and returns the JSON for the files
							// already written, for example "[{...}]" after one file.
							return "[" + ret + "]";
						}
						// targetPath "out" and entry "a/b.txt" give "out" + separator + "a/b.txt".
						String entryFileName = targetPath + File.separator + entryName;
						File entryFile = Utilities.prepareWriteFile(entryFileName);
						if (entryFile == null) {
							mBrowser.exception(getInterfaceName(), "Error on creating target file: " + entryFileName);
							return "[" + ret + "]";
						}
						InputStream in = zf.getInputStream(entry);
						OutputStream out = new FileOutputStream(entryFile);
					    byte[] buffer = new byte[BUFF_SIZE];
				        while (true) {
				            int count = in.read(buffer);
				            if (count <= 0) break;
				            out.write(buffer, 0, count);
				        }
				        in.close(); out.close();
				        if (!ret.equals("")) ret += ",";
				        // The result lists only entries actually extracted, in archive order.
				        ret += entry2json(entry, encoding);
					}
				    zf.close();
				    return "[" + ret + "]";
				} catch (Exception e) {
					mBrowser.exception(getInterfaceName(), e);
				    // An exception returns "[]" even if some files were already written to the
				    // target.
				    return "[]";
				}
			}
		};
		
		if (waitUntilFinish) return new SyncTask().run(r, mBrowser, closeWindowOnFinish);
		else return new SyncTask().run(r, null, false);
	}
	
}
