package torsalor.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import torsalor.activity.TorsalorActivity;
import torsalor.core.lang.TorsalorLanguage;

@RunWith(RobolectricTestRunner.class)
public class TorsalorZIPTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TorsalorZIP zip;
	private String dir;

	@Before
	public void setUp() throws Exception {
		final TorsalorActivity a = Robolectric.buildActivity(TorsalorActivity.class).setup().get();
		zip = (TorsalorZIP) shadowOf(a.browser).getJavascriptInterface("torsalorZIP");
		dir = "file://" + tmp.getRoot().getPath() + "/";
		write("a.txt", "alpha");
		write("b/c.txt", "gamma");
	}

	private File write(String name, String text) throws Exception {
		final File file = new File(tmp.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), "UTF-8");
	}

	private String zipWith(String entry) throws Exception {
		final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(tmp.getRoot(), "z.zip")));
		out.putNextEntry(new ZipEntry(entry));
		out.write("alpha".getBytes());
		out.close();
		return dir + "z.zip";
	}

	private String errors() {
		return ShadowLog.getLogsForTag("Torsalor").toString();
	}

	@Test
	public void compressRoundTripsShortText() {
		assertEquals("abc", zip.unCompress(zip.compress("abc")));
	}

	@Test
	public void zipsListsUnzipsAndGzipsFilesWithProgressDialog() throws Exception {
		assertTrue(zip.zip(dir + "a.txt|" + dir + "b", dir + "out.zip"));
		final String list = zip.list(dir + "out.zip", "UTF-8");
		assertTrue(list, list.contains("\"name\":\"a.txt\"") && list.contains("\"name\":\"b/c.txt\""));
		// Reads the process's open descriptors from /proc, so this needs Linux. No descriptor may
		// still point at out.zip once list has returned.
		for (File fd : new File("/proc/self/fd").listFiles()) assertFalse(fd.getCanonicalPath().endsWith("/out.zip"));
		final String odd = "q\"b\\s.txt";
		// The entry name holds a quote and a backslash; only a correct JSON escape lets JSONArray
		// return it unchanged.
		assertEquals(odd, new JSONArray(zip.list(zipWith(odd), "UTF-8")).getJSONObject(0).getString("name"));
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// Earlier calls created a dialog, but it is not showing after them. The filtered unZip
		// below leaves this same dialog showing with the ongoing message.
		assertFalse(dialog.isShowing());

		final String all = zip.unZip(dir + "out.zip", dir + "all", "UTF-8");
		assertTrue(all, all.contains("a.txt") && all.contains("b/c.txt"));
		assertEquals("alpha", read("all/a.txt"));
		assertEquals("gamma", read("all/b/c.txt"));

		final String some = zip.unZip(dir + "out.zip", dir + "some", "UTF-8", "c.txt", true, false);
		assertFalse(some, some.contains("a.txt"));
		assertEquals("gamma", read("some/b/c.txt"));
		assertFalse(new File(tmp.getRoot(), "some/a.txt").exists());
		assertTrue(dialog.isShowing());
		assertEquals(TorsalorLanguage.PROGRESS_ONGOING, shadowOf((android.app.ProgressDialog) dialog).getMessage());

		assertTrue(zip.gzip(dir + "a.txt", dir + "a.gz"));
		assertTrue(zip.unGzip(dir + "a.gz", dir + "a2.txt"));
		assertEquals("alpha", read("a2.txt"));
	}

	@Test
	public void backgroundModeReturnsAtOnceWithoutDialog() throws Exception {
		assertEquals("", zip.unZip(zipWith("a.txt"), dir + "bg", "UTF-8", null, false, true));
		// While the work is still running, gzip of a missing source reports true; the failure
		// shows only in the log.
		assertTrue(zip.gzip(dir + "missing", dir + "m.gz", false, true));
		final File file = new File(tmp.getRoot(), "bg/a.txt");
		// Polls every 50 ms for up to 5 s, until the extracted file holds all 5 bytes and the gzip
		// error is logged, then lets the assertions report whatever state was reached.
		for (int i = 0; i < 100 && !(file.length() == 5 && errors().contains("reading source")); i++) Thread.sleep(50);
		assertEquals("alpha", read("bg/a.txt"));
		assertTrue(errors(), errors().contains("Error on reading source file."));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void missingSourcesAndEscapingEntriesAreRefusedAndReported() throws Exception {
		assertFalse(zip.zip(dir + "missing|" + dir + "a.txt", dir + "x.zip"));
		assertEquals("[]", zip.list(dir + "missing.zip", "UTF-8"));
		assertEquals("[]", zip.list(dir + "a.txt", "UTF-8"));
		assertEquals("[]", zip.unZip(dir + "missing.zip", dir + "t", "UTF-8"));
		assertFalse(zip.gzip(dir + "missing", dir + "x.gz"));
		assertFalse(zip.unGzip(dir + "a.txt", dir + "x.txt"));
		assertTrue(errors(), errors().contains("missing] is not available"));

		new File(tmp.getRoot(), "t").mkdir();
		// The folder t exists beforehand, so only the entry name can cause refusal. Both the plain
		// and the percent-encoded parent path must yield "[]", leave no evil.txt in the folder
		// above t, and log the rejected name.
		for (String name : new String[] {"../evil.txt", "..%2fevil.txt"}) {
			assertEquals("[]", zip.unZip(zipWith(name), dir + "t", "UTF-8"));
			assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
			assertTrue(errors(), errors().contains("Invalid entry name: " + name));
		}
	}

}
