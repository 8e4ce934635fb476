/*
 * Draws the frames of the current action either as an endless strip that scrolls up, down, left or
 * right, or as a zoom that moves forward or backward from one frame into the next. The constructor
 * reads step, threshold, center and direction from the XML element, and draw then hands each call
 * to one of six private routines. The strip routines keep a frame index and a pixel offset into
 * that frame, fill the view rectangle with consecutive frames that wrap at the end of the list,
 * fire onCartoonScrolledAt for marks near the offset, and pass the frames they drew to the
 * action's destroyPartially. The zoom routines keep two scale factors in zOffset instead of a
 * pixel offset.
 */
package torsalor.cartoon.component;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;

import java.util.ArrayList;

import torsalor.cartoon.Action;
import torsalor.cartoon.Frame;
import torsalor.cartoon.Parser;
import torsalor.cartoon.TagName;
import torsalor.core.utilities.Utilities;
import torsalor.xml.XmlElement;

public class Scrolling extends Cartoon {
	
	public static final int DIRECTION_UP = 0;
	public static final int DIRECTION_DOWN = 1;
	public static final int DIRECTION_LEFT = 2;
	public static final int DIRECTION_RIGHT = 3;
	public static final int DIRECTION_FORWARD = 4;
	public static final int DIRECTION_BACKWARD = 5;
	/**
	 * Starts as DIRECTION_RIGHT and stays so when the direction attribute is absent.
	 */
	private int direction = DIRECTION_RIGHT;
	
	/**
	 * Pivot, in canvas coordinates, about which the forward and backward routines scale both
	 * frames; the strip directions do not use it.
	 */
	private int centerX = 0;
	private int centerY = 0;
	/**
	 * Advance per draw: pixels for the four strip directions, but a growth rate for the zoom
	 * directions, where each tick multiplies or divides the scales by 1 + step. Strip scroll marks
	 * also match within step/2 pixels.
	 */
	public float step = 30;
	/**
	 * Scale at which the next frame enters when zooming forward; zooming backward starts the
	 * previous frame at 1 / threshold.
	 */
	public float threshold = 0.05f;
	
	/**
	 * Read once per instance; when false, zoomed frames are drawn without clipping to the view
	 * rectangle.
	 */
	private final boolean isSupportClipPath;
	
	public Scrolling(Parser parser, XmlElement xmlElement) {
		super(parser, xmlElement);
		isSupportClipPath = Cartoon.isSupportClipPath();
		if (xmlElement != null && xmlElement.attributes != null) {
			this.step = Utilities.getFloat(
					xmlElement.attributes.get(TagName.ATTR_CARTOON_STEP),
					this.step);
			this.threshold = Utilities.getFloat(
					xmlElement.attributes.get(TagName.ATTR_CARTOON_THRESHOLD),
					this.threshold);
			// The center attribute is read as two integers, x then y.
			int[] xy = Utilities.getIntArray(
					xmlElement.attributes.get(TagName.ATTR_CARTOON_CENTER), 2, 0);
			if (xy != null) this.setCenter(xy[0], xy[1]);
			// Direction is set last because setDirection builds zOffset from threshold, which must
			// already hold its parsed value.
			this.setDirection(xmlElement.attributes.get(TagName.ATTR_CARTOON_DIRECTION));
		}
	}
	
	/**
	 * Pixel row (vertical) or column (horizontal) within frame currentFrameIndex where the view
	 * begins; goDown and goRight can leave it negative until their next call.
	 */
	private float currentFrameOffset = 0;
	private int currentFrameIndex = 0;
	
