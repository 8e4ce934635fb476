package torsalor.cartoon;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import torsalor.cartoon.CartoonView.CartoonUnit;
import torsalor.cartoon.component.Cartoon;
import torsalor.core.browser.Browser;
import torsalor.core.widget.DivDialog;

/**
 * The dialog that shows a parsed cartoon file: each tick its cartoons step and are drawn in
 * z-index order, scaled from the file's canvas to the view; touches press, drag and click them.
 */
public class CartoonDialog extends DivDialog {

	public Parser parser = null;
	public final CartoonView mView;
	private Cartoon mPressed = null;
	private float mLastX, mLastY;

	public CartoonDialog(Browser browser, String anim) {
		super(browser, null, anim);
		mView = new CartoonView(mContext) {
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				// Nothing is drawn before a parser is set or before layout gives the view a size.
				if (parser == null || getWidth() == 0 || getHeight() == 0) return;
				canvas.save();
				// Maps file canvas units to view pixels; for example, a 480-wide canvas in a
				// 960-pixel view scales by 2.
				canvas.scale(getWidth() / (float) parser.canvasWidth, getHeight() / (float) parser.canvasHeight);
				for (Cartoon cartoon : getCartoons()) {
					cartoon.draw(canvas);
				}
				canvas.restore();
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return touch(event);
			}
		};
		addChild(mView);
	}

	/**
	 * The cartoons from the lowest z-index to the highest (file order among equals).
	 */
	private ArrayList<Cartoon> getCartoons() {
		final ArrayList<Cartoon> list;
		// The map is copied under its own lock so drawing and ticking can iterate a snapshot.
		synchronized (parser.cartoons) {
			list = new ArrayList<Cartoon>(parser.cartoons.values());
		}
		Collections.sort(list, new Comparator<Cartoon>() {
			@Override
			public int compare(Cartoon a, Cartoon b) {
				return Integer.compare(a.position.z_index, b.position.z_index);
			}
		});
		return list;
	}

	private boolean touch(MotionEvent event) {
		if (parser == null) return false;
		// Touch points are scaled back to canvas units: a touch at 300 in a 960-pixel view over a
		// 480 canvas gives 150. A zero size keeps the raw value.
		final float x = (mView.getWidth() == 0) ? event.getX() : event.getX() * parser.canvasWidth / mView.getWidth();
		final float y = (mView.getHeight() == 0) ? event.getY() : event.getY() * parser.canvasHeight / mView.getHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPressed = null;
			final ArrayList<Cartoon> cartoons = getCartoons();
			// Searched from the highest z-index down, so the topmost visible cartoon under the
			// touch wins; cartoons that block touch are skipped.
			for (int i = cartoons.size() - 1; i >= 0; i--) {
				final Cartoon cartoon = cartoons.get(i);
				if (cartoon.visible && !cartoon.blockTouch && cartoon.position.rect.contains((int) x, (int) y)) {
					mPressed = cartoon;
					mPressed.pressed = true;
					break;
				}
			}
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPressed != null && mPressed.dragable) {
				// Deltas are truncated to int and the last point moves only by what was applied,
				// so the fractional rest carries over to the next move.
				final int dx = (int) (x - mLastX);
				final int dy = (int) (y - mLastY);
				if (dx != 0 || dy != 0) {
					mPressed.moveTo(mPressed.position.rect.left + dx, mPressed.position.rect.top + dy);
					mLastX += dx;
					mLastY += dy;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mPressed != null) {
				mPressed.pressed = false;
				// Only clickable cartoons raise onCartoonClicked, with the cartoon's id as the
				// single argument.
				if (mPressed.clickable) parser.browser.eventList.run("onCartoonClicked", new String[] { mPressed.getId() });
				mPressed = null;
			}
			break;
		// A cancel releases the press without raising a click.
		case MotionEvent.ACTION_CANCEL:
			if (mPressed != null) mPressed.pressed = false;
			mPressed = null;
			break;
		}
		return true;
	}

	/**
	 * Shows the parser's cartoons, stepping them on the view's timer at the file's interval.
	 */
	public void setParser(Parser parser) {
		this.parser = parser;
		mView.setInterval(parser.interval);
		// The units returned are always null: this interface only steps the cartoons, and drawing
		// happens in onDraw.
		mView.add(new CartoonView.CartoonInterface() {
			@Override
			public ArrayList<CartoonUnit> getUnits(CartoonView view) {
				for (Cartoon cartoon : getCartoons()) {
					cartoon.tick();
				}
				return null;
			}
		});
		start();
		mView.play();
	}

	/**
	 * Closes the dialog on the UI thread, stops the timer and frees the actions' frames.
	 */
	@Override
	public void dismiss() {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CartoonDialog.super.dismiss();
				mView.stop();
				mView.clear();
				// The parser is null if the dialog closes before setParser was called.
				if (parser != null) parser.actions.destroy();
			}
		});
	}

}
