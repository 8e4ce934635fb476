/*
 * Tests the GIF dialog page interface and its decoder with GIF files built byte by byte in memory.
 * gif, frame and image assemble a file with a four-color palette and a graphic control block per
 * frame; url writes it to a temporary file, and a local HTTP server serves one for download.
 * Dialogs decode on a worker thread, so await and until poll the dialog's view through a recording
 * canvas while advancing the main looper, and drawn keeps the target rectangle and a draw count in
 * shared fields. Other tests cover clicks, dismissal, page callbacks, frame composition in the
 * decoder, and errors shown as alerts or toasts.
 */
package torsalor.cartoon.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import torsalor.activity.TorsalorActivity;

@RunWith(RobolectricTestRunner.class)
public class TorsalorGifDialogTest {

	/**
	 * Opaque ARGB values of the palette entries in palette order 0 to 3, compared against decoded
	 * pixels.
	 */
	private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;

	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private TorsalorActivity a;
	private TorsalorGifDialog gd;
	/**
	 * Shared with drawn: the destination rectangle of the latest draw and the count of drawBitmap
	 * calls since draws was last reset.
	 */
	private final Rect target = new Rect();
	private int draws;

	@Before
	public void start() {
		// External storage is marked mounted so the GifCache folder under it can be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a = Robolectric.buildActivity(TorsalorActivity.class).setup().get();
		gd = (TorsalorGifDialog) shadowOf(a.browser).getJavascriptInterface("torsalorGifDialog");
	}

	@Test
	public void showPlaysLocalGifFramesWithFactoredDelays() throws Exception {
		// Two frames: a 4 x 2 all-red frame of 10 (100 ms) and a green 1 x 1 patch at (2, 1) of 30
		// (300 ms). Factor 2 doubles these to 200 and 600 ms.
		gd.show("a", url(gif(4, 2, frame(10, 0, -1, 0, 0, 4, 2, 0, 0, 0, 0, 0, 0, 0, 0), frame(30, 0, -1, 2, 1, 1, 1, 1))), "icon_scale:center_inside", "factor:2");
		final View v = last().mView;
		final Bitmap first = await(v, RED);
		assertEquals(4, first.getWidth());
		// center_inside fits the 2:1 frame to the view's width and keeps its ratio, so the target
		// is twice as wide as it is high.
		assertEquals(v.getWidth(), target.width());
		assertEquals(target.width(), 2 * target.height());
		assertTrue(until(v, GREEN) <= 200);
		// The patch frame is drawn over the first frame, so outside (2, 1) the pixel stays red.
		assertEquals(RED, drawn(v).getPixel(3, 1));
		// Green lasts 600 ms before the red frame returns, and red then lasts 200 ms.
		assertEquals(600, until(v, RED));
		assertEquals(200, until(v, GREEN));
	}

	@Test
	public void showDownloadsRemoteGifIntoCacheOnceUnlessNocache() throws Exception {
		final byte[] bytes = gif(1, 1, frame(5, 0, -1, 0, 0, 1, 1, 2));
		final AtomicInteger hits = new AtomicInteger();
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				hits.incrementAndGet();
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		server.start();
		final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/anim.gif";
		try {
			gd.show("r1", url, "", "");
			await(last().mView, BLUE);
			gd.show("r2", url, "", "");
			await(last().mView, BLUE);
			// The second show of the same URL reads the cached file, so the server sees one
			// request; nocache downloads again.
			assertEquals(1, hits.get());
			gd.show("r3", url, "mode:nocache", "");
			await(last().mView, BLUE);
			assertEquals(2, hits.get());
		} finally {
			server.stop(0);
		}
		final String[] cached = new File(Environment.getExternalStorageDirectory(), "GifCache").list();
		// Exactly one file is cached for the URL, named after its last path segment.
		assertEquals(1, cached.length);
		assertTrue(cached[0].endsWith("anim.gif"));
	}