	/**
	 * Fills the view top to bottom with frames, starting currentFrameOffset rows into the current
	 * frame, and when playing moves that start step rows further down the strip, so the picture
	 * moves up. Example: view height 100, frames 80 tall, offset 70: rows 70-80 of the current
	 * frame fill the first 10 pixels, the whole next frame the following 80, and rows 0-10 of the
	 * third frame the last 10.
	 */
	private void goUp(Canvas canvas) {
		Action action = this.getCurrentAction();
		if (action == null) return;
		
		int heightRest = this.position.rect.height();
		// Target start for the next draw: with offset 70 and step 30 this is 100, which passes the
		// 80-row first frame and leaves the next frame with offset 20.
		int offset = (int) (this.currentFrameOffset + this.step);
		boolean positionSaved = false;
		
		boolean firstFrame = true;
		// Pixels of the view still to fill; each frame subtracts the rows it supplies, and the
		// loop ends once this drops to zero or below.
		int currentHeightRest = heightRest;
		int currentFrame = this.currentFrameIndex;
		
		ArrayList<Frame> relatedFrames = new ArrayList<Frame> ();
		while (currentHeightRest > 0) {
			Frame frame = action.list.get(currentFrame);
			if (frame != null) {
				try {
					int top;
					if (firstFrame) {
						top = (int) this.currentFrameOffset;
						firstFrame = false;
						
						if (frame.reportScroll != null) {
							for (int i=0; i<frame.reportScroll.length; i++) {
								int mark = (int) frame.reportScroll[i]; 
								// A scroll mark fires when the current offset is within half a
								// step of it, so one tick reports each mark.
								if (Math.abs(mark - top) 
										< step/2) {
									parser.browser.eventList.run("onCartoonScrolledAt", 
											new String[]{
													this.getId(),
													action.id,
													String.valueOf(currentFrame), 
													String.valueOf(top),
													String.valueOf(mark)});
								}
							}
						}
					} else {
						top = 0;
					}
					
					int bottom;
					
					// Screen top of this slice: the view top plus the rows already filled.
					int top2 = position.rect.top + heightRest - currentHeightRest;
					currentHeightRest = currentHeightRest - (frame.frameHeight - top);
					
					if (currentHeightRest > 0) {
						bottom = frame.frameHeight;
					} else {
						// The last frame overshoots the view by -currentHeightRest rows, so its
						// source bottom is pulled up by that amount to end exactly at the view's
						// bottom edge.
						bottom = frame.frameHeight + currentHeightRest;
					}
					int bottom2 = top2 + bottom - top;
					
					frame.load();
					// A frame can be drawn twice in one pass when the whole strip is shorter than
					// the view, so it is listed once.
					if (!relatedFrames.contains(frame)) relatedFrames.add(frame);
					
					canvas.drawBitmap(
						frame.bitmap, 
						new Rect(0, top, 
								frame.frameWidth, bottom), 
						new Rect(position.rect.left, 
								top2, 
								position.rect.right, 
								bottom2), 
					null);
					
					// Only the first frame that contains the advanced offset is stored as the new
					// position. After that, positionSaved stops any further updates in this pass.
					if (this.play && !positionSaved) {
						// If the offset is not used up within the frames drawn this pass, nothing
						// is stored and the position stays as it was.
						if (offset >= frame.frameHeight) {
							offset = offset - frame.frameHeight;
						} else {
							this.currentFrameIndex = currentFrame;
							this.currentFrameOffset = offset;
							positionSaved = true;
						}
					}
				} catch (Exception e){
					// An error in one frame is logged at level 1 and the loop goes on to the next
					// frame.
					this.parser.logListener.run(this.parser.context, this.parser.browser, 1, "Scrolling Cartoon running error:"+e.getLocalizedMessage());
				}
			}
			
			currentFrame ++;
			// Frames wrap around, so the strip scrolls endlessly.
			if (currentFrame > action.list.size() - 1) {
				currentFrame = 0;
			}
		}
		
		// Only the frames drawn in this pass are handed to the action.
		action.destroyPartially(relatedFrames);
	}
	
