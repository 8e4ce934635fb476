/*
 * Holds the Action objects built from one XML element, keyed by id, and offers static helpers that
 * turn semicolon-separated "key:value" strings into Android drawing objects. parse creates an
 * Action for each child, using the parser's canvas size. getMatrix, getPath, getRect, getRectF and
 * getBorder do not touch that map. The matrix and path helpers split their input on ";" and pass
 * each piece through Assign, then apply the recognised keys in order. destroy releases every
 * action, empties the map and logs bitmapSize through the parser's log listener.
 */
package torsalor.cartoon;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.HashMap;

import torsalor.core.style.PaintSheet;
import torsalor.core.utilities.Utilities;
import torsalor.xml.XmlElement;

public class Actions {

	/**
	 * Splits one entry at its first colon. The key is trimmed, lowercased and has its hyphens
	 * turned into underscores; the value is trimmed, lowercased and stripped of "px". For example,
	 * " Move-To : 10px, 20px " gives key "move_to" and value "10, 20". If there is no colon, or
	 * the colon comes first, the whole trimmed string becomes the key and the value is null.
	 */
	public static class Assign {
		public String key;
		public String value;

		public Assign(String string) {
			if (string == null || (string.trim() == "")) {
				key = null;
				value = null;
			} else {
				string = string.trim();
				final String k, v;
				if (string.indexOf(":") <= 0) {
					k = string;
					v = null;
				} else {
					k = string.substring(0, string.indexOf(":"));
					v = string.substring(string.indexOf(":") + 1).trim();
				}
				key = k.trim().toLowerCase().replaceAll("\\-", "\\_");
				value = (v == null) ? null : v.toLowerCase().replace("px", "");
			}
		}

		/**
		 * An entry with no key or an empty key counts as empty, and the helpers skip it.
		 */
		public boolean isNull() {
			return (key == null) || (key.length() == 0);
		}
	}

	private final HashMap<String, Action> actions = new HashMap<String, Action>();
	/**
	 * Reported in the log written by destroy; nothing in this class changes it.
	 */
	public long bitmapSize = 0;
	public final Parser parser;

	public Actions(Parser parser) {
		this.parser = parser;
	}

	public void destroy() {
		for (Action action : actions.values()) {
			if (action != null) {
				action.destroy();
			}
		}
		actions.clear();
		parser.logListener.run(parser.context, parser.browser, 2, "Cached bitmap size after destroy:" + bitmapSize);
	}

	public Action getAction(String id) {
		return id == null ? null : actions.get(id);
	}

	public void parse(XmlElement xml) {
		if (xml.childs == null || (xml.childs.size() == 0)) {
			return;
		}
		for (int i = 0; i < xml.childs.size(); i++) {
			final Action action = new Action(this, parser.canvasWidth, parser.canvasHeight, xml.childs.get(i));
			if (action.id != null) {
				// An action without an id could never be looked up, so it is not stored. A
				// repeated id replaces the earlier Action in the map.
				actions.put(action.id, action);
			}
		}
	}

	public void removeAction(String id) {
		// The Action's frames are destroyed before its entry leaves the map.
		if (actions.containsKey(id)) {
			actions.get(id).destroy();
			actions.remove(id);
		}
	}

	public int size() {
		return actions.size();
	}

	/**
	 * A null or blank string gives no paint. Any other string is handed whole to a fresh
	 * PaintSheet, and its Paint is returned.
	 */
	public static Paint getBorder(String string) {
		if (string == null || string.trim().equals("")) {
			return null;
		} else {
			final PaintSheet paintSheet = new PaintSheet();
			paintSheet.parse(string);
			return paintSheet.getPaint();
		}
	}