	@Test
	public void loadGifReplacesAndClearGifClears() throws Exception {
		gd.show("a", url(gif(1, 1, frame(5, 0, -1, 0, 0, 1, 1, 0))), "", "");
		final View v = last().mView;
		await(v, RED);
		// loadGif swaps the GIF of an open dialog. With no scale style, the frame fills the whole
		// view.
		gd.loadGif("a", url(gif(1, 1, frame(5, 0, -1, 0, 0, 1, 1, 2), frame(5, 0, -1, 0, 0, 1, 1, 1))), "");
		await(v, BLUE);
		assertEquals(new Rect(0, 0, v.getWidth(), v.getHeight()), target);
		// A load that starts while a longer one still decodes: only the later GIF is drawn.
		final byte[][] frames = new byte[300][];
		// Three hundred green frames keep the first decode busy while the red load starts.
		Arrays.fill(frames, frame(5, 0, -1, 0, 0, 1, 1, 1));
		final String slow = url(gif(1, 1, frames)), red = url(gif(1, 1, frame(5, 0, -1, 0, 0, 1, 1, 0)));
		gd.loadGif("a", slow, "");
		gd.loadGif("a", red, "");
		await(v, RED);
		// Over about half a second, each draw must show red and make exactly one drawBitmap call,
		// so no frame from the slow GIF ever appears.
		for (int i = 0; i < 50; i++, Thread.sleep(10)) {
			idle(10);
			draws = 0;
			assertEquals(RED, drawn(v).getPixel(0, 0));
			assertEquals(1, draws);
		}
		// clearGif empties the view but keeps the dialog open.
		gd.clearGif("a");
		idle(100);
		assertNull(drawn(v));
		assertTrue(last().isShowing());
	}

	@Test
	public void clickOnDialogLoadsCallbackUrlUntilCleared() throws Exception {
		gd.show("a", url(gif(1, 1, frame(5, 0, -1, 0, 0, 1, 1, 0))), "", "");
		final View content = (View) last().mView.getParent();
		// The callback URL is loaded in the browser when the dialog's content view is clicked.
		gd.setClickCallback("a", "file:///android_asset/next.html");
		content.performClick();
		assertEquals("file:///android_asset/next.html", shadowOf(a.browser).getLastLoadedUrl());
		a.browser.loadUrl("about:blank");
		// After clearing, a click loads nothing, so the browser keeps about:blank.
		gd.clearClickCallback("a");
		content.performClick();
		assertEquals("about:blank", shadowOf(a.browser).getLastLoadedUrl());
	}

	@Test
	public void dismissDismissAllAndBackCloseDialogsAndTellThePage() throws Exception {
		final String path = url(gif(1, 1, frame(5, 0, -1, 0, 0, 1, 1, 0)));
		gd.show("a", path, "", "");
		gd.show("b", path, "", "");
		// Dialog c is opened with back disabled.
		gd.show("c", path, "window-cancelable:false", "");
		final GifDialog c = last();
		assertEquals(3, gd.size());
		gd.dismiss("a");
		assertFalse(gd.exists("a"));
		gd.show("a", path, "", "");
		// Dismissing a tells the page through a posted script, which runs during this idle.
		idle(0);
		assertTrue(gd.exists("a"));
		assertEquals("if (typeof onGifDialogDismissed == 'function') onGifDialogDismissed('a');", shadowOf(a.browser).getLastEvaluatedJavascript());
		final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		c.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		idle(0);
		assertTrue(c.isShowing());
		// getStyle takes the key with an underscore, while setStyle is given it with a hyphen.
		assertEquals("false", gd.getStyle("c", "window_cancelable"));
		gd.setStyle("c", "window-cancelable:true");
		c.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		idle(0);
		assertFalse(c.isShowing());
		assertTrue(shadowOf(a.browser).getLastEvaluatedJavascript().endsWith("onGifDialogDismissed('c');"));
		// After back closes c, only a and b remain.
		assertEquals("[\"a\",\"b\"]", gd.getIds());
		gd.dismissAll();
		idle(0);
		assertEquals(0, gd.size());
		assertFalse(last().isShowing());
		// dismissAll closes every dialog and reports each one; b's report comes last.
		assertTrue(shadowOf(a.browser).getLastEvaluatedJavascript().endsWith("onGifDialogDismissed('b');"));
	}