	/**
	 * Draws exactly like goUp, but when playing lowers currentFrameOffset by step after drawing,
	 * so the picture moves down. Example: offset 10 and step 30 give -20; with 80-row frames the
	 * loop below then steps back one frame, wrapping to the last, and the next call shows that
	 * frame from row 60.
	 */
	private void goDown(Canvas canvas) {
		Action action = this.getCurrentAction();
		if (action == null) return;
		
		//Make sure the current frame is the right frame that match frame offset
		while (this.currentFrameOffset < 0) {
			this.currentFrameIndex--;
			if (this.currentFrameIndex < 0) this.currentFrameIndex = action.list.size() - 1;
			Frame frame = action.list.get(this.currentFrameIndex);
			if (frame != null) this.currentFrameOffset += frame.frameHeight;
		}
		
		int heightRest = this.position.rect.height();
		
		boolean firstFrame = true;	
		int currentHeightRest = heightRest;
		int currentFrame = this.currentFrameIndex;
		
		ArrayList<Frame> relatedFrames = new ArrayList<Frame> ();
		while (currentHeightRest > 0) {
			Frame frame = action.list.get(currentFrame);
			if (frame != null) {
				try {
					int top;
					if (firstFrame) {
						top = (int) this.currentFrameOffset;
						firstFrame = false;
						
						if (frame.reportScroll != null) {
							for (int i=0; i<frame.reportScroll.length; i++) {
								int mark = (int) frame.reportScroll[i]; 
								// Marks are checked only for the first frame, against the offset
								// already folded into range above.
								if (Math.abs(mark - top) 
										< step/2) {
									parser.browser.eventList.run("onCartoonScrolledAt", 
											new String[]{
													this.getId(),
													action.id,
													String.valueOf(currentFrame), 
													String.valueOf(top),
													String.valueOf(mark)});
									}
							}
						}
					} else {
						top = 0;
					}
					
					int bottom;
					
					int top2 = position.rect.top + heightRest - currentHeightRest;
					currentHeightRest = currentHeightRest - (frame.frameHeight - top);
					
					if (currentHeightRest > 0) {
						bottom = frame.frameHeight;
					} else {
						bottom = frame.frameHeight + currentHeightRest;
					}
					int bottom2 = top2 + bottom - top;
					
					frame.load();
					if (!relatedFrames.contains(frame)) relatedFrames.add(frame);
					
					canvas.drawBitmap(
						frame.bitmap, 
						new Rect(0, top, 
								frame.frameWidth, bottom), 
						new Rect(position.rect.left, 
								top2, 
								position.rect.right, 
								bottom2), 
					null);
				} catch (Exception e){
					this.parser.logListener.run(this.parser.context, this.parser.browser, 1, "Scrolling Cartoon running error:"+e.getLocalizedMessage());
				}
			}
			
			currentFrame ++;
			if (currentFrame > action.list.size() - 1) {
				currentFrame = 0;
			}
		}
		
		// Lowered after drawing so this call's image uses the offset that was brought into range
		// at the start.
		if (play) this.currentFrameOffset = this.currentFrameOffset - this.step;
		
		action.destroyPartially(relatedFrames);
	}
	
