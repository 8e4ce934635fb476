package torsalor.cartoon.component;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;

import java.util.HashMap;

import torsalor.cartoon.Action;
import torsalor.cartoon.Actions;
import torsalor.cartoon.Frame;
import torsalor.cartoon.Parser;
import torsalor.cartoon.Position;
import torsalor.cartoon.TagName;
import torsalor.core.utilities.Utilities;
import torsalor.xml.XmlElement;

/**
 * A cartoon on the canvas: it shows the frames of its action (of its pressed action while
 * pressed) at its position, steps through them while playing, and moves at once or over ticks.
 */
public class Cartoon {

	public final Parser parser;
	public final Position position;
	public boolean play = false;
	public boolean visible = true;
	public boolean pressed = false;
	public boolean clickable = false;
	public boolean dragable = false;
	public boolean blockMove = false;
	public boolean blockTouch = false;
	public boolean blockedReport = false;
	public Path clip = null;
	public Paint clipBorder = null;
	public String matrixStr = null;

	private final String mId;
	private String mActionId;
	private String mPressedActionId;
	/**
	 * Wraps at the action's frame count. draw takes the modulo again because the pressed action
	 * may have fewer frames.
	 */
	private int mFrameIndex = 0;
	/**
	 * Target of a stepped move; it counts only while mStepsLeft is above 0.
	 */
	private int mTargetX, mTargetY;
	private int mStepsLeft = 0;

	public Cartoon(Parser parser, XmlElement xmlElement) {
		this.parser = parser;
		// A null element gives no id and no action, so the rect is the whole canvas.
		final HashMap<String, String> attributes = (xmlElement != null) ? xmlElement.attributes : new HashMap<String, String>();
		mId = attributes.get(TagName.ATTR_ID);
		mActionId = attributes.get(TagName.ATTR_CARTOON_ACTION);
		mPressedActionId = attributes.get(TagName.ATTR_CARTOON_PRESSED_ACTION);
		Rect rect = Actions.getRect(attributes.get(TagName.ATTR_CARTOON_POSITION));
		if (rect == null) {
			// Without a position the cartoon takes its action's size (else the canvas) at 0,0.
			final Action action = parser.actions.getAction(mActionId);
			rect = (action == null) ? new Rect(0, 0, parser.canvasWidth, parser.canvasHeight) : new Rect(0, 0, action.actionWidth, action.actionHeight);
		}
		position = new Position(rect, Utilities.getInt(attributes.get(TagName.ATTR_CARTOON_Z_INDEX), 0));
		play = "true".equalsIgnoreCase(attributes.get(TagName.ATTR_CARTOON_PLAY));
		clickable = "true".equalsIgnoreCase(attributes.get(TagName.ATTR_CARTOON_CLICKABLE));
		dragable = "true".equalsIgnoreCase(attributes.get(TagName.ATTR_CARTOON_DRAGABLE));
	}

	public static boolean isSupportClipPath() {
		// Hardware-accelerated canvases clip to paths from API 18 on.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public String getId() {
		return mId;
	}

	public String getAction() {
		return mActionId;
	}

	public void setAction(String actionReference) {
		// A new action starts at its first frame; a new pressed action does not reset the index.
		mActionId = actionReference;
		mFrameIndex = 0;
	}

	public String getPressedAction() {
		return mPressedActionId;
	}

	public void setPressedAction(String actionReference) {
		mPressedActionId = actionReference;
	}

	public Action getCurrentAction() {
		// When the cartoon is not pressed, or the pressed id is unknown, the main action is used.
		final Action pressedAction = pressed ? parser.actions.getAction(mPressedActionId) : null;
		return (pressedAction != null) ? pressedAction : parser.actions.getAction(mActionId);
	}

	public Position getPosition() {
		return position;
	}

	public void setPosition(int left, int top, int right, int bottom) {
		position.rect.set(left, top, right, bottom);
	}

	public void setZIndex(int zIndex) {
		position.z_index = zIndex;
	}