	/**
	 * Applies entries left to right, so "scale:2,2;rotate:0,0,45" scales first and then rotates
	 * about the middle. "clear" or "reset" empties the matrix, and "matrix" sets all nine values.
	 * An entry with a value count not handled below is skipped. width and height supply the
	 * default pivot at their middle and scale any pivot given as a fraction. Returns null only for
	 * a null or blank string.
	 */
	public static Matrix getMatrix(String string, int width, int height) {
		if (string == null || string.trim().equals("")) {
			return null;
		}
		final Matrix matrix = new Matrix();
		final String[] stringArray = string.split(";");
		for (int i = 0; i < stringArray.length; i++) {
			final Assign assign = new Assign(stringArray[i]);
			if (assign.isNull()) {
				continue;
			} else if (assign.key.equalsIgnoreCase("clear") || assign.key.equalsIgnoreCase("reset")) {
				matrix.reset();
				continue;
			} else if (assign.key.equalsIgnoreCase("matrix")) {
				final float[] matrixValues = Utilities.getFloatArray(assign.value, 9, 0);
				if (matrixValues != null) {
					matrix.setValues(matrixValues);
				}
				continue;
			} else if (assign.key.equalsIgnoreCase("rotate")) {
				// rotate takes x, y and z angles in degrees, optionally followed by a center x, a
				// center y and a camera depth.
				final float[] rotateValues = Utilities.getFloatArray(assign.value, 0);
				if (rotateValues != null) {
					final float x, y, z;
					final float cx, cy, cz;
					if (rotateValues.length == 3) {
						x = rotateValues[0];
						y = rotateValues[1];
						z = rotateValues[2];
						cx = width / 2;
						cy = height / 2;
						cz = 0;
					} else if (rotateValues.length == 6) {
						x = rotateValues[0];
						y = rotateValues[1];
						z = rotateValues[2];
						// Center values within [-1, 1] are fractions of the width/height
						if ((rotateValues[3] > 1) || (rotateValues[3] < -1)) {
							cx = rotateValues[3];
						} else {
							cx = width * rotateValues[3];
						}
						if ((rotateValues[4] > 1) || (rotateValues[4] < -1)) {
							cy = rotateValues[4];
						} else {
							cy = height * rotateValues[4];
						}
						cz = rotateValues[5];
					} else {
						continue;
					}
					// With no x or y angle the rotation stays flat and is appended to whatever the
					// matrix already holds.
					if (x == 0 && y == 0) {
						matrix.postRotate(z, cx, cy);
					} else {
						// A 3D rotation goes through a Camera, and getMatrix overwrites the
						// matrix, so entries applied earlier are lost. The pre- and
						// post-translations move the rotation origin to (cx, cy); for example, a
						// width of 200 and a center of 0.25 put cx at 50.
						final Camera camera = new Camera();
						if (x != 0.0f) {
							camera.rotateX(x);
						}
						if (y != 0.0f) {
							camera.rotateY(y);
						}
						if (z != 0.0f) {
							camera.rotateZ(z);
						}
						camera.translate(0, 0, cz);
						camera.getMatrix(matrix);
						matrix.preTranslate(-cx, -cy);
						matrix.postTranslate(cx, cy);
					}
				}
				continue;
			} else if (assign.key.equalsIgnoreCase("translate")) {
				// translate takes x, y and z, optionally followed by a center x and y that are
				// read the same way as rotate's center.
				final float[] translateValues = Utilities.getFloatArray(assign.value, 0);
				if (translateValues != null) {
					final float x, y, z;
					final float cx, cy;
					if (translateValues.length == 3) {
						x = translateValues[0];
						y = translateValues[1];
						z = translateValues[2];
						cx = width / 2;
						cy = height / 2;
					} else if (translateValues.length == 5) {
						x = translateValues[0];
						y = translateValues[1];
						z = translateValues[2];
						if ((translateValues[3] > 1) || (translateValues[3] < -1)) {
							cx = translateValues[3];
						} else {
							cx = width * translateValues[3];
						}
						if ((translateValues[4] > 1) || (translateValues[4] < -1)) {
							cy = translateValues[4];
						} else {
							cy = height * translateValues[4];
						}
					} else {
						continue;
					}
					// A zero depth is a plain 2D shift appended to the matrix. Any other depth
					// goes through a Camera and, like a 3D rotate, replaces what the matrix held
					// before.
					if (z == 0) {
						matrix.postTranslate(x, y);
					} else {
						final Camera camera = new Camera();
						camera.translate(x, y, z);
						camera.getMatrix(matrix);
						matrix.preTranslate(-cx, -cy);
						matrix.postTranslate(cx, cy);
					}
				}
				continue;
			} else if (assign.key.equalsIgnoreCase("scale")) {
				// scale takes sx and sy with an optional pivot. A pivot part between -1 and 1 is a
				// fraction, so 0.5 on a width of 300 gives 150, while 40 stays 40.
				final float[] scaleValues = Utilities.getFloatArray(assign.value, 0);
				if (scaleValues != null) {
					final float sx, sy;
					final float px, py;
					if (scaleValues.length == 2) {
						sx = scaleValues[0];
						sy = scaleValues[1];
						px = width / 2;
						py = height / 2;
					} else if (scaleValues.length == 4) {
						sx = scaleValues[0];
						sy = scaleValues[1];
						if ((scaleValues[2] > 1) || (scaleValues[2] < -1)) {
							px = scaleValues[2];
						} else {
							px = width * scaleValues[2];
						}
						if ((scaleValues[3] > 1) || (scaleValues[3] < -1)) {
							py = scaleValues[3];
						} else {
							py = height * scaleValues[3];
						}
					} else {
						continue;
					}
					matrix.postScale(sx, sy, px, py);
				}
				continue;
			} else if (assign.key.equalsIgnoreCase("skew")) {
				// skew takes kx and ky with an optional pivot, read the same way as for scale, and
				// is appended with postSkew.
				final float[] skewValues = Utilities.getFloatArray(assign.value, 0);
				if (skewValues != null) {
					final float kx, ky;
					final float px, py;
					if (skewValues.length == 2) {
						kx = skewValues[0];
						ky = skewValues[1];
						px = width / 2;
						py = height / 2;
					} else if (skewValues.length == 4) {
						kx = skewValues[0];
						ky = skewValues[1];
						if ((skewValues[2] > 1) || (skewValues[2] < -1)) {
							px = skewValues[2];
						} else {
							px = width * skewValues[2];
						}
						if ((skewValues[3] > 1) || (skewValues[3] < -1)) {
							py = skewValues[3];
						} else {
							py = height * skewValues[3];
						}
					} else {
						continue;
					}
					matrix.postSkew(kx, ky, px, py);
				}
				continue;
			}
		}
		return matrix;
	}