	/**
	 * Horizontal form of goUp: fills the view left to right, taking columns from
	 * currentFrameOffset onward, and when playing carries offset + step across the drawn frames'
	 * widths to choose the next start, so the picture moves left.
	 */
	private void goLeft(Canvas canvas) {
		Action action = this.getCurrentAction();
		if (action == null) return;
		
		int widthRest = this.position.rect.width();
		int offset = (int) (this.currentFrameOffset + this.step);
		boolean positionSaved = false;
		
		boolean firstFrame = true;
		int currentWidthRest = widthRest;
		int currentFrame = this.currentFrameIndex;
		
		ArrayList<Frame> relatedFrames = new ArrayList<Frame> ();
		while (currentWidthRest > 0) {
			Frame frame = action.list.get(currentFrame);
			if (frame != null) {
				try {
					int left;
					if (firstFrame) {
						left = (int) this.currentFrameOffset;
						firstFrame = false;
						
						if (frame.reportScroll != null) {
							for (int i=0; i<frame.reportScroll.length; i++) {
								int mark = (int) frame.reportScroll[i]; 
								if (Math.abs(mark - left) 
										< step/2) {
									parser.browser.eventList.run("onCartoonScrolledAt", 
											new String[]{
													this.getId(),
													action.id,
													String.valueOf(currentFrame), 
													String.valueOf(left),
													String.valueOf(mark)});
								}
							}
						}
					} else {
						left = 0;
					}
					
					int right;
					
					int left2 = position.rect.left + widthRest - currentWidthRest;
					currentWidthRest = currentWidthRest - (frame.frameWidth - left);
					
					if (currentWidthRest > 0) {
						right = frame.frameWidth;
					} else {
						// Trims the last frame's source so right2 lands exactly on the view's
						// right edge.
						right = frame.frameWidth + currentWidthRest;
					}
					int right2 = left2 + right - left;
					
					frame.load();
					if (!relatedFrames.contains(frame)) relatedFrames.add(frame);
					
					canvas.drawBitmap(
						frame.bitmap, 
						new Rect(left, 0, 
								right, frame.frameHeight), 
						new Rect(left2, 
								position.rect.top, 
								right2, 
								position.rect.bottom), 
					null);
					
					if (this.play && !positionSaved) {
						if (offset >= frame.frameWidth) {
							offset = offset - frame.frameWidth;
						} else {
							this.currentFrameIndex = currentFrame;
							this.currentFrameOffset = offset;
							positionSaved = true;
						}
					}
				} catch (Exception e){
					this.parser.logListener.run(this.parser.context, this.parser.browser, 1, "Scrolling Cartoon running error:"+e.getLocalizedMessage());
				}
			}
			
			currentFrame ++;
			if (currentFrame > action.list.size() - 1) {
				currentFrame = 0;
			}
		}
		
		action.destroyPartially(relatedFrames);
	}
	
	/**
	 * Horizontal form of goDown: draws like goLeft but lowers the offset by step when playing, so
	 * the picture moves right; a negative offset is folded back into earlier frames at the start
	 * of the next call.
	 */
	private void goRight(Canvas canvas) {
		Action action = this.getCurrentAction();
		if (action == null) return;
		
		//Make sure the current frame is the right frame that match frame offset
		while (this.currentFrameOffset < 0) {
			this.currentFrameIndex--;
			if (this.currentFrameIndex < 0) this.currentFrameIndex = action.list.size() - 1;
			Frame frame = action.list.get(this.currentFrameIndex);
			if (frame != null) this.currentFrameOffset += frame.frameWidth;
		}
		
		int widthRest = this.position.rect.width();
		
		boolean firstFrame = true;	
		int currentWidthRest = widthRest;
		int currentFrame = this.currentFrameIndex;
		
		ArrayList<Frame> relatedFrames = new ArrayList<Frame> ();
		while (currentWidthRest > 0) {
			Frame frame = action.list.get(currentFrame);
			if (frame != null) {
				try {
					int left;
					if (firstFrame) {
						left = (int) this.currentFrameOffset;
						firstFrame = false;
						
						if (frame.reportScroll != null) {
							for (int i=0; i<frame.reportScroll.length; i++) {
								int mark = (int) frame.reportScroll[i]; 
								if (Math.abs(mark - left) 
										< step/2) {
									parser.browser.eventList.run("onCartoonScrolledAt", 
											new String[]{
													this.getId(),
													action.id,
													String.valueOf(currentFrame), 
													String.valueOf(left),
													String.valueOf(mark)});
								}
							}
						}
					} else {
						left = 0;
					}
					
					int right;
					
					int left2 = position.rect.left + widthRest - currentWidthRest;
					currentWidthRest = currentWidthRest - (frame.frameWidth - left);
					
					if (currentWidthRest > 0) {
						right = frame.frameWidth;
					} else {
						right = frame.frameWidth + currentWidthRest;
					}
					int right2 = left2 + right - left;
					
					frame.load();
					if (!relatedFrames.contains(frame)) relatedFrames.add(frame);
					
					canvas.drawBitmap(
						frame.bitmap, 
						new Rect(left, 0, 
								right, frame.frameHeight), 
						new Rect(left2, 
								position.rect.top, 
								right2, 
								position.rect.bottom), 
					null);
				} catch (Exception e){
					this.parser.logListener.run(this.parser.context, this.parser.browser, 1, "Scrolling Cartoon running error:"+e.getLocalizedMessage());
				}
			}
			
			currentFrame ++;
			if (currentFrame > action.list.size() - 1) {
				currentFrame = 0;
			}
		}
		
		if (this.play) this.currentFrameOffset = this.currentFrameOffset - this.step;
		
		action.destroyPartially(relatedFrames);
	}
	