	/**
	 * False while moves are blocked; each refused move is reported when blockedReport is set.
	 */
	private boolean canMove() {
		if (!blockMove) return true;
		// The page's handler gets the cartoon id; a blocked stepped move reports once, since tick
		// then drops it.
		if (blockedReport) parser.browser.eventList.run("onCartoonMoveBlocked", new String[] { mId });
		return false;
	}

	public synchronized void moveTo(int x, int y) {
		// Any pending stepped move is cancelled, even when this move is blocked.
		mStepsLeft = 0;
		if (canMove()) position.rect.offsetTo(x, y);
	}

	public void moveTo(String associatedCartoonId) {
		// An unknown id is ignored. Only the top-left corner is aligned; the size stays.
		final Cartoon cartoon = parser.cartoons.get(associatedCartoonId);
		if (cartoon != null) moveTo(cartoon.position.rect.left, cartoon.position.rect.top);
	}

	/**
	 * Moves the top-left corner to x,y in stepNumber ticks.
	 */
	public synchronized void moveToByStepNumber(int x, int y, int stepNumber) {
		// Zero or negative steps jump at once.
		if (stepNumber <= 0) {
			moveTo(x, y);
		} else if (canMove()) {
			mTargetX = x;
			mTargetY = y;
			mStepsLeft = stepNumber;
		} else {
			mStepsLeft = 0;
		}
	}

	/**
	 * Moves the top-left corner to x,y by about stepSize pixels a tick.
	 */
	public synchronized void moveToByStepSize(int x, int y, int stepSize) {
		// From 0,0 to 30,40 with stepSize 20: the distance is 50, and ceil(2.5) gives 3 ticks.
		final double distance = Math.hypot(x - position.rect.left, y - position.rect.top);
		moveToByStepNumber(x, y, (stepSize <= 0) ? 0 : (int) Math.ceil(distance / stepSize));
	}

	/**
	 * Called once a tick: takes one step of a pending move and, while playing, the next frame.
	 */
	public synchronized void tick() {
		if (mStepsLeft > 0) {
			if (canMove()) {
				final Rect rect = position.rect;
				// Each tick covers the rest of the distance over the steps left, so the last one
				// lands exactly. For 10 px in 3 steps the moves are 3, 3 and 4.
				rect.offsetTo(rect.left + (mTargetX - rect.left) / mStepsLeft, rect.top + (mTargetY - rect.top) / mStepsLeft);
				mStepsLeft--;
			} else {
				mStepsLeft = 0;
			}
		}
		final Action action = getCurrentAction();
		// The frame advances only while playing and wraps to 0.
		if (play && action != null && action.size() > 0) mFrameIndex = (mFrameIndex + 1) % action.size();
	}

	public void draw(Canvas canvas) {
		if (!visible) return;
		final Action action = getCurrentAction();
		if (action == null || action.size() == 0) return;
		final Frame frame = action.getFrame(mFrameIndex % action.size());
		// Decodes on the first draw if parse has not already done it; this may block the drawing
		// thread.
		frame.load();
		final Bitmap bitmap = frame.bitmap;
		// A destroyed frame is skipped rather than drawing a recycled bitmap.
		if (bitmap == null || bitmap.isRecycled()) return;
		final Rect rect = position.rect;
		canvas.save();
		// The matrix and the clip are in the cartoon's own coordinates, 0,0 at its top-left.
		canvas.translate(rect.left, rect.top);
		final Matrix matrix = Actions.getMatrix(matrixStr, rect.width(), rect.height());
		if (matrix != null) canvas.concat(matrix);
		// Below API 18 the image is drawn unclipped, but the border is still drawn.
		if (clip != null && isSupportClipPath()) canvas.clipPath(clip);
		// Stretched to the cartoon's rect, which can differ from the frame size.
		canvas.drawBitmap(bitmap, null, new Rect(0, 0, rect.width(), rect.height()), null);
		if (clip != null && clipBorder != null) canvas.drawPath(clip, clipBorder);
		canvas.restore();
	}

}