	/**
	 * Applies entries in order to one Path, matching keys without case and accepting short aliases
	 * such as "rect" for "addRect". An unknown key, or values that are unreadable or of an
	 * unhandled count, leave the path unchanged. Because Assign turns hyphens into underscores,
	 * "move-to" does not match moveTo. Returns null only for a null or blank string.
	 */
	public static Path getPath(String string) {
		if (string == null || (string.trim().equals(""))) {
			return null;
		}
		final Path path = new Path();
		final String[] stringArray = string.split(";");
		for (int i = 0; i < stringArray.length; i++) {
			final Assign assign = new Assign(stringArray[i]);
			if (assign.isNull()) {
				continue;
			} else if (assign.key.equalsIgnoreCase("reset")) {
				path.reset();
			} else if (assign.key.equalsIgnoreCase("close")) {
				path.close();
			} else if (assign.key.equalsIgnoreCase("toggleInverseFillType")) {
				path.toggleInverseFillType();
			} else if (assign.key.equalsIgnoreCase("setFillType") && assign.value != null) {
				if (assign.value.equalsIgnoreCase("EVEN_ODD")) {
					path.setFillType(Path.FillType.EVEN_ODD);
				} else if (assign.value.equalsIgnoreCase("INVERSE_EVEN_ODD")) {
					path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
				} else if (assign.value.equalsIgnoreCase("INVERSE_WINDING")) {
					path.setFillType(Path.FillType.INVERSE_WINDING);
				} else if (assign.value.equalsIgnoreCase("WINDING")) {
					path.setFillType(Path.FillType.WINDING);
				}
			} else if (assign.key.equalsIgnoreCase("transform")) {
				// The nine values are loaded into a Matrix with setValues, and that matrix is
				// applied to everything drawn so far.
				final float[] values = Utilities.getFloatArray(assign.value, 9, 0);
				if (values != null) {
					final Matrix matrix = new Matrix();
					matrix.setValues(values);
					path.transform(matrix);
				}
			} else if (assign.key.equalsIgnoreCase("offset")) {
				final float[] values = Utilities.getFloatArray(assign.value, 2, 0);
				if (values != null) {
					path.offset(values[0], values[1]);
				}
			} else if (assign.key.equalsIgnoreCase("setLastPoint") || assign.key.equalsIgnoreCase("LastPoint") || assign.key.equalsIgnoreCase("last")) {
				final float[] values = Utilities.getFloatArray(assign.value, 2, 0);
				if (values != null) {
					path.setLastPoint(values[0], values[1]);
				}
			} else if (assign.key.equalsIgnoreCase("moveTo")) {
				final float[] values = Utilities.getFloatArray(assign.value, 2, 0);
				if (values != null) {
					path.moveTo(values[0], values[1]);
				}
			} else if (assign.key.equalsIgnoreCase("lineTo")) {
				final float[] values = Utilities.getFloatArray(assign.value, 2, 0);
				if (values != null) {
					path.lineTo(values[0], values[1]);
				}
			} else if (assign.key.equalsIgnoreCase("quadTo")) {
				final float[] values = Utilities.getFloatArray(assign.value, 4, 0);
				if (values != null) {
					path.quadTo(values[0], values[1], values[2], values[3]);
				}
			} else if (assign.key.equalsIgnoreCase("cubicTo")) {
				final float[] values = Utilities.getFloatArray(assign.value, 6, 0);
				if (values != null) {
					path.cubicTo(values[0], values[1], values[2], values[3], values[4], values[5]);
				}
			} else if (assign.key.equalsIgnoreCase("arcTo")) {
				// arcTo takes left, top, right, bottom, a start angle and a sweep angle. A seventh
				// value of exactly 1 starts a new contour instead of joining the arc with a line.
				final float[] values = Utilities.getFloatArray(assign.value, 0);
				if (values != null) {
					if (values.length == 6) {
						path.arcTo(new RectF(values[0], values[1], values[2], values[3]), values[4], values[5], false);
					} else if (values.length == 7) {
						path.arcTo(new RectF(values[0], values[1], values[2], values[3]), values[4], values[5], (values[6] == 1));
					}
				}
			} else if (assign.key.equalsIgnoreCase("addArc") || assign.key.equalsIgnoreCase("arc")) {
				final float[] values = Utilities.getFloatArray(assign.value, 6, 0);
				if (values != null) {
					path.addArc(new RectF(values[0], values[1], values[2], values[3]), values[4], values[5]);
				}
			} else if (assign.key.equalsIgnoreCase("addCycle") || assign.key.equalsIgnoreCase("cycle")) {
				final float[] values = Utilities.getFloatArray(assign.value, 0);
				if (values != null) {
					// A circle is center x, center y and radius. A fourth value of 0 keeps it
					// clockwise, and any other value makes it counter-clockwise.
					if (values.length == 3) {
						path.addCircle(values[0], values[1], values[2], Path.Direction.CW);
					} else if (values.length == 4) {
						final Path.Direction direction = (values[3] == 0) ? Path.Direction.CW : Path.Direction.CCW;
						path.addCircle(values[0], values[1], values[2], direction);
					}
				}
			} else if (assign.key.equalsIgnoreCase("addOval") || assign.key.equalsIgnoreCase("oval")) {
				// oval and rect follow one rule: four bounds plus an optional direction flag,
				// where 0 means clockwise.
				final float[] values = Utilities.getFloatArray(assign.value, 0);
				if (values != null) {
					if (values.length == 4) {
						path.addOval(new RectF(values[0], values[1], values[2], values[3]), Path.Direction.CW);
					} else if (values.length == 5) {
						final Path.Direction direction = (values[4] == 0) ? Path.Direction.CW : Path.Direction.CCW;
						path.addOval(new RectF(values[0], values[1], values[2], values[3]), direction);
					}
				}
			} else if (assign.key.equalsIgnoreCase("addRect") || assign.key.equalsIgnoreCase("rect")) {
				final float[] values = Utilities.getFloatArray(assign.value, 0);
				if (values != null) {
					if (values.length == 4) {
						path.addRect(new RectF(values[0], values[1], values[2], values[3]), Path.Direction.CW);
					} else if (values.length == 5) {
						final Path.Direction direction = (values[4] == 0) ? Path.Direction.CW : Path.Direction.CCW;
						path.addRect(new RectF(values[0], values[1], values[2], values[3]), direction);
					}
				}
			} else if (assign.key.equalsIgnoreCase("addRoundRect") || assign.key.equalsIgnoreCase("RoundRect")) {
				final float[] values = Utilities.getFloatArray(assign.value, 0);
				if (values != null) {
					// Five values give the same x and y corner radius, six give separate ones and
					// seven add a direction flag. Twelve values carry eight radii, an x,y pair per
					// corner, after the bounds; thirteen add the direction flag last.
					if (values.length == 5) {
						path.addRoundRect(new RectF(values[0], values[1], values[2], values[3]), values[4], values[4], Path.Direction.CW);
					} else if (values.length == 6) {
						path.addRoundRect(new RectF(values[0], values[1], values[2], values[3]), values[4], values[5], Path.Direction.CW);
					} else if (values.length == 7) {
						final Path.Direction direction = (values[6] == 0) ? Path.Direction.CW : Path.Direction.CCW;
						path.addRoundRect(new RectF(values[0], values[1], values[2], values[3]), values[4], values[5], direction);
					} else if (values.length == 12) {
						final float[] radii = new float[8];
						for (int j = 0; j < 8; j++) {
							radii[j] = values[j + 4];
						}
						path.addRoundRect(new RectF(values[0], values[1], values[2], values[3]), radii, Path.Direction.CW);
					} else if (values.length == 13) {
						final float[] radii = new float[8];
						for (int j = 0; j < 8; j++) {
							radii[j] = values[j + 4];
						}
						final Path.Direction direction = (values[12] == 0) ? Path.Direction.CW : Path.Direction.CCW;
						path.addRoundRect(new RectF(values[0], values[1], values[2], values[3]), radii, direction);
					}
				}
			} else if (assign.key.equalsIgnoreCase("polyline") && assign.value != null) {
				// The points are built into a separate path and then added as a sub-path.
				final Path lines = getPolyLine(assign.value, false);
				if (lines != null) {
					path.addPath(lines);
				}
			} else if (assign.key.equalsIgnoreCase("polygon") && assign.value != null) {
				final Path lines = getPolyLine(assign.value, true);
				if (lines != null) {
					path.addPath(lines);
				}
			}
		}
		return path;
	}