	/**
	 * Scales for the zoom directions: index 0 for the current frame, index 1 for the frame coming
	 * in. Only setDirection creates it, for forward or backward, which are also the only
	 * directions whose routines read it.
	 */
	private float[] zOffset;
	
	/**
	 * Zooms into the strip: the current frame grows from scale 1 while the next frame, drawn on
	 * top, grows from threshold; once the next frame reaches full size it becomes current and the
	 * scales reset. Example: threshold 0.05 and step 0.1 take 32 calls, since 1.1 to the 31st is
	 * about 19.2 and to the 32nd about 21.1, past 1 / 0.05 = 20. The scales grow on every call,
	 * whether or not play is set.
	 */
	private void goForward(Canvas canvas) {
		Action action = this.getCurrentAction();
		if (action == null) return;
		
		this.zOffset[0] = this.zOffset[0] * (1 + this.step);
		this.zOffset[1] = this.zOffset[1] * (1 + this.step);
		
		// Reaching 1 means the incoming frame is at natural size, so it takes over as current
		// frame, with the index wrapping to 0.
		if (this.zOffset[1] >= 1 ) {
			this.zOffset[0] = 1;
			this.zOffset[1] = this.threshold;
			this.currentFrameIndex ++;
			if (this.currentFrameIndex > action.list.size() - 1) {
				currentFrameIndex = 0;
			}
		}
		
		int index = this.currentFrameIndex;
		Frame frame = action.list.get(index);
		
		if (frame != null) {
			if (frame.reportScroll != null) {
				for (int i=0; i<frame.reportScroll.length; i++) {
					float mark = frame.reportScroll[i]; 
					// Zoom marks are scale factors, matched within 0.01 of that frame's own scale.
					if (Math.abs(mark - this.zOffset[0]) <= 0.01) {
						parser.browser.eventList.run("onCartoonScrolledAt", 
								new String[]{
										this.getId(),
										action.id,
										String.valueOf(index), 
										String.valueOf(this.zOffset[0]),
										String.valueOf(mark)});
					}
				}
			}
			
			// The incoming frame is the one after the current, wrapping to the first.
			index++;
			if (index > action.list.size() - 1) index = 0;
			Frame frame2 = action.list.get(index);
			
			if (frame2 != null) {
				if (frame2.reportScroll != null) {
					for (int i=0; i<frame2.reportScroll.length; i++) {
						float mark = frame2.reportScroll[i]; 
						if (Math.abs(mark - this.zOffset[1]) <= 0.01) {
							parser.browser.eventList.run("onCartoonScrolledAt", 
									new String[]{
											this.getId(),
											action.id,
											String.valueOf(index), 
											String.valueOf(this.zOffset[1]),
											String.valueOf(mark)});
						}
					}
				}
				
				// Clip rectangle matching the view, so frames scaled above 1 stay inside it when
				// clipPath is supported.
				Path path = new Path();
				path.addRect(
						position.rect.left, 
						position.rect.top, 
						position.rect.right, 
						position.rect.bottom, 
				Path.Direction.CW);
				
				try {
					Matrix matrix = new Matrix();
					
					matrix.postScale(this.zOffset[0], this.zOffset[0], this.centerX, this.centerY);
					// save and restore around each frame keep its clip and scale from carrying
					// over to the second frame or to later drawing.
					canvas.save();
					if (isSupportClipPath) canvas.clipPath(path);
					canvas.concat(matrix);
					frame.load();
					canvas.drawBitmap(frame.bitmap, 
							new Rect(0, 0, 
									frame.frameWidth, frame.frameHeight), 
							new Rect(position.rect.left, 
									position.rect.top, 
									position.rect.right,
							position.rect.bottom), null); 
					canvas.restore();
					matrix.reset();
					
					// Drawn second so the small incoming frame appears over the enlarged current
					// one.
					matrix.postScale(this.zOffset[1], this.zOffset[1], this.centerX, this.centerY);
					canvas.save();
					if (isSupportClipPath) canvas.clipPath(path);
					canvas.concat(matrix);
					frame2.load();
					canvas.drawBitmap(frame2.bitmap, 
							new Rect(0, 0, 
									frame2.frameWidth, frame2.frameHeight), 
							new Rect(position.rect.left, 
									position.rect.top, 
									position.rect.right, 
									position.rect.bottom), null); 
					canvas.restore();
				} catch (Exception e){
					this.parser.logListener.run(this.parser.context, this.parser.browser, 1, "Scrolling Cartoon running error:"+e.getLocalizedMessage());
				}
				
				ArrayList<Frame> relatedFrames = new ArrayList<Frame> ();
				relatedFrames.add(frame);
				// With a one-frame action both lookups return the same frame, so it is listed
				// once.
				if (!relatedFrames.contains(frame2)) relatedFrames.add(frame2);
				action.destroyPartially(relatedFrames);
			}
		}
	}
	
