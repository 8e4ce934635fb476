/*
 * Exercises the cartoon engine through its page interface and directly through its parser,
 * actions, frames and view. Three small solid PNGs written to the activity's external files folder
 * serve as frames. XML snippets wrapped in a 100 x 100 root are parsed into actions (lists of
 * frames) and cartoons (placed, layered sprites that play, scroll, move and take touches). Draws
 * go to a recording canvas, so the checks compare bitmaps and their order, and page callbacks are
 * read from the browser's last evaluated script.
 */
package torsalor.cartoon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import torsalor.activity.TorsalorActivity;
import torsalor.cartoon.component.Cartoon;
import torsalor.core.lang.TorsalorLanguage;

@RunWith(RobolectricTestRunner.class)
public class TorsalorCartoonTest {

	private TorsalorActivity a;
	private String dir;

	@Before
	public void setUp() throws Exception {
		a = Robolectric.buildActivity(TorsalorActivity.class).setup().get();
		// Frames load from file URLs in this folder, so the D/ prefix of every snippet and the
		// opened XML files point here.
		dir = a.getExternalFilesDir(null).getPath();
		final int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		for (int i = 0; i < 3; i++) {
			// Each PNG is 4 x 4 and one color: 0.png red, 1.png green, 2.png blue. The parser
			// scales them to the sizes the XML asks for.
			final Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(colors[i]);
			final FileOutputStream out = new FileOutputStream(new File(dir, i + ".png"));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
	}

	private Parser parse(String body) {
		// The parser reports to the activity's browser and its first log listener, so page
		// callbacks show up in lastJs.
		final Parser parser = new Parser(a.browser, a.browser.logListeners.get(0));
		parser.parse("<cartoon size=\"100x100\">" + body.replace("D/", "file://" + dir + "/") + "</cartoon>");
		return parser;
	}

	/** The bitmaps a draw of the view (or of one cartoon) puts on the canvas, in order. */
	private static ArrayList<Bitmap> drawn(CartoonView view, Cartoon cartoon) {
		final ArrayList<Bitmap> list = new ArrayList<Bitmap>();
		// Only the Rect-to-Rect drawBitmap overload is recorded, so draws through other overloads
		// would not be counted.
		final Canvas canvas = new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				list.add(bitmap);
			}
		};
		// Draws the whole view, or a single cartoon when view is null.
		if (view != null) view.draw(canvas);
		else cartoon.draw(canvas);
		return list;
	}

	private String lastJs() {
		return shadowOf(a.browser).getLastEvaluatedJavascript();
	}

	/** Waits for the parser thread until a cartoon dialog other than old is the latest dialog. */
	private static CartoonDialog awaitDialog(CartoonDialog old) throws Exception {
		// Polls up to 200 times at 10 ms, about two seconds, and idles the main looper each time
		// so the dialog posted by the parser thread can be shown.
		for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof CartoonDialog && ShadowDialog.getLatestDialog() != old); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return (CartoonDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void opensFileAndAnimatesCartoonsInZOrder() throws Exception {
		final TorsalorCartoon cartoon = (TorsalorCartoon) shadowOf(a.browser).getJavascriptInterface("torsalorCartoon");
		// A missing file ends in the weak-network alert, and any progress dialog shown meanwhile
		// must be closed again.
		cartoon.open("file://" + dir + "/none.xml", "");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TorsalorLanguage.MESSAGE_WEAK_NETWORK, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown instanceof ProgressDialog && shown.isShowing());

		// Action walk has two 10 x 10 frames. Cartoon a plays walk at z-index 2 over cartoon b at
		// z-index 1, and interval sets a 50 ms frame tick.
		final String xml = "<cartoon size=\"100x100\" interval=\"50\"><actions>"
				+ "<action id=\"walk\" basedir=\"file://" + dir + "\" size=\"10x10\"><frame src=\"0.png\"/><frame src=\"1.png\"/></action>"
				+ "<action id=\"box\" basedir=\"file://" + dir + "\"><frame src=\"2.png\"/></action></actions><cartoons>"
				+ "<cartoon id=\"a\" action=\"walk\" position=\"0,0,20,20\" z-index=\"2\" play=\"true\"/>"
				+ "<cartoon id=\"b\" action=\"box\" position=\"10,10,30,30\" z-index=\"1\"/></cartoons></cartoon>";
		final FileOutputStream out = new FileOutputStream(new File(dir, "c.xml"));
		out.write(xml.getBytes("UTF-8"));
		out.close();
		cartoon.open("file://" + dir + "/c.xml", "");
		final CartoonDialog dialog = awaitDialog(null);
		assertTrue(dialog.isShowing());
		assertEquals(2, cartoon.getCount());
		assertEquals(2, cartoon.getActionCount());
		// Cartoon ids and action ids are kept apart: walk is an action but not a cartoon.
		assertTrue(cartoon.exists("a") && cartoon.actionExists("walk") && !cartoon.exists("walk"));
		assertEquals("walk", cartoon.getActionId("a"));
		assertEquals(2, cartoon.getFrameCount("walk"));
		// Position is read as left, top, right, bottom, and the z-index is reported with it.
		assertEquals("{\"left\":10,\"top\":10,\"right\":30,\"bottom\":30,\"zIndex\":1}", cartoon.getPosition("b"));

		final Action walk = dialog.parser.actions.getAction("walk");
		final Bitmap box = dialog.parser.actions.getAction("box").getFrame(0).bitmap;
		// Draws go in rising z order, so box (z 1) comes before walk (z 2). Walk shows frame 1 at
		// first and wraps back to frame 0 after one 50 ms tick.
		final ArrayList<Bitmap> before = drawn(dialog.mView, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		final ArrayList<Bitmap> after = drawn(dialog.mView, null);
		assertEquals(box, before.get(0));
		assertEquals(walk.getFrame(1).bitmap, before.get(1));
		assertEquals(walk.getFrame(0).bitmap, after.get(1));

		// Once a is stopped, b is raised to z 3 and moved onto a's rectangle, a is drawn first and
		// still shows frame 0.
		cartoon.stop("a");
		cartoon.setZIndex("b", 3);
		cartoon.moveTo("b", "a");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals(after.get(1), drawn(dialog.mView, null).get(0));
		assertEquals("{\"left\":0,\"top\":0,\"right\":20,\"bottom\":20,\"zIndex\":3}", cartoon.getPosition("b"));
		cartoon.hide("b");
		assertEquals(1, drawn(dialog.mView, null).size());

		// Opening new content replaces the dialog: the old one closes and its actions' bitmaps are
		// released to null.
		cartoon.openContent(xml, "");
		final CartoonDialog second = awaitDialog(dialog);
		assertFalse(dialog.isShowing());
		assertNull(walk.getFrame(0).bitmap);
		cartoon.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(second.isShowing());
		// After dismiss no cartoon set is loaded, which getCount reports as -1.
		assertEquals(-1, cartoon.getCount());
	}

	@Test
	public void parsesActionsAndFrames() {
		// D// leaves a double slash in basedir, yet the frame source comes out with one slash. The
		// empty frame is dropped, so x has two frames.
		final Parser parser = parse("<actions><action id=\"x\" basedir=\"D//\" size=\"8x6\">"
				+ "<frame src=\"0.png\" report-scroll=\"1,2\"/><frame/><frame src=\"1.png\" size=\"4x4\"/></action>"
				+ "<action id=\"y\"><frame src=\"D/2.png\"/></action></actions>");
		final Action x = parser.actions.getAction("x");
		assertEquals(2, x.size());
		final Frame frame = x.getFrame(0);
		assertEquals("file://" + dir + "/0.png", frame.src);
		// A frame takes its size from the action, 8 x 6 here, and its bitmap is scaled to that
		// size. A frame's own size (4 x 4) overrides it, and an action with no size falls back to
		// the root's 100.
		assertEquals(8, frame.frameWidth);
		assertEquals(6, frame.bitmap.getHeight());
		// report-scroll lists the scroll offsets at which the frame reports, here 1 and 2.
		assertArrayEquals(new float[] { 1, 2 }, frame.reportScroll, 0);
		assertEquals(4, x.getFrame(1).frameWidth);
		assertEquals(100, parser.actions.getAction("y").getFrame(0).frameWidth);
		assertTrue(parser.actions.bitmapSize > 0);
	}

	@Test
	public void scrollingWrapsReportsMarksWithinHalfAStepAndSurvivesMissingFrames() {
		// Action s stacks two 10 x 50 frames, the second with a mark at 10. Action m has one 50 x
		// 50 frame with marks 1 and 3. Action e has only an empty frame, so it has no frames.
		final Parser parser = parse("<actions><action id=\"s\" basedir=\"D/\" size=\"10x50\"><frame src=\"0.png\"/>"
				+ "<frame src=\"1.png\" report-scroll=\"10\"/></action><action id=\"m\" size=\"50x50\"><frame src=\"D/0.png\" report-scroll=\"1,3\"/></action>"
				+ "<action id=\"e\"><frame/></action></actions><cartoons>"
				+ "<scrolling id=\"sky\" action=\"s\" position=\"0,0,10,50\" direction=\"up\" step=\"30\" play=\"true\"/>"
				+ "<scrolling id=\"one\" action=\"m\" position=\"0,0,50,50\" direction=\"up\" step=\"1\" play=\"true\"/>"
				+ "<scrolling id=\"five\" action=\"m\" position=\"0,0,50,50\" direction=\"up\" step=\"5\" play=\"true\"/>"
				+ "<scrolling id=\"left\" action=\"m\" position=\"0,0,50,50\" direction=\"left\" step=\"2\" play=\"true\"/>"
				+ "<scrolling id=\"none\" action=\"e\" position=\"0,0,50,50\"/></cartoons>");
		final Cartoon sky = parser.cartoons.get("sky");
		// The first draw only starts the scroll. The second shows parts of two frames and reports
		// nothing. The third reaches frame 1 and calls onCartoonScrolledAt with cartoon, action,
		// frame index, offset and mark.
		drawn(null, sky);
		assertEquals(2, drawn(null, sky).size());
		assertNull(lastJs());
		final Action s = parser.actions.getAction("s");
		assertEquals(s.getFrame(1).bitmap, drawn(null, sky).get(0));
		assertEquals("if (typeof onCartoonScrolledAt == 'function') onCartoonScrolledAt('sky','s','1','10','10');", lastJs());
		// With its second frame removed, the scrolling cartoon keeps drawing from the frame that
		// is left.
		s.removeFrame(1);
		final ArrayList<Bitmap> shown = drawn(null, sky);
		assertEquals(s.getFrame(0).bitmap, shown.get(0));
		// A cartoon whose action has no frames draws nothing.
		assertEquals(0, drawn(null, parser.cartoons.get("none")).size());

		// Marks 1 and 3: a step of 1 reports at offset 1, a step of 5 reports 3 at offset 5, and a
		// step of 2 to the left, with both marks at exactly half a step, reports none.
		for (String id : new String[] { "one", "one" }) drawn(null, parser.cartoons.get(id));
		assertTrue(lastJs().endsWith("('one','m','0','1','1');"));
		for (String id : new String[] { "five", "five", "left", "left" }) drawn(null, parser.cartoons.get(id));
		// The draws of left add no script, so the last script is still five's report of mark 3 at
		// offset 5: 5 - 3 = 2, which is under half of 5.
		assertTrue(lastJs().endsWith("('five','m','0','5','3');"));
	}

	@Test
	public void movesStepWiseAndRefusesBlockedMoves() {
		final Cartoon c = parse("<cartoons><cartoon id=\"c\" position=\"0,0,10,10\"/></cartoons>").cartoons.get("c");
		// The distance from (0, 0) to (30, 40) is 50, so steps of 10 take five ticks. After four
		// ticks the cartoon is still short of the target; the fifth lands it there with its 10 x
		// 10 size kept.
		c.moveToByStepSize(30, 40, 10);
		for (int i = 0; i < 4; i++) c.tick();
		assertNotEquals(30, c.position.rect.left);
		c.tick();
		assertEquals(new Rect(30, 40, 40, 50), c.position.rect);

		// With moves blocked and reporting on, moveTo leaves the rectangle where it is and tells
		// the page through onCartoonMoveBlocked.
		c.blockMove = true;
		c.blockedReport = true;
		c.moveTo(0, 0);
		assertEquals(30, c.position.rect.left);
		assertTrue(lastJs().endsWith("onCartoonMoveBlocked('c');"));
	}

	@Test
	public void touchPressesDragsAndClicks() {
		final Parser parser = parse("<actions><action id=\"x\"><frame src=\"D/0.png\"/></action><action id=\"y\"><frame src=\"D/1.png\"/></action></actions>"
				+ "<cartoons><cartoon id=\"t\" action=\"x\" pressed-action=\"y\" position=\"10,10,30,30\" clickable=\"true\" dragable=\"true\"/></cartoons>");
		// The dialog is built by hand and given the parser, so no file is read. layout gives its
		// view a size before touches are sent.
		final CartoonDialog dialog = new CartoonDialog(a.browser, "");
		dialog.setParser(parser);
		dialog.mView.layout(0, 0, 100, 100);
		final Cartoon t = parser.cartoons.get("t");
		// A press at (20, 20), inside 10 to 30, switches the cartoon to its pressed action y.
		dialog.mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		assertEquals("y", t.getCurrentAction().id);
		// Dragging by (5, 7) moves the rectangle by the same amount: (10, 10, 30, 30) becomes (15,
		// 17, 35, 37).
		dialog.mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 25, 27, 0));
		assertEquals(new Rect(15, 17, 35, 37), t.position.rect);
		// Release restores action x and, since the cartoon is clickable, calls onCartoonClicked
		// even after a drag.
		dialog.mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 25, 27, 0));
		assertEquals("x", t.getCurrentAction().id);
		assertEquals("if (typeof onCartoonClicked == 'function') onCartoonClicked('t');", lastJs());
	}

}