	/**
	 * Reads a list such as "(0,0),(10,0),(10,10)". Spaces are removed, the text is split at "),",
	 * and the surrounding parentheses are stripped, leaving "0,0", "10,0" and "10,10". The first
	 * readable point starts the contour with moveTo, each later one adds a line, and unreadable
	 * points are skipped.
	 */
	private static Path getPolyLine(String string, boolean close) {
		final String[] points = string.replace(" ", "").split("\\),");
		if (points.length == 0) {
			return null;
		}
		final Path polyLine = new Path();
		for (int i = 0; i < points.length; i++) {
			String point = points[i];
			while (point.endsWith(")")) {
				point = point.substring(0, point.length() - 1);
			}
			while (point.startsWith("(")) {
				point = point.substring(1);
			}
			final float[] values = Utilities.getFloatArray(point, 2, 0);
			if (values != null) {
				if (polyLine.isEmpty()) {
					polyLine.moveTo(values[0], values[1]);
				} else {
					polyLine.lineTo(values[0], values[1]);
				}
			}
		}
		// Closing links the last point back to the first, which turns the polyline into a polygon.
		if (close) {
			polyLine.close();
		}
		return polyLine;
	}

	/**
	 * Reads four integers as left, top, right and bottom. A null string, or a null result from
	 * Utilities.getIntArray, gives null.
	 */
	public static Rect getRect(String string) {
		if (string == null) {
			return null;
		}
		final Rect rect;
		final int[] rectValues = Utilities.getIntArray(string, 4, 0);
		if (rectValues != null) {
			rect = new Rect(rectValues[0], rectValues[1], rectValues[2], rectValues[3]);
		} else {
			rect = null;
		}
		return rect;
	}

	/**
	 * Works like getRect but keeps fractional coordinates.
	 */
	public static RectF getRectF(String string) {
		if (string == null) {
			return null;
		}
		final RectF rectF;
		final float[] rectValues = Utilities.getFloatArray(string, 4, 0);
		if (rectValues != null) {
			rectF = new RectF(rectValues[0], rectValues[1], rectValues[2], rectValues[3]);
		} else {
			rectF = null;
		}
		return rectF;
	}

}