	@Test
	public void decoderComposesFramesByTransparencyAndDisposal() throws Exception {
		final GifDecoder d = new GifDecoder();
		// Four frames on a 2 x 1 screen. Frame 0 fills it red. Frame 1 paints green with index 3
		// transparent, so pixel 1 keeps red. Frame 1's disposal 3 restores the red-red canvas
		// before frame 2 puts blue at x 1. Frame 2's disposal 2 clears that pixel to 0, and frame
		// 3's transparent pixel at x 0 leaves red.
		d.read(new ByteArrayInputStream(gif(2, 1,
				frame(7, 1, -1, 0, 0, 2, 1, 0, 0),
				frame(0, 3, 3, 0, 0, 2, 1, 1, 3),
				frame(2, 2, -1, 1, 0, 1, 1, 2),
				frame(2, 0, 3, 0, 0, 1, 1, 3))));
		assertEquals(4, d.getFrameCount());
		// Delays are in 1/100 s, so 7 gives 70 ms; a delay of 0 is read as 100 ms.
		assertEquals(70, d.getDelay(0));
		assertEquals(100, d.getDelay(1));
		final int[][] expected = {{RED, RED}, {GREEN, RED}, {RED, BLUE}, {RED, 0}};
		for (int i = 0; i < 4; i++) {
			assertEquals(Bitmap.Config.ARGB_8888, d.getFrame(i).getConfig());
			assertEquals(Arrays.toString(expected[i]), Arrays.toString(new int[] {d.getFrame(i).getPixel(0, 0), d.getFrame(i).getPixel(1, 0)}));
		}
		final Bitmap frame = d.getFrame(0);
		// destroy recycles the bitmaps the decoder handed out.
		d.destroy();
		assertTrue(frame.isRecycled());

		// Codes 4 1 6 7 (3 bits) 8 5 (4 bits): table entries, codes not yet in the table, code size growth.
		d.read(new ByteArrayInputStream(gif(5, 2, image(0, 0, 5, 2, new byte[] {(byte) 0x8C, (byte) 0x8F, 5}))));
		for (int i = 0; i < 10; i++) assertEquals(GREEN, d.getFrame(0).getPixel(i % 5, i / 5));

		// Interlaced rows are stored as 0, 4, 2, 1, 3.
		final byte[] laced = frame(5, 0, -1, 0, 0, 1, 5, 0, 1, 2, 3, 0);
		// Byte 17 is the image descriptor's packed field, after 8 bytes of graphic control and 9
		// bytes of descriptor; 0x40 sets its interlace flag.
		laced[17] = 0x40;
		d.read(new ByteArrayInputStream(gif(1, 5, laced)));
		final int[] column = {RED, WHITE, BLUE, RED, GREEN};
		// The decoder keeps the frame of the previous read, so this one is frame 1. Pixels 0 1 2 3
		// 0 are stored for rows 0, 4, 2, 1, 3, which puts white on row 1 and green on row 4.
		for (int y = 0; y < 5; y++) assertEquals(column[y], d.getFrame(1).getPixel(0, y));
	}