	/**
	 * Reverse of goForward: both scales are divided by 1 + step, so the current frame shrinks from
	 * 1 while the previous frame shrinks from 1 / threshold. The previous frame is drawn first and
	 * the current frame over it, so the current frame recedes into the one behind until that one
	 * reaches 1 and the scales reset.
	 */
	private void goBackward(Canvas canvas) {
		Action action = this.getCurrentAction();
		if (action == null) return;
		
		this.zOffset[0] = this.zOffset[0] / (1 + this.step);
		this.zOffset[1] = this.zOffset[1] / (1 + this.step);
		
		// At or below 1 the previous frame is at natural size, so it becomes current, with the
		// index wrapping to the last frame.
		if (this.zOffset[1] <= 1 ) {
			this.zOffset[0] = 1;
			this.zOffset[1] = 1 / this.threshold;
			this.currentFrameIndex --;
			if (this.currentFrameIndex < 0) {
				currentFrameIndex = action.list.size()-1;
			}
		}
		
		int index = this.currentFrameIndex;
		Frame frame = action.list.get(index);
		
		if (frame != null) {
			if (frame.reportScroll != null) {
				for (int i=0; i<frame.reportScroll.length; i++) {
					float mark = frame.reportScroll[i]; 
					if (Math.abs(mark - this.zOffset[0]) <= 0.01) {
						parser.browser.eventList.run("onCartoonScrolledAt", 
								new String[]{
										this.getId(),
										action.id,
										String.valueOf(index), 
										String.valueOf(this.zOffset[0]),
										String.valueOf(mark)});
					}
				}
			}
			
			// The outer frame is the one before the current, wrapping to the last.
			index--;
			if (index < 0) index = action.list.size()-1;
			Frame frame2 = action.list.get(index);
			
			if (frame2 != null) {
				if (frame2.reportScroll != null) {
					for (int i=0; i<frame2.reportScroll.length; i++) {
						float mark = frame2.reportScroll[i]; 
						if (Math.abs(mark - this.zOffset[1]) <= 0.01) {
							parser.browser.eventList.run("onCartoonScrolledAt", 
									new String[]{
											this.getId(),
											action.id,
											String.valueOf(index), 
											String.valueOf(this.zOffset[1]),
											String.valueOf(mark)});
						}
					}
				}
				
				Path path = new Path();
				path.addRect(
						position.rect.left, 
						position.rect.top, 
						position.rect.right, 
						position.rect.bottom, 
				Path.Direction.CW);
				
				try {
					Matrix matrix = new Matrix();
					
					matrix.postScale(this.zOffset[1], this.zOffset[1], this.centerX, this.centerY);
					canvas.save();
					if (isSupportClipPath) canvas.clipPath(path);
					canvas.concat(matrix);
					frame2.load();
					canvas.drawBitmap(frame2.bitmap, 
							new Rect(0, 0, 
									frame2.frameWidth, frame2.frameHeight), 
							new Rect(position.rect.left, 
									position.rect.top, 
									position.rect.right, 
									position.rect.bottom), null); 
					canvas.restore();
					matrix.reset();
					
					matrix.postScale(this.zOffset[0], this.zOffset[0], this.centerX, this.centerY);
					canvas.save();
					if (isSupportClipPath) canvas.clipPath(path);
					canvas.concat(matrix);
					frame.load();
					canvas.drawBitmap(frame.bitmap, 
							new Rect(0, 0, 
									frame.frameWidth, frame.frameHeight), 
							new Rect(position.rect.left, 
									position.rect.top, 
									position.rect.right,
							position.rect.bottom), null); 
					canvas.restore();
				} catch (Exception e){
					this.parser.logListener.run(this.parser.context, this.parser.browser, 1, "Scrolling Cartoon running error:"+e.getLocalizedMessage());
				}
				
				ArrayList<Frame> relatedFrames = new ArrayList<Frame> ();
				relatedFrames.add(frame);
				if (!relatedFrames.contains(frame2)) relatedFrames.add(frame2);
				
				action.destroyPartially(relatedFrames);
			}
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (!visible) return;
		// An action without frames draws nothing; when the shown frame is gone, the strip starts
		// again from its first frame.
		Action action = this.getCurrentAction();
		if (action != null && action.list.isEmpty()) return;
		if (action != null && this.currentFrameIndex >= action.list.size()) {
			this.currentFrameIndex = 0;
			this.currentFrameOffset = 0;
		}
		
		// Direction only takes values from setDirection, so the final else is DIRECTION_LEFT.
		if (this.direction == DIRECTION_UP) {
			goUp(canvas);
		} else if (this.direction == DIRECTION_DOWN) {
			goDown(canvas);
		} else if (this.direction == DIRECTION_FORWARD) {
			goForward(canvas);
		} else if (this.direction == DIRECTION_BACKWARD) {
			goBackward(canvas);
		} else if (this.direction == DIRECTION_RIGHT) {
			goRight(canvas);
		} else {
			goLeft(canvas);
		}
	}
	
	/**
	 * The pivot is used as given in canvas coordinates and does not follow the view rectangle.
	 */
	public void setCenter(int centerX, int centerY) {
		this.centerX = centerX;
		this.centerY = centerY;
	}
	
	/**
	 * Null leaves the direction unchanged, matching ignores case, and any other unrecognised word
	 * selects left. Forward and backward also rebuild zOffset from the current threshold, so a
	 * later change to threshold does not reach the zoom until setDirection runs again.
	 */
	public void setDirection(String value) {
		if (value == null) return;
		if (value.equalsIgnoreCase("forward")) {
			this.direction = DIRECTION_FORWARD;
			this.zOffset = new float[] {1, this.threshold};
		} else if (value.equalsIgnoreCase("backward")) {
			this.direction = DIRECTION_BACKWARD;
			this.zOffset = new float[] {1, 1 / this.threshold};
		} else if (value.equalsIgnoreCase("up")) {
			this.direction = DIRECTION_UP;
		} else if (value.equalsIgnoreCase("down")) {
			this.direction = DIRECTION_DOWN;
		} else if (value.equalsIgnoreCase("right")) {
			this.direction = DIRECTION_RIGHT;
		} else {
			this.direction = DIRECTION_LEFT;
		}
	}
}