	@Test
	public void errorsAreReportedNotThrown() throws Exception {
		// The extension, the scheme and the file's existence are checked before any decode, and
		// failures are reported as alerts.
		gd.show("a", "file:///sdcard/a.png", "", "");
		assertEquals("torsalor.cartoon.gif.GifDialog: Invalid gif extension.", alert());
		gd.show("b", "ftp://host/a.gif", "", "");
		assertEquals("torsalor.cartoon.gif.GifDialog: Invalid gif scheme.", alert());
		gd.show("c", "file:///sdcard/none.gif", "", "");
		assertEquals("torsalor.cartoon.gif.GifDialog: Gif does not exist.", alert());
		final File bad = folder.newFile("bad.gif");
		Files.write(bad.toPath(), "not a gif at all".getBytes());
		// A file with the right name but bad contents fails in the decoder on the worker. The
		// failure shows as a toast, polled for up to five seconds, and the progress dialog must be
		// closed again.
		gd.show("d", "file://" + bad.getAbsolutePath(), "", "");
		for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(10);
			idle(0);
		}
		assertEquals("Not a GIF.", ShadowToast.getTextOfLatestToast());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		// Cut after 30 bytes, which is past the 25 bytes of header, screen and palette and inside
		// the first frame's control block, so read throws instead of returning.
		final byte[] cut = Arrays.copyOf(gif(1, 1, frame(5, 0, -1, 0, 0, 1, 1, 0)), 30);
		try {
			new GifDecoder().read(new ByteArrayInputStream(cut));
			fail();
		} catch (IOException e) {
			assertEquals("The GIF ends early.", e.getMessage());
		}
	}

	/** A GIF89a of a w x h screen, palette red, green, blue, white, with the given frame blocks. */
	private static byte[] gif(int w, int h, byte[]... frames) throws IOException {
		final ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write("GIF89a".getBytes());
		// Screen width and height take only their low bytes, so sizes stay below 256.
		o.write(new byte[] {(byte) w, 0, (byte) h, 0, (byte) 0x81, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1, -1, -1, -1});
		for (byte[] frame : frames) o.write(frame);
		// 0x3B is the GIF trailer that ends the file.
		o.write(0x3B);
		return o.toByteArray();
	}

	/** Graphic control (delay in 1/100 s, disposal, transparent index or -1), then an image whose LZW data puts a clear code before each pixel. */
	private static byte[] frame(int delay, int disposal, int transparent, int x, int y, int w, int h, int... pixels) throws IOException {
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		int bits = 0, count = 0;
		for (int i = 0; i <= 2 * pixels.length; i++) {
			// Codes are 3 bits wide and packed from the low bit up: clear (4), pixel, clear,
			// pixel, and so on, then end (5). For pixels {0}, the codes 4, 0, 5 make 4 + 0 + 320 =
			// 324, written as bytes 0x44 and 0x01.
			bits |= (i == 2 * pixels.length ? 5 : i % 2 == 0 ? 4 : pixels[i / 2]) << count;
			for (count += 3; count >= 8; count -= 8, bits >>= 8) data.write(bits);
		}
		if (count > 0) data.write(bits);
		final ByteArrayOutputStream o = new ByteArrayOutputStream();
		// Control block: disposal sits in bits 2 to 4, and bit 0 is set only when a transparent
		// index is given. The delay's high byte is 0, so delays stay below 256.
		o.write(new byte[] {0x21, (byte) 0xF9, 4, (byte) (disposal << 2 | (transparent >= 0 ? 1 : 0)), (byte) delay, 0, (byte) transparent, 0});
		o.write(image(x, y, w, h, data.toByteArray()));
		return o.toByteArray();
	}

	private static byte[] image(int x, int y, int w, int h, byte[] data) {
		// The descriptor has no local palette and a minimum code size of 2, and the data goes out
		// as one sub-block, so it must stay within 255 bytes. The extra zero byte from copyOf ends
		// the block list.
		final byte[] head = {0x2C, (byte) x, 0, (byte) y, 0, (byte) w, 0, (byte) h, 0, 0, 2, (byte) data.length};
		final byte[] image = Arrays.copyOf(head, head.length + data.length + 1);
		System.arraycopy(data, 0, image, head.length, data.length);
		return image;
	}

	private String url(byte[] gif) throws IOException {
		// nanoTime keeps file names distinct across several GIFs in one test.
		final File file = folder.newFile(System.nanoTime() + ".gif");
		Files.write(file.toPath(), gif);
		return "file://" + file.getAbsolutePath();
	}

	private static GifDialog last() {
		GifDialog last = null;
		// Returns the last GifDialog among all dialogs ever shown, whether or not it is still
		// showing.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog instanceof GifDialog) last = (GifDialog) dialog;
		return last;
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String alert() {
		idle(0);
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** The frame the view draws now, its target kept in target; null when it draws none. */
	private Bitmap drawn(View v) {
		final Bitmap[] drawn = {null};
		v.draw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				drawn[0] = bitmap;
				target.set(dst);
				draws++;
			}
		});
		return drawn[0];
	}

	/** The ms, in 10 ms steps, until the view draws color at (2, 1). */
	private int until(View v, int color) {
		int ms = 0;
		// Gives up after 1000 ms, so a result of 1000 means the color never came. It reads pixel
		// (2, 1), where the first test puts its patch.
		for (; ms < 1000 && drawn(v).getPixel(2, 1) != color; ms += 10) idle(10);
		return ms;
	}

	/** Waits for the decode worker until the view draws a frame whose first pixel is color. */
	private Bitmap await(View v, int color) throws Exception {
		// Up to 500 polls of 10 ms; idle(0) runs the worker's posts before each draw.
		for (int i = 0; i < 500; i++) {
			idle(0);
			final Bitmap frame = drawn(v);
			if (frame != null && frame.getPixel(0, 0) == color) return frame;
			Thread.sleep(10);
		}
		throw new AssertionError("No frame drawn.");
	}

}
